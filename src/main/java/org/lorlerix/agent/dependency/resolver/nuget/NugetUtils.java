/*
 * Builds dependency records for NuGet packages, using the package id for both of the first two
 * DependencyInfo constructor arguments. When a version is known, it computes an additional SHA-1
 * from the lower-cased id and the version. It then looks for the package archive in the NuGet
 * package folder under the user's home directory to set the file name, path and SHA-1. Each
 * failure is logged and leaves the related fields unset.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.logger.LoggerFactory;

public class NugetUtils {

    private static final Logger logger = LoggerFactory.getLogger(NugetUtils.class);

    /**
     * Static helpers only, so no instances.
     */
    private NugetUtils() {
    }

    public static DependencyInfo buildNugetDependencyInfo(String artifactId, String version, String bomFile) {
        DependencyInfo dependencyInfo = new DependencyInfo(artifactId, artifactId, version);
        dependencyInfo.setDependencyFile(bomFile);
        dependencyInfo.setDependencyType(DependencyType.NUGET);
        // With a null version neither hash is attempted and the record carries only id, file and
        // type.
        if (version != null) {
            try {
                String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(artifactId.toLowerCase(), version, DependencyType.NUGET);
                dependencyInfo.setAdditionalSha1(additionalSha1);
            } catch (Exception e) {
                logger.debug("NugetCsprojCollector - Failed calculating AdditionalSha1 for {} {}", artifactId, version, e);
            }
            enrichDependency(dependencyInfo);
        }
        return dependencyInfo;
    }

    private static void enrichDependency(DependencyInfo dep) {
        String artifactId = dep.getArtifactId().toLowerCase();
        String version = dep.getVersion();
        // Blank id or version cannot form a cache path, so the record is left without file
        // details.
        if (StringUtils.isBlank(artifactId) || StringUtils.isBlank(version)) {
            logger.debug("Artifact {} or Version {} is blank", artifactId, version);
            return;
        }
        // The path uses the lower-cased id and the version as given. Example: id "Newtonsoft.Json"
        // and version "13.0.1" resolve to
        // home/.nuget/packages/newtonsoft.json/13.0.1/newtonsoft.json.13.0.1.nupkg.
        Path path = Paths.get(System.getProperty("user.home"), ".nuget", "packages", artifactId);
        String fileName = artifactId + "." + version + ".nupkg";
        Path nupkgPath = Paths.get(path.toString(), version, fileName);
        //File in nuget local repository e.g. userName/.nuget/packages/artifactID/version/artifactId.version.nupkg
        File nupkgfile = nupkgPath.toFile();
        logger.debug("Looking for artifactId:{} version:{}, in: {}", artifactId, version, nupkgPath.toString());
        // A missing archive leaves filename, system path and SHA-1 unset.
        if (!nupkgfile.exists()) {
            logger.info("nupkg for {} not found", artifactId);
        } else {
            dep.setFilename(nupkgfile.getName());
            dep.setSystemPath(nupkgfile.getPath());
            try {
                String sha1 = DependencyCalculator.calculateSHA1(nupkgfile);
                dep.setSha1(sha1);
                logger.debug("Sha1 calculated for {}-{}, file: {} ", artifactId, version, nupkgPath.toString());
            } catch (IOException e) {
                logger.debug("NugetCsprojCollector - Failed calculating sha1 for {} {}", artifactId, version, e);
            }
        }
    }

}
