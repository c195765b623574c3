package org.lorlerix.config.utils;

import java.util.Properties;

/**
 * Settings given as java.util.Properties (for example by a program that embeds the agent).
 */
public class FSAConfigProperties extends Properties {
}
