package org.lorlerix.utils.archive;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * Unpacks archives: tar (plain or gzipped) and gzip files. It is built with the archive
 * include/exclude patterns and the file includes of the configuration, which the whole-archive
 * unTar and gunzipIt do not need.
 */
public class ArchiveExtractor {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveExtractor.class);

    public ArchiveExtractor(String[] archiveIncludes, String[] archiveExcludes, String[] includes) {
    }

    /**
     * Unpacks a .tar or .tar.gz file into destDir. Entries that would land outside destDir are
     * skipped; symbolic links are not created.
     *
     * @return false when the archive can't be read
     */
    public boolean unTar(String destDir, String tarFile) {
        Path dest = Paths.get(destDir).toAbsolutePath().normalize();
        try (InputStream fileIn = new BufferedInputStream(Files.newInputStream(Paths.get(tarFile)));
             InputStream in = tarFile.endsWith(".gz") ? new GZIPInputStream(fileIn) : fileIn;
             TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
            Files.createDirectories(dest);
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                Path target = dest.resolve(entry.getName()).normalize();
                if (!target.startsWith(dest)) {
                    logger.debug("Skipping tar entry outside the folder: {}", entry.getName());
                } else if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else if (entry.isFile()) {
                    Files.createDirectories(target.getParent());
                    Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            logger.warn("Failed to extract {}: {}", tarFile, e.getMessage());
            return false;
        }
    }

    /**
     * Decompresses the gzip file srcGz into destFile.
     */
    public boolean gunzipIt(String srcGz, String destFile) {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(Paths.get(srcGz)));
             OutputStream out = Files.newOutputStream(Paths.get(destFile))) {
            IOUtils.copy(in, out);
            return true;
        } catch (IOException e) {
            logger.warn("Failed to gunzip {}: {}", srcGz, e.getMessage());
            return false;
        }
    }
}
