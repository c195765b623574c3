package org.lorlerix.analysis.ar.nodes;

/**
 * The name under which the entry types of a file are handed to its functions.
 */
public class FileFunctionIdentifier extends Identifier {
    public FileFunctionIdentifier(String name) {
        this.name = name;
    }
}
