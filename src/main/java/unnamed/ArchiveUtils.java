/*
 * Extracts jar, zip, war, tar and tar.gz archives through Plexus unarchivers, and lists class
 * names found in archives and on class paths. extractArchive picks an unarchiver from the file
 * name with getUnArchiver. It then turns the caller's name predicate into a file selector and
 * extracts into a destination it creates first. extractClasses extracts and then records the files
 * under the destination as dotted names in a static set that isExtractedDir reads.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lombok.SneakyThrows;
import org.apache.commons.io.FilenameUtils;
import org.codehaus.plexus.archiver.AbstractUnArchiver;
import org.codehaus.plexus.archiver.tar.TarGZipUnArchiver;
import org.codehaus.plexus.archiver.tar.TarUnArchiver;
import org.codehaus.plexus.components.io.fileselectors.FileSelector;

import lorlerix.analysis.utils.ViaLogger;

public final class ArchiveUtils {
    static final ViaLogger log = ViaLogger.getInstance();
    /**
     * Shared by every caller and never cleared here; only extractClasses adds to it.
     */
    private static Set<String> extractedDirs = new HashSet<>();
    private final Function<String, AbstractUnArchiver> unArchiverFactory;
    private final Predicate<String> fileFilter;

    /**
     * Returns desPath itself. Entries keep their paths, so com/a/B.class lands at
     * desPath/com/a/B.class, and the filter sees each entry's full name in the archive.
     */
    public static Path extractArchive(String file, Predicate<String> fileFilter, Path desPath){
        ArchiveUtils utils = new ArchiveUtils(ArchiveUtils::getUnArchiver, fileFilter);
        File destinationFile = desPath.toFile();
        AbstractUnArchiver unArchiver = utils.unArchiverFactory.apply(file);
        unArchiver.enableLogging(new UnarchiverLogger());
        unArchiver.setSourceFile(new File(file));
        destinationFile.mkdirs();
        FileSelector selector = fileInfo -> utils.fileFilter.test(fileInfo.getName());
        unArchiver.setFileSelectors(new FileSelector[]{selector});
        unArchiver.setDestDirectory(destinationFile);
        log.safeLogInfo("extraction started: ", file);
        log.safeLogInfo("extraction destination: ", destinationFile.toString());
        unArchiver.extract();
        log.safeLogInfo("extraction ended: ", file);
        return desPath;
    }

    private ArchiveUtils(Function<String, AbstractUnArchiver> unArchiverFactory, Predicate<String> fileFilter){
        this.unArchiverFactory = unArchiverFactory;
        this.fileFilter = fileFilter;
    }

    /**
     * Chooses by case-sensitive suffix alone: x.tar.gz gets the gzip tar reader and x.tar the
     * plain one. Every other name, such as jar, war, zip or X.TAR, gets this package's
     * ZipUnArchiver.
     */
    public static AbstractUnArchiver getUnArchiver(String fileName){
        AbstractUnArchiver unArchiver;
        if(fileName.endsWith("tar.gz")){
            unArchiver = new TarGZipUnArchiver();
        }
        else if(fileName.endsWith("tar")){
            unArchiver = new TarUnArchiver();
        }
        else{
            unArchiver = new ZipUnArchiver();
        }
        return unArchiver;
    }

    public static boolean isExtractedDir(String canonicalDirName){
        return extractedDirs.contains(canonicalDirName);
    }


    static Predicate<String> acceptAll(){
        return str -> true;
    }

    /**
     * Lower-cases the text after the last dot, so a.JAR gives jar and app.tar.gz gives gz.
     */
    public static String getFileExtension(String fileName){
        return FilenameUtils.getExtension(fileName).toLowerCase();
    }

    @SneakyThrows
    static Path extractToUnzipped(String fileName, Path rootDirectory) {
        Path extractDirectory = Paths.get(rootDirectory.toFile().getCanonicalPath(), "unzipped");
        return ArchiveUtils.extractArchive(fileName, filename -> true, extractDirectory);
    }

    @SneakyThrows
    public static Path extractClasses(String file, Predicate<String> filter, Path destination) {
        Path extracted;
        // Walks every regular file under the destination, including files from earlier extractions
        // there. Each relative path has slashes turned to dots and a trailing .class dropped, so
        // com/a/B.class becomes com.a.B and META-INF/MANIFEST.MF becomes META-INF.MANIFEST.MF.
        Files.walk(extracted = ArchiveUtils.extractArchive(file, filter, destination))
                .filter(Files::isRegularFile)
                .map(classPath -> extracted
                        .toUri()
                        .relativize(classPath.toUri())
                        .toString()
                        .replaceAll("/", ".")
                        .replaceAll("\\.class$", "")
                )
                .forEach(extractedDirs::add);
        return extracted;
    }

    public static Set<String> findExtensionClasses(String extensionedClasspath) {
        Set<String> extensionClasses = new HashSet<>();
        try {
            log.debug("Finding extension classes");

            for (String entry : splitClasspath(extensionedClasspath)) {
                // Each class path entry is opened as a jar; an IOException from any entry ends the
                // whole search as a RuntimeException.
                for (Enumeration<JarEntry> e = new JarFile(entry).entries(); e.hasMoreElements(); ) {
                    JarEntry je = e.nextElement();
                    String name = je.getName();
                    if (!je.isDirectory() && name.endsWith(".class")) {
                        // Only non-directory .class entries count, so org/x/Y.class becomes
                        // org.x.Y.
                        extensionClasses.add(name.replaceAll("/", "\\.").replaceAll("\\.class$", ""));
                    }
                }
            }
            log.debug("Found extension classes: " + extensionClasses.size());
        } catch (IOException e) {
            log.debug("Failed to find extension classes");
            throw new RuntimeException(e);
        }
        return extensionClasses;
    }

    public static Set<String> splitClasspath(String property) {
        // Splits on the platform path separator into a HashSet, so a.jar:b.jar:a.jar on Unix gives
        // two entries in no fixed order.
        return Sets.newHashSet(property.split(String.valueOf(File.pathSeparatorChar)));
    }
}
