package org.lorlerix.analysis.ar.nodes;

/**
 * from module import *
 */
public class ImportAll extends Import {
}
