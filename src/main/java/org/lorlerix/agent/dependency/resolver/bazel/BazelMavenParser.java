package org.lorlerix.agent.dependency.resolver.bazel;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Maven artifacts declared in a WORKSPACE: rules made by jvm_maven_import_external carry the
 * coordinates in a "maven_coordinates=group:artifact[:packaging[:classifier]]:version" tag, and
 * maven_jar rules in their "artifact" attribute. The SHA-1 comes from the jar bazel fetched into
 * its external folder.
 */
public class BazelMavenParser extends AbstractBazelLanguage {

    private static final Logger logger = LoggerFactory.getLogger(BazelMavenParser.class);

    private static final String MAVEN_COORDINATES_TAG = "maven_coordinates=";
    private static final String JAR = ".jar";

    @Override
    public String getResolverName() {
        return "Maven";
    }

    @Override
    public List<DependencyInfo> parseAndResolveDependencies(String workspaceFile, List<RuleBlock> blocks, String externalDependenciesPath) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        for (RuleBlock block : blocks) {
            String coordinates = block.getAttribute("artifact");
            for (String tag : block.getAttributeValues("tags")) {
                if (tag.startsWith(MAVEN_COORDINATES_TAG)) {
                    coordinates = tag.substring(MAVEN_COORDINATES_TAG.length());
                }
            }
            String[] parts = coordinates == null ? new String[0] : coordinates.split(":");
            if (parts.length < 3) {
                continue;
            }
            DependencyInfo dependency = new DependencyInfo(parts[0], parts[1], parts[parts.length - 1]);
            dependency.setDependencyType(DependencyType.MAVEN);
            dependency.setDependencyFile(workspaceFile);
            dependencies.add(dependency);
        }
        return dependencies;
    }

    @Override
    public Collection<String> getIncludes(List<DependencyInfo> dependencies) {
        List<String> includes = new LinkedList<>();
        dependencies.forEach(dependency -> includes.add("**/" + jarName(dependency)));
        return includes;
    }

    @Override
    public void fetchSha1FromBinary(String[] fullPaths, List<DependencyInfo> allDeps) {
        for (DependencyInfo dependency : allDeps) {
            if (dependency.getDependencyType() != DependencyType.MAVEN) {
                continue;
            }
            for (String path : fullPaths) {
                File file = new File(path);
                if (file.getName().equals(jarName(dependency))) {
                    try {
                        dependency.setSha1(DependencyCalculator.calculateSHA1(file));
                        dependency.setSystemPath(path);
                        dependency.setFilename(file.getName());
                    } catch (IOException e) {
                        logger.debug("BazelMavenParser - failed to calculate sha1 of {}", path, e);
                    }
                }
            }
        }
    }

    private String jarName(DependencyInfo dependency) {
        return dependency.getArtifactId() + "-" + dependency.getVersion() + JAR;
    }
}
