package org.lorlerix.utils.archive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.codehaus.plexus.archiver.AbstractUnArchiver;
import org.codehaus.plexus.archiver.tar.TarGZipUnArchiver;
import org.codehaus.plexus.archiver.tar.TarUnArchiver;
import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Unpacks the archives the agent meets: tar files (plain or gzipped) and single gzip files.
 * The include/exclude patterns are those of the agent configuration.
 */
public class ArchiveExtractor {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveExtractor.class);

    private final String[] archiveIncludes;
    private final String[] archiveExcludes;
    private final String[] filesIncludes;

    public ArchiveExtractor(String[] archiveIncludes, String[] archiveExcludes, String[] filesIncludes) {
        this.archiveIncludes = archiveIncludes;
        this.archiveExcludes = archiveExcludes;
        this.filesIncludes = filesIncludes;
    }

    /**
     * Unpacks tarFile (plain or gzipped, told by its first bytes) into destDir, which is created
     * if needed. Returns false when the archive can't be read.
     */
    public boolean unTar(String destDir, String tarFile) {
        try {
            File destination = new File(destDir);
            destination.mkdirs();
            AbstractUnArchiver unArchiver = isGzipped(tarFile) ? new TarGZipUnArchiver() : new TarUnArchiver();
            unArchiver.setSourceFile(new File(tarFile));
            unArchiver.setDestDirectory(destination);
            unArchiver.extract();
            return true;
        } catch (Exception e) {
            logger.warn("Failed to extract '{}' into '{}', Error: {}", tarFile, destDir, e.getMessage());
            logger.debug("Error: ", e);
            return false;
        }
    }

    /**
     * Writes the gunzipped content of srcGz into destFile. Returns false when srcGz isn't gzip.
     */
    public boolean gunzipIt(String srcGz, String destFile) {
        try (InputStream in = new GZIPInputStream(new FileInputStream(srcGz));
             OutputStream out = new FileOutputStream(destFile)) {
            IOUtils.copy(in, out);
            return true;
        } catch (IOException e) {
            logger.warn("Failed to gunzip '{}', Error: {}", srcGz, e.getMessage());
            logger.debug("Error: ", e);
            return false;
        }
    }

    private static boolean isGzipped(String file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return in.read() == 0x1f && in.read() == 0x8b;
        }
    }
}
