package org.lorlerix.utils.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.lorlerix.utils.files.patterns.PathMatcherUtils;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * Lists the files under a folder whose path (relative to the folder, '/'-separated) matches an
 * include pattern and no exclude pattern. Patterns are Ant-style or "regex:" Java regexes (see
 * PathMatcherUtils). The result is sorted; a missing folder gives an empty array.
 */
public class FilesScanner {

    private static final Logger logger = LoggerFactory.getLogger(FilesScanner.class);

    /**
     * @return paths relative to dir
     */
    public String[] getDirectoryContent(String dir, String[] includes, String[] excludes, boolean caseSensitive,
                                        boolean followSymlinks, boolean includeDirectories) {
        return scan(dir, includes, excludes, caseSensitive, followSymlinks, includeDirectories, false, false);
    }

    /**
     * @param skipExcludedFolders do not enter a folder whose own path matches an exclude pattern
     * @return paths relative to dir
     */
    public String[] getDirectoryContentByFileWalker(String dir, String[] includes, String[] excludes, boolean caseSensitive,
                                                    boolean followSymlinks, boolean includeDirectories, boolean skipExcludedFolders) {
        return scan(dir, includes, excludes, caseSensitive, followSymlinks, includeDirectories, skipExcludedFolders, false);
    }

    /**
     * @return absolute paths
     */
    public String[] getDirectoryContentWithAbsolutePath(String dir, String[] includes, String[] excludes, boolean caseSensitive,
                                                        boolean followSymlinks) {
        return scan(dir, includes, excludes, caseSensitive, followSymlinks, false, false, true);
    }

    private String[] scan(String dir, String[] includes, String[] excludes, boolean caseSensitive, boolean followSymlinks,
                          boolean includeDirectories, boolean skipExcludedFolders, boolean absolute) {
        File base = dir == null ? null : new File(dir);
        if (base == null || !base.isDirectory()) {
            return new String[0];
        }
        Path basePath = base.toPath().toAbsolutePath().normalize();
        List<PathMatcher> includeMatchers = toMatchers(includes, caseSensitive);
        List<PathMatcher> excludeMatchers = toMatchers(excludes, caseSensitive);
        List<String> result = new ArrayList<>();
        Set<FileVisitOption> options = followSymlinks ? EnumSet.of(FileVisitOption.FOLLOW_LINKS) : Collections.emptySet();
        try {
            Files.walkFileTree(basePath, options, Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path folder, BasicFileAttributes attrs) {
                    if (folder.equals(basePath)) {
                        return FileVisitResult.CONTINUE;
                    }
                    Path relative = basePath.relativize(folder);
                    if (skipExcludedFolders && matchesAny(relative, excludeMatchers)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (includeDirectories) {
                        check(folder, relative);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    check(file, basePath.relativize(file));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    logger.debug("Can't read {}: {}", file, e.getMessage());
                    return FileVisitResult.CONTINUE;
                }

                private void check(Path path, Path relative) {
                    if (matchesAny(relative, includeMatchers) && !matchesAny(relative, excludeMatchers)) {
                        result.add(absolute ? path.toString() : relative.toString());
                    }
                }
            });
        } catch (IOException e) {
            logger.warn("Failed to scan {}: {}", dir, e.getMessage());
        }
        Collections.sort(result);
        return result.toArray(new String[0]);
    }

    private static List<PathMatcher> toMatchers(String[] patterns, boolean caseSensitive) {
        List<PathMatcher> matchers = new ArrayList<>();
        if (patterns != null) {
            for (String pattern : patterns) {
                if (pattern != null && !pattern.trim().isEmpty()) {
                    matchers.add(PathMatcherUtils.getPathMatcher(PathMatcherUtils.convertAntToPattern(pattern.trim(), caseSensitive)));
                }
            }
        }
        return matchers;
    }

    private static boolean matchesAny(Path relative, List<PathMatcher> matchers) {
        for (PathMatcher matcher : matchers) {
            if (matcher.matches(relative)) {
                return true;
            }
        }
        return false;
    }
}
