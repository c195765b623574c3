package org.lorlerix.utils.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.io.FileUtils;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * File helpers: temp folders, reading, moving and deleting files.
 */
public class FilesUtils {

    private static final Logger logger = LoggerFactory.getLogger(FilesUtils.class);
    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Creates (if missing) the temp folder named folderName under java.io.tmpdir and registers it
     * for deletion at the end of the run. With uniqueSubFolder a new folder with a random name is
     * made inside it, so the caller gets a folder of its own; otherwise the folder is shared.
     *
     * @return the absolute path, or null when the folder can't be created
     */
    public String createTmpFolder(boolean uniqueSubFolder, String folderName) {
        File folder = new File(System.getProperty("java.io.tmpdir"), folderName);
        TempFolders.getInstance().addFolderForDeletion(folder.getAbsolutePath());
        if (uniqueSubFolder) {
            folder = new File(folder, UniqueNamesGenerator.createUniqueString(10));
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            logger.warn("Failed to create temp folder {}", folder);
            return null;
        }
        return folder.getAbsolutePath();
    }

    /**
     * @return the lines of the file; an empty list when it can't be read
     */
    public static List<String> readFileAsList(String path) {
        try {
            return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.debug("Failed to read {}: {}", path, e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Moves src to dest (creating dest's folder) and makes it executable.
     *
     * @return dest, or null when the move or chmod fails
     */
    public static File moveExecutableFile(File src, File dest) {
        try {
            File parent = dest.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (dest.setExecutable(true) && dest.canExecute()) {
                return dest;
            }
        } catch (IOException e) {
            logger.debug("Failed to move {} to {}: {}", src, dest, e.getMessage());
        }
        return null;
    }

    public static void deleteDirectoryOrFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        try {
            if (file.isDirectory()) {
                FileUtils.deleteDirectory(file);
            } else {
                Files.delete(file.toPath());
            }
        } catch (IOException e) {
            logger.debug("Failed to delete {}: {}", file, e.getMessage());
        }
    }

    /**
     * Reads a JSON file into the class (unknown properties are ignored).
     *
     * @return the object, or null when the file can't be read or mapped
     */
    public static <T> T mapFileToClass(File file, Class<T> clazz) {
        try {
            return mapper.readValue(file, clazz);
        } catch (Exception e) {
            logger.debug("Failed to map {} to {}: {}", file, clazz.getSimpleName(), e.getMessage());
            return null;
        }
    }
}
