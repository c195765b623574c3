/*
 * Scans the Docker images stored in an Artifactory repository and returns one project per image,
 * holding its system packages and other resolved dependencies. It lists every manifest.json in the
 * repository, filters the image folders by the configured include and exclude regexes, and
 * downloads each folder as a tar through the archive download API. It then untars the folder and
 * gunzips and untars each layer the manifest lists, layer by layer. For a virtual repository, each
 * image is redirected to the included local repository whose manifest SHA-256 matches, and images
 * with no match are skipped. getDockerImagesToScan must run before getImageLocalRepositoryPath
 * because it fills manifestFiles, and per-image statistics collect in a list that each repository
 * scan resets.
 */
package org.lorlerix.fs.scanOrigins.artifactory;

import com.amazonaws.util.IOUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.artifactory.client.Artifactory;
import org.jfrog.artifactory.client.RepositoryHandle;
import org.jfrog.artifactory.client.model.Item;
import org.jfrog.artifactory.client.model.LightweightRepository;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.docker.DockerImageSystemPackagesManager;
import org.lorlerix.agent.dependency.resolver.docker.datatypes.DockerImage;
import org.lorlerix.agent.utils.docker.DockerUtils;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.config.scan.config.AgentConfiguration;
import org.lorlerix.statistics.CompletionStatus;
import org.lorlerix.statistics.Statistics;
import org.lorlerix.statistics.StatisticsTypes.Docker.DockerEntityStatistics;
import org.lorlerix.statistics.StatisticsTypes.Docker.DockerResolverStatistics;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.Prints.PrintUtils;
import org.lorlerix.utils.WssStringUtils;
import org.lorlerix.utils.archive.ArchiveExtractor;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.files.patterns.PathMatcherUtils;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.resolverUtils.artifactory.ArtifactoryUtils;

public class ArtifactoryDockerRepositoryScanner {
    /* --- Static members --- */

    private final static Logger logger = LoggerFactory.getLogger(ArtifactoryDockerRepositoryScanner.class);

    /* --- Private members --- */

    private Artifactory artifactoryClient;
    /**
     * Root folder for all downloads; image paths that begin with the repository key are appended
     * to it, so each repository's images land under a subfolder named after that key.
     */
    private String artifactoryTempFolderDir;
    private FSAConfigurationManager config;
    private ArchiveExtractor archiveExtractor;
    private boolean enableDockerLayersView;
    /**
     * Replaced with a new list at the start of each repository scan, filled by
     * setDockerEntityStatisticsInfo for each scanned image, and attached to the repository
     * statistics at the end.
     */
    private Collection<Statistics> dockerEntityStatistics;
    private List<String> artifactoryIncludesRegex;
    private List<String> artifactoryExcludesRegex;
    /**
     * Maps an image path (repository key plus image folder) to its manifest path inside the
     * repository; it is never cleared, so entries from earlier scans remain.
     */
    private Map<String, String> manifestFiles;

    /**
     * Compared with the string form of the repository class to decide whether image paths need
     * mapping to a local repository.
     */
    private static String VIRTUAL  = "virtual";

    /* --- Constructor Methods --- */

    public ArtifactoryDockerRepositoryScanner (FSAConfigurationManager config, Artifactory artifactoryClient) {
        this.config = config;
        this.artifactoryClient = artifactoryClient;
        this.artifactoryTempFolderDir = new FilesUtils().createTmpFolder(false, TempFolders.UNIQUE_ARTIFACTORY_DOCKER_TEMP_FOLDER);
        this.manifestFiles = new HashMap<>();

        AgentConfiguration agent = config.getAgent();
        this.artifactoryIncludesRegex = agent.getArtifactoryIncludes();
        this.artifactoryExcludesRegex = agent.getArtifactoryExcludes();
        this.enableDockerLayersView = config.getPropertyAsBoolean("docker.layers");
        // Built once and shared by the image untar and by the gunzip and untar of every layer.
        this.archiveExtractor = new ArchiveExtractor(agent.getArchiveIncludes(), agent.getArchiveExcludes(), agent.getIncludes());
    }


    /* --- public methods --- */

    // Scan artifactory docker repository method
    public Collection<AgentProjectInfo> scanArtifactoryDockerRepository(LightweightRepository repo) {
        // Repository-level statistics; per-image statistics are attached as sub-statistics just
        // before they are closed.
        DockerResolverStatistics statistics = new DockerResolverStatistics("Scan Docker Repository '" + repo.getKey() + "'", false, true);
        statistics.startStatisticLog();

        this.dockerEntityStatistics = new LinkedList<>();
        logger.info("Scan artifactory docker repository '{}'", repo.getKey());
        Collection<AgentProjectInfo> agentProjectInfos = new LinkedList<>();
        try {
            RepositoryHandle repository = artifactoryClient.repository(repo.getKey());

            // Virtual repositories only aggregate others, so downloads must go through the local
            // repository that actually holds the image.
            boolean isVirtualRepository = repository.get().getRclass().toString().equals(VIRTUAL);
            Collection<RepositoryHandle> includedLocalRepositories = null;
            if(isVirtualRepository) {
                includedLocalRepositories = ArtifactoryUtils.getVirtualRepositoryIncludedLocalRepositories(artifactoryClient, repo);
            }

            // Listing starts from the repository root so manifests at any depth are found.
            Item item = repository.folder("/").info();
            List<String> imagesArtifactoryPaths = getDockerImagesToScan(repo, item);

            // Image paths start with the repository key, so every image download folder and tar
            // file lies inside this directory, and cleaning it removes them.
            String repoDownloadFolderDirectory = this.artifactoryTempFolderDir + OsUtils.SYS_FILE_SEPARATOR + repo.getKey();
            File repoDownloadsDirectory = new File(repoDownloadFolderDirectory);

            for(String imageArtifactoryPath : imagesArtifactoryPaths) {
                // For example, image "docker-local/ubuntu/18.04" is downloaded to
                // "<temp>/docker-local/ubuntu/18.04.tar" and untarred into
                // "<temp>/docker-local/ubuntu/18.04".
                String imgDownloadFolderPath = this.artifactoryTempFolderDir + OsUtils.SYS_FILE_SEPARATOR + imageArtifactoryPath;
                String imgTarFilePath = imgDownloadFolderPath + ".tar";

                String downloadImageArtifactoryPath = imageArtifactoryPath;
                if(isVirtualRepository) {
                    // Only the download path changes; the folder names and the image name and tag
                    // used in the results keep the virtual path.
                    downloadImageArtifactoryPath = getImageLocalRepositoryPath(repository, includedLocalRepositories, imageArtifactoryPath);
                    if(downloadImageArtifactoryPath == null){
                        logger.debug("Failed to find docker image '{}' local repository, " +
                                "Seems that this image exist in Remote repository which is not supported", imageArtifactoryPath);
                        continue;
                    }

                }

                boolean successfullyDownloaded = downloadArtifactoryDockerImageIntoTar(downloadImageArtifactoryPath, imgTarFilePath);
                if (!successfullyDownloaded) {
                    logger.warn("Failed to download artifactory docker image '{}'", imageArtifactoryPath);
                    continue;
                }
                boolean successfullyExtracted = this.archiveExtractor.unTar(imgDownloadFolderPath, imgTarFilePath);
                if (!successfullyExtracted) {
                    logger.warn("Failed to extract artifactory docker image '{}' archive file", imageArtifactoryPath);
                    continue;
                }

                // Get system packages
                AgentProjectInfo projectInfo = scanArtifactoryDockerImage(imgDownloadFolderPath, imageArtifactoryPath);
                if (projectInfo != null){
                    agentProjectInfos.add(projectInfo);
                }
                else{
                    logger.warn("Failed to scan repository '{}' docker image '{}'", repo.getKey(), imageArtifactoryPath);
                }
                // Clears the downloaded tar and all extracted layers before the next image; images
                // skipped by a continue above do not reach this call.
                FileUtils.cleanDirectory(repoDownloadsDirectory);
            }
        } catch (Exception e) {
            // Any exception here stops the remaining images, but the projects already collected
            // are still returned and the statistics are still closed as completed.
            logger.warn("Error while scanning artifactory docker repository '{}', Error: {}", repo.getKey(), e.getMessage());
            logger.debug("Error: ", e);
        }
        statistics.setSubStatistics(dockerEntityStatistics);
        statistics.setElapsedTime(PrintUtils.calculateStatisticsTime(statistics));
        statistics.endStatisticLog(CompletionStatus.COMPLETED);
        return agentProjectInfos;
    }

    /**
     * Finds the included local repository that holds the same manifest as the virtual one, and
     * returns the image path rewritten to that repository, or null when none matches.
     */
    private String getImageLocalRepositoryPath(RepositoryHandle artifactoryRepository, Collection<RepositoryHandle> includedLocalRepositories, String imageArtifactoryPath){
        // The manifest path is relative to a repository, so the same path is looked up in the
        // virtual repository and in each local one.
        String imageManifestFilePath = manifestFiles.get(imageArtifactoryPath);

        for(RepositoryHandle includedLocalRepository : includedLocalRepositories){
            try {
                // A lookup that throws, for example because the file is absent, drops to the catch
                // below and the next local repository is tried.
                org.jfrog.artifactory.client.model.File localRepoManifestFile = includedLocalRepository.file(imageManifestFilePath).info();
                org.jfrog.artifactory.client.model.File virtualRepoManifestFile = artifactoryRepository.file(imageManifestFilePath).info();

                if(localRepoManifestFile == null) {
                    continue;
                }

                String localManifest_sha256 = (localRepoManifestFile.getChecksums() != null) ? localRepoManifestFile.getChecksums().getSha256() : null ;
                String virtualManifest_sha256 = (virtualRepoManifestFile.getChecksums() != null) ? virtualRepoManifestFile.getChecksums().getSha256() : null;

                // A null local checksum never matches. On a match, replaceOnce swaps only the
                // first occurrence of the virtual key, turning "docker-virtual/ubuntu/18.04" into
                // "docker-local/ubuntu/18.04".
                if((localManifest_sha256 != null) && (localManifest_sha256.equals(virtualManifest_sha256))){
                    logger.debug("Artifactory docker image '{}' with digest '{}' - local repository: '{}'", imageArtifactoryPath, virtualManifest_sha256, includedLocalRepository.get().getKey());
                    // if equals -> the virtual image belong to the current local repository
                    return StringUtils.replaceOnce(imageArtifactoryPath, artifactoryRepository.get().getKey(), includedLocalRepository.get().getKey());
                }
            } catch (Exception e){
                continue;
            }
        }

        // virtual image digest not equals to any included local repositories image digests -> not supported
        return null;
    }

    // Collect the docker images (by their manifest files) that match the includes/excludes
    private List<String> getDockerImagesToScan(LightweightRepository repo, Item item) {
        List<String> artifactoryDockerImagesPaths = new LinkedList<>();

        List<org.jfrog.artifactory.client.model.File> artifactoryFiles = new LinkedList<>();
        // Matches manifest.json at any depth; each such file marks one image folder.
        String manifestGlobalPathPattern = PathMatcherUtils.convertAntToPattern("**/manifest.json", true);
        List<PathMatcher> filesIncludes = Collections.singletonList(PathMatcherUtils.getPathMatcher(manifestGlobalPathPattern));
        // Fills artifactoryFiles recursively from the root, with the manifest matcher as the
        // includes and an empty list as the last argument.
        ArtifactoryUtils.getArtifactoryFilesFromRepo(this.artifactoryClient, item, artifactoryFiles, "/", repo.getKey(), filesIncludes, new ArrayList<>());
        for (org.jfrog.artifactory.client.model.File artifactoryManifestFile : artifactoryFiles) {
            // For example, repository "docker-local" and path "/ubuntu/18.04/manifest.json" give
            // "docker-local/ubuntu/18.04"; replace removes every occurrence of the suffix, not
            // only the last.
            String dockerImageFullPath = artifactoryManifestFile.getRepo() + artifactoryManifestFile.getPath().replace("/manifest.json", "");
            // Recorded before filtering, so manifestFiles also holds images the regexes exclude.
            this.manifestFiles.put(dockerImageFullPath, artifactoryManifestFile.getPath());
            artifactoryDockerImagesPaths.add(dockerImageFullPath);
        }

        // The regexes are applied to the full path, including the repository key.
        return WssStringUtils.getMatchingList(artifactoryDockerImagesPaths, artifactoryIncludesRegex, artifactoryExcludesRegex);
    }

    /**
     * Returns null on any exception, which the caller logs and skips; a path with fewer than two
     * slashes gets an empty project, which the caller still adds.
     */
    private AgentProjectInfo scanArtifactoryDockerImage(String imageDownloadFolder, String imagePath) {
        try {
            AgentProjectInfo agentProjectInfo = new AgentProjectInfo();
            DockerImageSystemPackagesManager manager = new DockerImageSystemPackagesManager(false);

            // At least two slashes are needed for getDockerImageEntity to split out a name and a
            // tag: "repo/name/tag".
            if (StringUtils.countMatches(imagePath, "/") < 2){
                logger.warn("Artifactory docker image manifest file path isn't legal '{}' since the path doesnt have repository key, " +
                        "image name or tag, skipping this manifest file", imagePath );
                return agentProjectInfo;
            }

            // The manifest lies at the root of the untarred image folder, next to the layer files
            // it names.
            String manifestFilePath = imageDownloadFolder + OsUtils.SYS_FILE_SEPARATOR + "manifest.json"; // for already extracted archive file from artifactory(repository download)
            byte[] encoded = Files.readAllBytes(Paths.get(manifestFilePath));
            String manifestJsonStr = new String(encoded, StandardCharsets.UTF_8);

            DockerImage dockerImage = getDockerImageEntity(imagePath, manifestJsonStr);
            DockerEntityStatistics imageStatistics = dockerImage.getStatistics();
            imageStatistics.startStatisticLog();

            List<String> layersFilesNames = getLayersFilesArray(manifestFilePath, manifestJsonStr);
            // The number grows only after a layer is extracted, so a failed layer does not use up
            // a number.
            int layerNum = 1; // must start from 1
            for(String layerPath : layersFilesNames) {
                String imageExtractionDir = extractDockerImageArchiveFile(imageDownloadFolder, layerNum, layerPath);
                if(imageExtractionDir == null) { // failed to extract archive file
                    continue;
                }
                // The post-increment passes the current number and then advances it for the next
                // extracted layer.
                manager.scanDockerEntitySystemPackages(dockerImage, new File(imageExtractionDir), layerNum++);
            }

            Collection<DependencyInfo> systemPackages = manager.getSystemPackages(0);
            agentProjectInfo.getDependencies().addAll(systemPackages);
            logger.info("Found {} system packages in image '{}'", agentProjectInfo.getDependencies().size(), imagePath);
            // Closes the image statistics and adds them to the repository list before the system
            // package counts are computed below.
            setDockerEntityStatisticsInfo(dockerImage, imagePath);

            DockerUtils.calculateSystemPackagesStatistics(systemPackages, dockerImage);

            // Set Agent Project Info parameters
            Coordinates coordinates = new Coordinates(null, dockerImage.getImageName(), dockerImage.getTag());
            agentProjectInfo.setCoordinates(coordinates);

            imageStatistics.getStopWatch().reset();
            // Resolves the remaining dependencies from the whole image folder, which at this point
            // also holds every extracted layer.
            List<DependencyInfo> scanDeps = DockerUtils.resolveDockerEntityDependencies(this.config, new File(imageDownloadFolder), imageStatistics);

            // Add scan dependencies to agent project info
            agentProjectInfo.getDependencies().addAll(scanDeps);
            return agentProjectInfo;
        }catch (Exception e) {
            logger.warn("Error while scanning artifactory docker image '{}', Error: {}", imagePath, e.getMessage());
            logger.debug("Error: ", e);
            return null;
        }
    }

    /**
     * Coordinates are written as "name:tag:id", for example "ubuntu:18.04:<digest>".
     */
    private void setDockerEntityStatisticsInfo(DockerImage dockerImage, String imgPath) {
        DockerEntityStatistics imageStatistics = dockerImage.getStatistics();
        String imageCoordinates = dockerImage.getImageName() + ":" + dockerImage.getTag() + ":" + dockerImage.getId();
        imageStatistics.setStepName(imgPath);
        imageStatistics.setCoordinates(imageCoordinates);
        imageStatistics.setSubStatistics(dockerImage.getSubStatistics());
        imageStatistics.endStatisticLog(CompletionStatus.COMPLETED);
        this.dockerEntityStatistics.add(imageStatistics);
    }

    // Gunzip and untar a single layer, returns the extraction folder or null on failure
    private String extractDockerImageArchiveFile(String imageExtractionPath, int layerNum, String layerPath){
        // layerPath is a digest with ':' replaced by "__", as built in getLayersFilesArray.
        String layerFullPath = imageExtractionPath + OsUtils.SYS_FILE_SEPARATOR + layerPath;
        // The gunzipped tar and the final folder sit beside the layer file with different
        // suffixes, so neither overwrites the original.
        String gunzippedTarPath = layerFullPath + "_extract1";
        String extractionFolder = layerFullPath + "_extract2";
        boolean successfullyExtracted = this.archiveExtractor.gunzipIt(layerFullPath, gunzippedTarPath);
        if (!successfullyExtracted) {
            logger.warn("Skip scanning layer #{}. Failed to Extract '{}'", layerNum, layerFullPath);
            return null;
        }

        successfullyExtracted = this.archiveExtractor.unTar(extractionFolder, gunzippedTarPath);
        if (!successfullyExtracted) {
            logger.warn("Skip scanning layer #{}. Failed to Extract '{}'", layerNum, layerFullPath);
            return null;
        }
        return extractionFolder;
    }

    /**
     * Splits the last two path parts. For "docker-local/ubuntu/18.04" the last slash is at index
     * 19 and the one before it at 12, giving name "ubuntu" and tag "18.04"; deeper paths keep only
     * the part just before the tag as the name.
     */
    private DockerImage getDockerImageEntity(String imagePath, String manifestJsonStr) {
        String imageSha256 = getImageManifestSha256(manifestJsonStr);
        int lastSlashIndex = imagePath.lastIndexOf("/");
        int previousSlashIndex = imagePath.lastIndexOf("/", lastSlashIndex - 1);
        String imageName = imagePath.substring(previousSlashIndex + 1, lastSlashIndex);
        String imageTag = imagePath.substring(lastSlashIndex + 1);
        return new DockerImage(imageName, imageTag, imageSha256);
    }

    private boolean downloadArtifactoryDockerImageIntoTar(String imageArtifactoryPath, String tarFilePath) {
        try {
            File f = new File(tarFilePath);

            // createNewFile returns false when the tar already exists, so a file left by an
            // earlier attempt at the same path makes the download fail.
            if ((!f.getParentFile().isDirectory() && !f.getParentFile().mkdirs()) || !f.createNewFile()) {
                logger.warn("Failed to create artifactory '{}' file.", f.getAbsolutePath());
                return false;
            }
            // The Artifactory archive download API returns the whole image folder as one tar,
            // which is streamed straight to disk.
            try (InputStream in = artifactoryClient.getInputStream("/api/archive/download/" + imageArtifactoryPath + "?archiveType=tar");
                 OutputStream outputStream = new FileOutputStream(f)) {
                IOUtils.copy(in, outputStream);
            }
            return true;
        } catch (Exception e) {
            logger.error("Failed to download artifactory docker repository '{}', Error: '{}'", imageArtifactoryPath, e.getMessage());
            logger.debug("Error: ", e);
        }
        return false;
    }

    /**
     * A manifest without a "config" object or "digest" throws, and scanArtifactoryDockerImage's
     * catch turns that into a null result.
     */
    private String getImageManifestSha256(String manifestJsonStr){
        JSONObject manifestJsonObj = new JSONObject(manifestJsonStr);
        JSONObject config = (JSONObject)manifestJsonObj.get("config");
        String sha256 = (String)config.get("digest");
        if (StringUtils.isNotBlank(sha256)){
            // For example, "sha256:ab12" becomes "ab12"; a blank digest is returned as it is.
            sha256 = sha256.replace("sha256:", "");
        }
        return sha256;
    }

    /**
     * Returns the layer file names in manifest order; on a read or mapping error it logs and
     * returns an empty list, so the image is scanned with no layers.
     */
    private List<String> getLayersFilesArray(String manifestFilePath, String manifestJsonStr){
        List<String> layers = new LinkedList<>();

        try {
            JSONObject manifestJsonObj = new JSONObject(manifestJsonStr);
            ObjectMapper mapper = new ObjectMapper();

            // A missing "layers" array throws a JSONException, which is not an IOException and so
            // is not caught here; it propagates to the caller.
            String jsonStrArray = manifestJsonObj.getJSONArray("layers").toString();
            // Jackson's default mapper rejects properties unknown to LayerInfo; such an entry
            // raises an IOException subtype and leaves the list empty.
            LayerInfo[] layersInfos = mapper.readValue(jsonStrArray, LayerInfo[].class);

            for(LayerInfo layerInfo : layersInfos){
                // Colons are swapped for double underscores, so "sha256:ab12" becomes
                // "sha256__ab12", the layer file name looked for in the image folder.
                layers.add(layerInfo.getDigest().replace(":", "__"));
            }

        } catch (IOException e) {
            String errorInformation = "Error reading manifest file in image " + manifestFilePath;
            logger.warn(errorInformation + " {}", e.getMessage());
            logger.debug(errorInformation + " {}", e);
        }

        return layers;
    }

    /* --- Nested Classes --- */

    public static class LayerInfo
    {
        /**
         * Bean that Jackson fills from one entry of the manifest's "layers" array; only the digest
         * is read by the scanner.
         */
        String size;
        String digest;
        String mediaType;

        public String getDigest() {
            return digest;
        }

        public void setDigest(String digest) {
            this.digest = digest;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getMediaType() {
            return mediaType;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }


    }
}
