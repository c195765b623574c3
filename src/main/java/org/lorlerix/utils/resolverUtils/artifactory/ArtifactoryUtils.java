package org.lorlerix.utils.resolverUtils.artifactory;

import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jfrog.artifactory.client.Artifactory;
import org.jfrog.artifactory.client.RepositoryHandle;
import org.jfrog.artifactory.client.model.Folder;
import org.jfrog.artifactory.client.model.Item;
import org.jfrog.artifactory.client.model.LightweightRepository;
import org.jfrog.artifactory.client.model.Repository;
import org.jfrog.artifactory.client.model.VirtualRepository;
import org.jfrog.artifactory.client.model.impl.RepositoryTypeImpl;
import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Walks Artifactory repositories through the JFrog client.
 */
public class ArtifactoryUtils {

    private static final Logger logger = LoggerFactory.getLogger(ArtifactoryUtils.class);

    private ArtifactoryUtils() {
    }

    /**
     * The local repositories that the virtual repository aggregates.
     */
    public static Collection<RepositoryHandle> getVirtualRepositoryIncludedLocalRepositories(Artifactory artifactory, LightweightRepository virtualRepository) {
        Collection<RepositoryHandle> localRepositories = new LinkedList<>();
        Repository repository = artifactory.repository(virtualRepository.getKey()).get();
        if (repository instanceof VirtualRepository) {
            for (String includedKey : ((VirtualRepository) repository).getRepositories()) {
                RepositoryHandle includedRepository = artifactory.repository(includedKey);
                if (RepositoryTypeImpl.LOCAL.equals(includedRepository.get().getRclass())) {
                    localRepositories.add(includedRepository);
                }
            }
        }
        return localRepositories;
    }

    /**
     * Adds to artifactoryFiles every file under the folder item (at path, ending with "/", in the
     * repository repoKey) whose path matches an include and no exclude, descending into the
     * sub-folders.
     */
    public static void getArtifactoryFilesFromRepo(Artifactory artifactory, Item item, List<org.jfrog.artifactory.client.model.File> artifactoryFiles,
                                                   String path, String repoKey, List<PathMatcher> includes, List<PathMatcher> excludes) {
        if (!(item instanceof Folder)) {
            return;
        }
        RepositoryHandle repository = artifactory.repository(repoKey);
        for (Item child : ((Folder) item).getChildren()) {
            String childPath = path + child.getUri().substring(1);
            try {
                if (child.isFolder()) {
                    getArtifactoryFilesFromRepo(artifactory, repository.folder(childPath).info(), artifactoryFiles, childPath + "/", repoKey, includes, excludes);
                } else if (matches(childPath, includes) && !matches(childPath, excludes)) {
                    artifactoryFiles.add(repository.file(childPath).info());
                }
            } catch (Exception e) {
                logger.warn("Failed to read artifactory item '{}' in repository '{}', Error: {}", childPath, repoKey, e.getMessage());
                logger.debug("Error: ", e);
            }
        }
    }

    private static boolean matches(String path, List<PathMatcher> matchers) {
        return matchers.stream().anyMatch(matcher -> matcher.matches(Paths.get(path.substring(1))));
    }
}
