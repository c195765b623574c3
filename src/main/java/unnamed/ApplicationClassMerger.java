/*
 * Unpacks an application archive into the work directory, finds every war and jar anywhere in the
 * unpacked tree, and hands each one to a CompoundJarFilter that writes its remaining classes into
 * a numbered subdirectory of the work directory. createOutputPath runs the steps in order:
 * extract, locate archives, filter them, then merge. Only filters that report decompressed add a
 * directory. copyClassesToTarget then moves the class files from those directories into one
 * merged-classes tree, and the first file moved to a relative path is the one kept.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

/**
 * Extracts the war and jar archives of an application artifact and merges their class files
 * into a single directory.
 */
public class ApplicationClassMerger implements ArchiveFilter {

    private final ViaLogger logger = ViaLogger.getInstance();

    private final File appArchive;
    private final Path workDir;
    /**
     * Handed unchanged to each CompoundJarFilter built in extractArchiveClasses.
     */
    private final StringSet libraryFilter;
    /**
     * Used only to pick the numbered subdirectory for each nested archive.
     */
    private Random random;

    public ApplicationClassMerger(File appArchive, Path workDir, StringSet libraryFilter) {
        this.random = new Random();
        // These asserts run only when the JVM has assertions enabled; they require an existing
        // archive and an existing parent of workDir.
        assert appArchive.exists();
        assert workDir.toFile().getParentFile().exists();
        this.appArchive = appArchive;
        this.workDir = workDir;
        this.libraryFilter = libraryFilter;
    }


    @Override
    @SneakyThrows
    public final Path createOutputPath(Map<Path, String> filterArtifacts) {
        String path;
        try {
            path = this.appArchive.getCanonicalPath();
        } catch (IOException ex) {
            throw new AnalysisException("Could not find file " + this.appArchive.toString());
        }
        Path unzippedApp;
        try {
            // Any failure here, including an undeclared IOException, is turned into an
            // AnalysisException.
            unzippedApp = ArchiveUtils.extractToUnzipped(path, this.workDir);
        } catch (Exception ex) {
            // extractToUnzipped passes its IOException through undeclared
            throw new AnalysisException("can not file file name:" + path);
        }
        // Both walks search the whole unpacked tree, so archives at any depth are found.
        List<Path> wars = this.findFilesByExtension(unzippedApp, "war");
        List<Path> jars = this.findFilesByExtension(unzippedApp, "jar");
        // extractArchiveClasses returns an ArrayList, so addAll works here; war directories come
        // first, and since the first class moved to a path wins, war classes take precedence over
        // jar classes with the same path.
        Collection<Path> classDirs = this.extractArchiveClasses(wars, filterArtifacts);
        classDirs.addAll(this.extractArchiveClasses(jars, filterArtifacts));

        // Empty when there were no nested archives or every filter reported no decompression.
        if (classDirs.size() == 0) {
            String message = "No application classes to analyze. Please verify that the application artifact is" +
                             " not listed as extension (dependency).";

            this.logger.error(MessageCode.EUA260, message, "");
            throw new AnalysisException("No class to be analyzed in application after removing all libraries " +
                                        "classes");
        }

        return copyClassesToTarget(classDirs, unzippedApp.toString());
    }


    @SneakyThrows
    private Path copyClassesToTarget(Collection<Path> classDirs, String unzippedApp) {
        // The merge target lies inside the unpacked application, not the work directory, and the
        // local name hides the workDir field; mkdirs creates it only when a class is moved.
        Path workDir = Paths.get(unzippedApp, "merged-classes");

        for (Path classDir: classDirs) {
            try {
                // Skip the META-INF dir
                List<Path> pathList = Files.list(classDir).filter((entry) -> {
                    return !entry.toFile().getName().equals("META-INF");
                }).collect(Collectors.toList());
                // this will take all files in top level dir of the extracted tree except for META-INF
                for (Path path : pathList) {
                    // walk deeper into the hierarchy of files and take a list of classfiles
                    List<Path> classFiles =
                            Files.walk(path).filter(Files::isRegularFile).filter(file -> ArchiveUtils.getFileExtension(file.getFileName().toString()).equals("class")).collect(Collectors.toList());

                    for (Path classFile: classFiles) {
                        // The path relative to the archive directory keeps the package layout,
                        // e.g. <classDir>/com/a/B.class gives com/a/B.class under merged-classes.
                        String rel =  classDir.toFile().toURI().relativize(classFile.toAbsolutePath().toUri()).getPath();
                        Path target = Paths.get(workDir.toString(), rel);
                        target.getParent().toFile().mkdirs();
                        // Files are moved, not copied; a later archive holding the same relative
                        // path leaves its file in place.
                        if (!target.toFile().exists()) {
                            Files.move(classFile, target);
                        }
                    }

                }
            } catch (IOException e) {
                // Failure to list, walk or move any directory aborts the whole merge.
                logger.error(MessageCode.EUA070.toString(), e);
                throw new AnalysisException("Could not copy class files to target.");
            }
        }
        // A merge that leaves merged-classes empty, or moves nothing so it is never made, is an error.
        if (!workDir.toFile().isDirectory() || workDir.toFile().list().length == 0) {
            throw new AnalysisException("Could not copy class files to target.");
        }
        return workDir;
    }

    private Collection<Path> extractArchiveClasses(List<Path> extractedArchives, Map<Path, String> filterArtifacts) {
        List<Path> classDirs = new ArrayList<>();
        for (Path library : extractedArchives) {
            // Tags run from 1 to 1000000, giving each archive its own subdirectory of the work
            // directory.
            int workDirTag = this.random.nextInt(1000000) + 1;
            Path workdir = Paths.get(workDir.toString(), String.valueOf(workDirTag));
            CompoundJarFilter jarFilter = new CompoundJarFilter(library.toFile(), workdir, false, libraryFilter);
            Path path = jarFilter.createOutputPath(filterArtifacts);
            // Output paths from filters that did not decompress are dropped.
            if (jarFilter.decompressed) {
                classDirs.add(path);
            }
        }
        return classDirs;
    }

    @SneakyThrows
    private static List<Path> findFilesByExtension(Path rootDir, final String targetExtension) {
        // The walk stream is closed by try-with-resources; the test uses only the name's
        // extension, so any matching entry is returned, whatever its type.
        try (Stream<Path> files = Files.walk(rootDir)) {
            return files.filter((file) -> {
                String extension = ArchiveUtils.getFileExtension(file.toFile().getName());
                return extension.equals(targetExtension);
            }).collect(Collectors.toList());
        } catch (IOException ex) {
            throw new AnalysisException("Could not find file " + rootDir);
        }
    }

}
