package org.lorlerix.agent.api.model;

/**
 * Kinds of checksum a dependency can carry besides its sha1.
 */
public enum ChecksumType {
    ADDITIONAL_SHA1
}
