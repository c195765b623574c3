/*
 * Holds helpers for canonical paths, for deep-copying and indexing dependency trees, and for
 * searching .dot and .json files for text. An instance keeps caches that findFilesContaining fills
 * and reuses across calls: file text by canonical path, and search outcomes by walked path and
 * item. buildParentPathMap resets and refills dependenciesByArtifactId, so that map reflects only
 * its last call. The grouping methods walk each dependency and its children depth-first, adding
 * every node to a list keyed by a hash.
 */
package lorlerix.analysis.utils;

import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.lorlerix.agent.api.model.DependencyInfo;

import org.lorlerix.utils.Pair;

public class Utils {
    /**
     * Outer key is the walked path, inner key the searched text, and the value is whether it was
     * found; no entry is removed in this class.
     */
    private Map<String, Map<String, Boolean>> searchCache = new ConcurrentHashMap<>();

    private Map<String, String> fileContents = new ConcurrentHashMap<>();

    public Map<String, DependencyInfo> dependenciesByArtifactId = new HashMap<>();

    public final Map<Set<String>, Pair<Set<String>, Map<String, Set<String>>>> keyedResults = new HashMap<>();

    /**
     * IOException is rethrown unchecked; the leading throw only tells the compiler the method ends
     * there.
     */
    public static File toCanonicalFile(String path) {
        try {
            return new File(path).getCanonicalFile();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Deep-copies each dependency by a Gson round trip, so the copies share no objects with the
     * input but carry only what Gson serializes and restores; order follows the input's iteration
     * order.
     */
    public static List<DependencyInfo> copyDependencies(Collection<DependencyInfo> dependencies) {
        Gson gson = new Gson();
        List<DependencyInfo> copiedDependencies = new LinkedList<>();
        for (DependencyInfo dependency : dependencies) {
            String json = gson.toJson(dependency);
            copiedDependencies.add(gson.fromJson(json, DependencyInfo.class));
        }
        return copiedDependencies;
    }

    private static boolean isDotOrJsonFile(Path file) {
        // The extension check is case-insensitive, so a.DOT and b.Json match, while a file with no
        // extension gives an empty string and is skipped.
        String fileExt = FilenameUtils.getExtension(file.toString()).toLowerCase();
        ArrayList<String> dotFileExtensions = Lists.newArrayList("dot", "json");
        return dotFileExtensions.contains(fileExt);
    }

    public final Set<String> findFilesContaining(String folderToScan, Set<String> filesToSearch, String itemToSearch) {
        Set<String> result = ConcurrentHashMap.newKeySet();
        // An empty filesToSearch means every .dot and .json file under the folder is searched;
        // otherwise only files whose bare name is in the set are searched.
        boolean onlySearchSpecificNames = !filesToSearch.isEmpty();
        try (Stream<Path> walk = Files.walk(Paths.get(folderToScan))) {
            walk.filter(Files::isRegularFile).filter(Utils::isDotOrJsonFile)
                    .filter(file -> {
                        if (!onlySearchSpecificNames || filesToSearch.contains(file.toFile().getName())) {
                            return true;
                        }
                        return false;
                    })
                    .parallel().forEach((file) -> {
                // A cached answer skips the read; a cached false returns without adding the file.
                if (searchCache.containsKey(file.toString()) && searchCache.get(file.toString()).containsKey(itemToSearch)) {
                    if (searchCache.get(file.toString()).get(itemToSearch)) {
                        result.add(file.toString());
                    }
                    return;
                }
                try {
                    String canonicalPath = file.toFile().getCanonicalPath();
                    if (!fileContents.containsKey(canonicalPath)) {
                        // Each file is read once per canonical path, joined with the platform line
                        // separator, and reused for every later item.
                        fileContents.put(canonicalPath, String.join(System.lineSeparator(), Files.readAllLines(file)));
                    }
                    String contents = fileContents.get(canonicalPath);
                    if (!searchCache.containsKey(file.toString())) {
                        searchCache.put(file.toString(), new HashMap<>());
                    }
                    if (contents.contains(itemToSearch)) {
                        result.add(file.toString());
                        searchCache.get(file.toString()).put(itemToSearch, true);
                    } else {
                        searchCache.get(file.toString()).put(itemToSearch, false);
                    }
                } catch (IOException e) {
                    // This might not happen as we are filtering exist files
                    throw new RuntimeException("Failed finding content in file", e);
                }
            });
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return result;
    }

    public static String joinAbsolutePaths(Map<String, List<String>> paths) {
        StringBuilder joinedPaths = new StringBuilder();
        // Each key becomes its absolute path followed by File.pathSeparatorChar, in the map's key
        // order, so the result ends with a separator: on Unix with working directory /w, keys a
        // and b give /w/a:/w/b:. A path is skipped when it already occurs anywhere in the text
        // built so far, since this is a substring test.
        paths.keySet().forEach((filePath) -> {
            File file = new File(filePath);
            if (!joinedPaths.toString().contains(file.getAbsolutePath())) {
                joinedPaths.append(file.getAbsolutePath()).append(File.pathSeparatorChar);
            }
        });
        String path = joinedPaths.toString();
        if (path.contains("\\")) {
            path = path.replace("\\", "/");
        }
        return path;
    }

    public final Map<String, List<DependencyInfo>> groupBySha1(Collection<DependencyInfo> dependencies) {
        HashMap<String, List<DependencyInfo>> result = new HashMap<>();
        groupBySha1Recursive(dependencies, result);
        return result;
    }

    private void groupBySha1Recursive(Collection<DependencyInfo> dependencies, Map<String, List<DependencyInfo>> result) {
        for (DependencyInfo dependency : dependencies) {
            // Each node is filed under both its sha1 and its additionalSha1, so it can appear in
            // two lists, or twice in one list when both hashes are equal.
            addToHashGroup(result, dependency, dependency.getSha1());
            addToHashGroup(result, dependency, dependency.getAdditionalSha1());

            for (DependencyInfo child : dependency.getChildren()) {
                groupBySha1Recursive(Collections.singleton(child), result);
            }
        }
    }

    /**
     * Unlike groupBySha1, the caller supplies the map, so repeated calls add to the same groups.
     */
    public final void groupByFullHashRecursive(Collection<DependencyInfo> dependencies, Map<String, List<DependencyInfo>> result) {
        for (DependencyInfo dependency : dependencies) {
            addToHashGroup(result, dependency, dependency.getFullHash());

            for (DependencyInfo child : dependency.getChildren()) {
                groupByFullHashRecursive(Collections.singleton(child), result);
            }
        }
    }

    /**
     * Lists are created on first use and keep duplicates in insertion order; HashMap lets a null
     * hash act as a key.
     */
    private static void addToHashGroup(Map<String, List<DependencyInfo>> result, DependencyInfo dependency, String hash) {
        if (!result.containsKey(hash)) {
            result.put(hash, new LinkedList<>());
        }
        result.get(hash).add(dependency);
    }

    /**
     * Maps each non-empty systemPath to the systemPaths of its ancestors, root first: for root r
     * with child c and grandchild g, the result is r=[], c=[r], g=[r,c].
     */
    public final Map<String, List<String>> buildParentPathMap(Collection<DependencyInfo> dependencies) {
        dependenciesByArtifactId = new HashMap<>(); // resetting saved dependencies
        Map<String, List<String>> parentPaths = new HashMap<>();
        collectParentPaths(new LinkedList<>(), new HashSet<>(), dependencies, parentPaths);
        return parentPaths;
    }

    private void collectParentPaths(List<String> currentPath, Collection<DependencyInfo> alreadySeen, Collection<DependencyInfo> dependencies, Map<String, List<String>> parentPaths) {
        if (dependencies.size() == 0) {
            return;
        }
        // Marking the batch as seen before descending keeps a node that is reached again through
        // another parent from being revisited, so a shared node keeps the path of the first parent
        // walked.
        alreadySeen.addAll(dependencies);
        for (DependencyInfo dependency : dependencies) {
            // A node with a null or empty systemPath gets no entry, but its children are still
            // walked and its path is still pushed onto currentPath.
            if (dependency.getSystemPath() != null && !"".equals(dependency.getSystemPath())) { // cannot use a parent not having an identifier
                parentPaths.put(dependency.getSystemPath(), new LinkedList<>(currentPath));
                if (dependency.getArtifactId() != null) {
                    dependenciesByArtifactId.put(dependency.getArtifactId(), dependency);
                }
            }

            for (DependencyInfo child : dependency.getChildren()) {
                if (!alreadySeen.contains(child)) {
                    // currentPath is one shared list, pushed before recursing and popped after, so
                    // siblings see the same prefix; that is why the entry stored above is a copy.
                    currentPath.add(dependency.getSystemPath());
                    collectParentPaths(currentPath, alreadySeen, Collections.singleton(child), parentPaths);
                    currentPath.remove(currentPath.size() - 1);
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception is thrown unchanged; the
        // RuntimeException return type exists only so callers can write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
