/*
 * Turns a parsed csproj/vbproj into a list of dependencies. collectDependencies walks every
 * ItemGroup. It resolves Reference entries through resolveReference: first the hint-path file,
 * then a cache search when impact analysis is on, then a name-and-version fallback. When asked, it
 * also builds PackageReference entries straight from name and version. Wildcard versions are
 * pinned from assetsDependencies, so that list must be filled through getAssetsDependencies before
 * collectDependencies runs, and the gathered list is finally handed to NuspecCollector together
 * with the cache path.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyInfoFactory;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.ItemGroup;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.PackageReference;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Reference;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Build return dependency tree from a parsed csproj/vbproj.
 *
 */
public class NugetCsprojCollector {

    /* --- Members --- */

    private final static Logger logger = LoggerFactory.getLogger(NugetCsprojCollector.class);
    /**
     * Receives the finished project list at the end of collectDependencies whenever a cache path
     * is given.
     */
    private NuspecCollector nuspecCollector;
    private DependencyInfoFactory dependencyInfoFactory;
    /**
     * Starts empty and nothing in this class adds to it; entries arrive only through the live list
     * returned by getAssetsDependencies, and handleAsterisk searches it by artifact id.
     */
    private List<DependencyInfo> assetsDependencies;
    private String RELATIVE_PATH_PRE_FIX = "..";
    private FilesScanner fs;
    /**
     * Fixed at construction; when true, missing hint-path files are searched for in the package
     * cache and file-based dependencies carry a module-to-path map.
     */
    private final boolean enableImpactAnalysis;


    /* --- Constructor --- */

    public NugetCsprojCollector(boolean enableImpactAnalysis) {
        this.nuspecCollector = new NuspecCollector();
        this.dependencyInfoFactory = new DependencyInfoFactory();
        this.fs = new FilesScanner();
        this.assetsDependencies = new ArrayList<>();
        this.enableImpactAnalysis = enableImpactAnalysis;

    }

    /**
     * Returns the internal list itself, so whatever the caller adds to it is what handleAsterisk
     * later reads.
     */
    public List<DependencyInfo> getAssetsDependencies() {
        return assetsDependencies;
    }


    /* --- Public methods --- */

    public List<DependencyInfo> collectDependencies(Csproj csproj, String bomFile, String pathToCache, boolean resolvePackageReference) {
        // Returns null rather than an empty list for a null project or missing ItemGroups;
        // otherwise the list holds only entries with a non-blank SHA-1, so entries built purely
        // from name and version survive only if NugetUtils gives them one.
        logger.debug("NugetCsprojCollector - collectDependencies - START - bom: {}", bomFile);
        if (csproj == null || csproj.getItemGroups() == null) {
            logger.debug("NugetCsprojCollector - collectDependencies - END - skipping {}, null input or empty ItemGroups", bomFile);
            return null;
        }
        List<DependencyInfo> projectDependencies = new LinkedList<>();
        for (ItemGroup itemGroup : csproj.getItemGroups()) {
            // resolve <Reference> elements
            List<Reference> referencesList = itemGroup.getReferences();
            if (referencesList != null) {
                for (Reference reference : referencesList) {
                    DependencyInfo resolved = resolveReference(reference, bomFile, pathToCache);
                    // Drops unresolved references and those without a SHA-1, e.g. a Reference with
                    // neither a hint path nor a version yields null here.
                    if (resolved != null && StringUtils.isNotBlank(resolved.getSha1())) {
                        projectDependencies.add(resolved);
                    }
                }
            }
            if (resolvePackageReference){
                // resolve <PackageReference> elements
                List<PackageReference> packageReferences = itemGroup.getPackagesReference();
                if (packageReferences != null){
                    for (PackageReference pkgRef: packageReferences){
                        String artifactId = pkgRef.getInclude();
                        String version = pkgRef.getVersion();
                        if (StringUtils.isNotBlank(artifactId) && StringUtils.isNotBlank(version)){
                            // A floating version such as 1.2.* is replaced by the exact version
                            // found in assetsDependencies for the same artifact id; if no entry
                            // matches, version becomes null.
                            if (version.contains("*")) {
                                version = handleAsterisk(artifactId, assetsDependencies);
                            }
                            DependencyInfo resolved = NugetUtils.buildNugetDependencyInfo(artifactId, version, bomFile);
                            if (StringUtils.isNotBlank(resolved.getSha1())){
                                projectDependencies.add(resolved);
                            }
                        }
                    }
                }
            }
        }

        if (pathToCache != null) {
            // The list passed is the same one returned, so anything NuspecCollector adds to it
            // becomes part of the result.
            nuspecCollector.collectDependencies(pathToCache, projectDependencies);
        }

        logger.debug("NugetCsprojCollector - collectDependencies - END - result size: {}", projectDependencies.size());
        return projectDependencies;
    }

    /* --- Private methods --- */

    private DependencyInfo resolveReference(Reference reference, String bomFile, String pathToCache) {
        reference.parseComplexIncludeValues();
        String artifactId = reference.getInclude();
        String version = reference.getVersion();
        String artifactPath = reference.getHintPath();
        DependencyInfo result = null;

        // A reference without an Include name yields null, which collectDependencies skips.
        if (artifactId == null) {
            return null;
        }

        if (artifactPath != null) {
            File artifactFile = new File(artifactPath);

            // relative hint-paths are resolved against the bom file's folder
            if (!artifactFile.isFile()) {
                // A path that is not already absolute is retried relative to the bom file's
                // folder, e.g. hint path lib/A.dll with bom /src/app/app.csproj is tried as
                // /src/app/lib/A.dll.
                if (!artifactFile.getAbsolutePath().equals(artifactPath)) {
                    String bomParent = Paths.get(bomFile).getParent().toAbsolutePath().toString();
                    artifactFile = new File(Paths.get(bomParent, artifactPath).toUri());
                }
            }

            if (artifactFile.isFile()) {
                result = buildGenericDependencyInfo(bomFile, artifactFile);
            } else if (enableImpactAnalysis) {
                // get the file label
                // For example: 'artifactPath': ..\..\packages\HandBrake.Interop.1.1.1\lib\net45\HandBrake.Interop.dll -> lib\net45\HandBrake.Interop.dll
                if (artifactPath.indexOf("lib") > 0) {
                    // Keeps the text after the first "lib" plus one separator character; a path
                    // where "lib" is absent or sits at index 0 skips the cache search entirely.
                    artifactPath = artifactPath.substring(artifactPath.indexOf("lib") + "lib".length() + 1);
                    String includes;
                    if (artifactPath.contains(File.separator)) {
                        // Splitting on the escaped separator gives the framework folder and the
                        // file name, e.g. net45 and Demo.Lib.dll build
                        // regex:.*.*net45.*Demo.Lib.dll; only the first two parts are used, and
                        // dots in them match any character.
                        String[] frameworkAndName = artifactPath.split("\\" + File.separator);
                        includes = "regex:.*" + "." + "*" + frameworkAndName[0] + "." + "*" + frameworkAndName[1];
                    } else {
                        // Without a separator, the whole remainder is matched as the tail of a
                        // path under the cache.
                        includes = "regex:.*" + "." + "*" + artifactPath;
                    }

                    String[] packageLibFiles = fs.getDirectoryContentWithAbsolutePath(pathToCache, new String[]{includes},
                            new String[]{}, !OsUtils.isWindows(), false);

                    // The first path in the scanner's order is taken even if several packages hold
                    // the same framework/file pair.
                    if (packageLibFiles.length > 0) {
                        artifactFile = new File(packageLibFiles[0]);
                        if (artifactFile.isFile()) {
                            result = buildGenericDependencyInfo(bomFile, artifactFile);
                        } else {
                            logger.debug("NugetCsprojCollector - resolveReference - could not find the file referenced by: {}", artifactPath);
                        }
                    }
                }
            } else {
                logger.debug("NugetCsprojCollector - resolveReference - could not find the file referenced by: {}, {}", artifactId, artifactPath);
            }
        }

        // if file is missing or not sent, then created a Nuget DependencyInfo if there is a version
        if (result == null && StringUtils.isNotBlank(version)) {
            // Also applies when the cache search found nothing; without a version the method
            // returns null.
            result = NugetUtils.buildNugetDependencyInfo(artifactId, version, bomFile);
        }

        return result;
    }

    /**
     * Hashes the actual file through the factory, using its folder and name, and records the bom
     * as the file that declared it.
     */
    private DependencyInfo buildGenericDependencyInfo(String bomFile, File artifactFile) {
        DependencyInfo depInfo = dependencyInfoFactory.createDependencyInfo(artifactFile.getParentFile(),
                artifactFile.getName());

        depInfo.setDependencyFile(bomFile);
        if (enableImpactAnalysis) {
            try {
                HashMap<String, String> modulesToPaths = new HashMap<>();
                // The module key is the bom path itself, mapped to the file's canonical path; if
                // resolving that path throws IOException, the error is logged and the dependency
                // is returned without analysis inputs.
                modulesToPaths.put(bomFile, artifactFile.getCanonicalPath());
                depInfo.initAnalysisInputs();
                depInfo.getAnalysisInputs().setModulesToPaths(modulesToPaths);
                DependencyInfoUtils.printModulesToPaths(depInfo);

            } catch (IOException e) {
                logger.error("error getting file : {}", e.getMessage());
            }
        }
        return depInfo;
    }

    /**
     * Matches artifact ids case-sensitively and takes the first hit, e.g. Demo.Lib with 1.* and an
     * asset entry Demo.Lib 1.4.0 gives 1.4.0; an empty list or no match gives null.
     */
    private String handleAsterisk(String artifactId, List<DependencyInfo> assetsDependencies) {
        String version = null;
        if (CollectionUtils.isNotEmpty(assetsDependencies)) {
            DependencyInfo assetsDependency = assetsDependencies.stream()
                    .filter(dep -> dep.getArtifactId().equals(artifactId))
                    .findFirst()
                    .orElse(null);
            if (assetsDependency != null) {
                version = assetsDependency.getVersion();
            }
        }
        return version;
    }
}
