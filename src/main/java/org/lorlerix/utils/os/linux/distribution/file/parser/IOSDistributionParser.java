package org.lorlerix.utils.os.linux.distribution.file.parser;

import java.util.Collection;

import org.lorlerix.utils.os.linux.OSDistribution;

/**
 * Reads the distribution from one kind of release file.
 */
public interface IOSDistributionParser {

    /**
     * @return the paths of the files this parser reads, relative to the root folder
     */
    Collection<String> getOSFilesPaths();

    /**
     * @param absolutePaths every release file found (of any parser); this parser picks its own
     * @return the distribution, or null when none of its files is there or names a known distribution
     */
    OSDistribution searchAndParseOSDistributionFile(String[] absolutePaths);
}
