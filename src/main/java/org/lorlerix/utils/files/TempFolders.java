package org.lorlerix.utils.files;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * Names of the run's temp folders, and the folders to delete when the run ends (CleanupManager),
 * except those the setting "keepTempFolders" names. Each name is unique to the run.
 */
public final class TempFolders {

    private static final Logger logger = LoggerFactory.getLogger(TempFolders.class);
    private static final String RUN_ID = UniqueNamesGenerator.createUniqueString(8);

    public static final String UNIQUE_CMD = "lorlerix-cmd-" + RUN_ID;
    public static final String UNIQUE_DOCKER_TEMP_FOLDER = "lorlerix-docker-" + RUN_ID;
    public static final String UNIQUE_ARTIFACTORY_DOCKER_TEMP_FOLDER = "lorlerix-artifactory-docker-" + RUN_ID;
    public static final String UNIQUE_CONDA_FOLDER = "lorlerix-conda-" + RUN_ID;
    public static final String UNIQUE_DOTNET_TEMP_FOLDER = "lorlerix-dotnet-" + RUN_ID;
    public static final String UNIQUE_PYTHON_TEMP_FOLDER = "lorlerix-python-" + RUN_ID;

    private static final TempFolders instance = new TempFolders();

    private final Set<String> foldersForDeletion = new LinkedHashSet<>();
    private final List<String> foldersToSaveFromDeletion = new ArrayList<>();

    private TempFolders() {
    }

    public static TempFolders getInstance() {
        return instance;
    }

    public synchronized void addFolderForDeletion(String folder) {
        if (folder != null) {
            foldersForDeletion.add(new File(folder).getAbsolutePath());
        }
    }

    public synchronized void setFoldersToSaveFromDeletion(List<String> folders) {
        foldersToSaveFromDeletion.clear();
        for (String folder : folders) {
            foldersToSaveFromDeletion.add(new File(folder).getAbsolutePath());
        }
    }

    /**
     * Deletes every registered folder that is not to be kept.
     */
    public synchronized void deleteTempFolders() {
        for (String folder : foldersForDeletion) {
            if (foldersToSaveFromDeletion.contains(folder)) {
                logger.debug("keeping temp folder {}", folder);
            } else {
                FilesUtils.deleteDirectoryOrFile(new File(folder));
            }
        }
        foldersForDeletion.clear();
    }
}
