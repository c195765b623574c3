package org.lorlerix.agent.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Static helpers for dependency trees: building them from keyed maps, counting, cloning, and the
 * checksums that identify a package by name, version and type.
 */
public class DependencyInfoUtils {

    private static final Logger logger = LoggerFactory.getLogger(DependencyInfoUtils.class);

    /**
     * Copies every field except the children, so a clone starts with its own empty children.
     */
    private static final Gson CLONER = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaringClass() == DependencyInfo.class && "children".equals(f.getName());
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private DependencyInfoUtils() {
    }

    /**
     * @return the number of nodes at every depth of the tree
     */
    public static int countTreeSize(Collection<DependencyInfo> dependencies) {
        int size = 0;
        for (DependencyInfo dependency : dependencies) {
            size += 1 + countTreeSize(dependency.getChildren());
        }
        return size;
    }

    /**
     * Links the dependencies of keyToDep into a tree, level by level from the direct keys. A key
     * is expanded only where it is first reached (at its shallowest level); each later occurrence
     * is a childless clone marked deduped. Keys without a dependency are skipped.
     */
    public static Collection<DependencyInfo> buildHierarchyTreeDeduped(Set<String> directKeys, Map<String, Set<String>> keyToChildKeys,
                                                                       Map<String, DependencyInfo> keyToDep) {
        List<DependencyInfo> result = new LinkedList<>();
        Set<String> reached = new HashSet<>();
        List<String> level = new LinkedList<>();
        for (String key : directKeys) {
            DependencyInfo dependency = keyToDep.get(key);
            if (dependency != null && reached.add(key)) {
                result.add(dependency);
                level.add(key);
            }
        }
        while (!level.isEmpty()) {
            List<String> nextLevel = new LinkedList<>();
            for (String key : level) {
                Collection<DependencyInfo> children = keyToDep.get(key).getChildren();
                for (String childKey : keyToChildKeys.getOrDefault(key, new HashSet<>())) {
                    DependencyInfo child = keyToDep.get(childKey);
                    if (child == null) {
                        continue;
                    }
                    if (reached.add(childKey)) {
                        children.add(child);
                        nextLevel.add(childKey);
                    } else {
                        DependencyInfo deduped = shallowPartialClone(child);
                        deduped.setDeduped(true);
                        children.add(deduped);
                    }
                }
            }
            level = nextLevel;
        }
        return result;
    }

    /**
     * Like buildHierarchyTreeDeduped, but every occurrence gets its full subtree (as clones); a
     * key is not repeated below itself, which ends cycles.
     */
    public static List<DependencyInfo> buildHierarchyTreeFull(Set<String> directKeys, Map<String, Set<String>> keyToChildKeys,
                                                              Map<String, DependencyInfo> keyToDep) {
        return buildFullLevel(directKeys, keyToChildKeys, keyToDep, new HashSet<>());
    }

    private static List<DependencyInfo> buildFullLevel(Collection<String> keys, Map<String, Set<String>> keyToChildKeys,
                                                       Map<String, DependencyInfo> keyToDep, Set<String> ancestors) {
        List<DependencyInfo> result = new LinkedList<>();
        for (String key : keys) {
            DependencyInfo dependency = keyToDep.get(key);
            if (dependency == null || ancestors.contains(key)) {
                continue;
            }
            DependencyInfo node = shallowPartialClone(dependency);
            ancestors.add(key);
            node.getChildren().addAll(buildFullLevel(keyToChildKeys.getOrDefault(key, new HashSet<>()), keyToChildKeys, keyToDep, ancestors));
            ancestors.remove(key);
            result.add(node);
        }
        return result;
    }

    /**
     * @return a copy of the dependency with a new, empty children collection
     */
    public static DependencyInfo shallowPartialClone(DependencyInfo dependency) {
        return CLONER.fromJson(CLONER.toJson(dependency), DependencyInfo.class);
    }

    /**
     * @return the SHA-1 of "name_version_TYPE", or null when the name or version is blank
     */
    public static String calculateAdditionalSha1(String name, String version, DependencyType dependencyType) {
        if (StringUtils.isBlank(name) || StringUtils.isBlank(version)) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest((name + "_" + version + "_" + dependencyType.name()).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            logger.debug("Failed to calculate additional sha1 of {}-{}", name, version, e);
            return null;
        }
    }

    /**
     * Compares dotted numeric versions part by part; a missing part counts as 0.
     *
     * @return 0 when equal, 1 when the first is greater, 2 when the second is greater
     * @throws NumberFormatException when a part is not a number
     */
    public static int versionCompare(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int a = i < firstParts.length ? Integer.parseInt(firstParts[i]) : 0;
            int b = i < secondParts.length ? Integer.parseInt(secondParts[i]) : 0;
            if (a != b) {
                return a > b ? 1 : 2;
            }
        }
        return 0;
    }

    public static void printModulesToPaths(DependencyInfo dependency) {
        if (dependency.getAnalysisInputs() != null) {
            dependency.getAnalysisInputs().getModulesToPaths()
                    .forEach((module, path) -> logger.debug("{} module: {} path: {}", dependency.getArtifactId(), module, path));
        }
    }
}
