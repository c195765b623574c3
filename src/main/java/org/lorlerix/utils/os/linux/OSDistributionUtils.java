/*
 * Finds the Linux distribution of a directory tree, such as a mounted root file system.
 * getOSDistribution gathers the candidate release-file paths from every parser in the static list
 * and keeps those that exist under the directory. It then hands the whole set of found absolute
 * paths to each parser in list order and returns the first non-null result. The order of the
 * parser list therefore sets priority, and OsReleaseParser is tried before all the others.
 * isOsDistributionInfoSupported answers from a separate fixed list.
 */
package org.lorlerix.utils.os.linux;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.os.linux.distribution.file.parser.AlpineReleaseParser;
import org.lorlerix.utils.os.linux.distribution.file.parser.DebianVersionParser;
import org.lorlerix.utils.os.linux.distribution.file.parser.IOSDistributionParser;
import org.lorlerix.utils.os.linux.distribution.file.parser.LsbReleaseParser;
import org.lorlerix.utils.os.linux.distribution.file.parser.OsReleaseParser;
import org.lorlerix.utils.os.linux.distribution.file.parser.PhotonReleaseParser;
import org.lorlerix.utils.os.linux.distribution.file.parser.SingleLineReleaseFilesParser;

public class OSDistributionUtils {

    //--- Members
    private static final Logger logger = LoggerFactory.getLogger(OSDistributionUtils.class);
    private static final FilesScanner filesScanner = new FilesScanner();
    /**
     * This order sets both the order in which candidate paths are checked and which parser's
     * result wins when several could parse the found files.
     */
    private static final List<IOSDistributionParser> osDistributionsParsers = Arrays.asList(new OsReleaseParser(),
            new SingleLineReleaseFilesParser(), new LsbReleaseParser(), new AlpineReleaseParser(), new DebianVersionParser(), new PhotonReleaseParser());
    private static final List<OSDistributionType> supportedOsDistributionInfo = Arrays.asList(OSDistributionType.REDHAT, OSDistributionType.UBUNTU,
            OSDistributionType.DEBIAN);

    //--- Public Methods
    public static OSDistribution getOSDistribution(String directory) {
        logger.debug("Searching for OS distribution info in '{}'", directory);
        List<String> allOSDistributionFilePaths = getAllOSDistributionFilePaths();
        List<String> found = new ArrayList<>();
        for (String filePath : allOSDistributionFilePaths) {
            // Each path is resolved under the given directory, so the same lookup works against a
            // root other than the running system; paths that do not exist are dropped without a
            // message.
            File file = new File(directory, filePath);
            if (file.exists()) {
                logger.debug("Found OS distribution file: {}", file.getAbsolutePath());
                found.add(file.getAbsolutePath());
            }
        }
        for (IOSDistributionParser osDistributionParser : osDistributionsParsers) {
            // Every parser gets all the found files, not only the ones it listed, and must pick
            // out its own; when nothing was found it gets an empty array.
            OSDistribution osd = osDistributionParser.searchAndParseOSDistributionFile(found.toArray(new String[0]));
            if (osd != null) {
                logger.debug(osd.toString());
                return osd;
            }
        }
        logger.debug("OS distribution wasn't found.");
        // null means that no parser recognised any file, which includes the case where no
        // candidate file existed.
        return null;
    }

    /**
     * Only REDHAT, UBUNTU and DEBIAN give true; null and every other type give false.
     */
    public static boolean isOsDistributionInfoSupported(OSDistributionType osDistribution){
        return supportedOsDistributionInfo.contains(osDistribution);
    }

    //--- Private Methods
    private static List<String> getAllOSDistributionFilePaths() {
        // Paths listed by more than one parser are kept twice, so such a file is checked and
        // passed on twice.
        List<String> osDistributionFilePaths = new LinkedList<>();
        for (IOSDistributionParser osDistributionParser : osDistributionsParsers) {
            osDistributionFilePaths.addAll(osDistributionParser.getOSFilesPaths());
        }
        return osDistributionFilePaths;
    }
}
