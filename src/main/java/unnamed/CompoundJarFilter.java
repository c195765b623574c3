/*
 * Decides whether to extract an application archive into a work folder named eua-compound-jar, and
 * returns the path to analyse. createOutputPath maps the application's class entries from dotted
 * name to entry name and drops each name that a dependency also holds. It also extracts the
 * classes of dependencies named in the framework configuration into that same folder. When
 * extraction is forced, frameworks are configured or application-only classes remain, decompress
 * extracts the whole archive or only those entries, then moves BOOT-INF/classes content up a
 * level.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;

import lorlerix.analysis.utils.ViaLogger;

public class CompoundJarFilter implements ArchiveFilter {

    private final ViaLogger logger = ViaLogger.getInstance();
    private final File appFile;
    private StringSet config;
    private final Path workDir;
    private boolean forceJarUnzip;

    /**
     * Becomes true once createOutputPath decides to extract the application archive; nothing here
     * resets it.
     */
    boolean decompressed = false;

    /**
     * Archives with these extensions are scanned from their root for classes. Any other extension,
     * war included, is scanned under WEB-INF/classes/ by mapClasses.
     */
    private static List<String> archiveExtensions = Arrays.asList("jar", "zip", "tar", "tar.gz");


    /**
     * Both config and forceJarUnzip are set after the private constructor, so config must not be
     * null or createOutputPath fails when it reads its values.
     */
    public CompoundJarFilter(File applicationFile, Path where, boolean forceJarUnzip, StringSet frameWorksConfig) {
        this(applicationFile, where);
        this.forceJarUnzip = forceJarUnzip;
        this.config = frameWorksConfig;
    }

    /**
     * The asserts run only with assertions enabled; the work folder is not created here, since
     * extractArchive creates it later.
     */
    private CompoundJarFilter(final File app, final Path where) {
        assert app.exists();
        assert where.toFile().getParentFile().exists();
        this.appFile = app;
        this.workDir = Paths.get(where.toString(), "eua-compound-jar");
    }


    /** Extracts the application archive into the work directory when:
     1. forceJarUnzip is set
     2. frameworks are configured
     3. the jar, zip, tar or war holds classes that none of the dependencies contain.
     Other regular files are extracted in full; directories keep their path.
     Dependencies whose value is in the configured set get their classes extracted as well.
     Returns the path to analyse.
     **/
    @Override
    @SneakyThrows
    public final Path createOutputPath(Map<Path, String> dependencies) {
        try{
            String ext;
            String appPath = appFile.getCanonicalPath();
            // A directory or other non-regular path is returned in canonical form without
            // extraction.
            if(! Files.isRegularFile(appFile.toPath())){
                return updateApplicationPath(appPath);
            }
            ext = ArchiveUtils.getFileExtension(appPath);

            if((ext.equals("war")) || (archiveExtensions.contains(ext))){
                // Keys are dotted class names and values are full entry names: in app.war, com.a.B
                // maps to WEB-INF/classes/com/a/B.class. Only the copy is pruned below.
                Map<String, String> mappedClasses = mapClasses(appFile.toString());
                Map<String, String> dependencyClasses = new HashMap<>(mappedClasses);

                for(Map.Entry<Path, String> dependency : dependencies.entrySet()){

                    // Once no application classes remain, later dependencies are not opened for
                    // the duplicate scan, but each is still checked against the configuration.
                    if(!dependencyClasses.isEmpty()){
                        // remove the application classes that are also found in the dependency jar
                        removeDuplicateClasses(dependencyClasses, dependency);
                    }

                    // config is read directly here, so it must be set whenever dependencies exist.
                    // The class names extracted here also go into the shared set in ArchiveUtils.
                    if(config.values.contains(dependency.getValue())){
                        Path dependencyPath       = dependency.getKey();
                        Predicate<String> matcher = classes -> classes.endsWith(".class");
                        ArchiveUtils.extractClasses(dependencyPath.toString(), matcher, this.workDir);
                    }
                }

                Collection<String> filteredClasses = dependencyClasses.values();

                logEntries(filteredClasses, appFile.getName(), "filteredClasses");

                boolean foundFilteredClasses = !filteredClasses.isEmpty();
                boolean containsBootInfClass = filteredClasses.stream().anyMatch(fileName -> fileName.startsWith("BOOT-INF/classes/"));
                // Any BOOT-INF entry is itself a remaining class, so this equals
                // foundFilteredClasses. Because this branch sees only war or listed extensions,
                // the last two terms below reduce to it as well.
                boolean isSpringBootJar = foundFilteredClasses || containsBootInfClass;
                // Optional.map turns a null config into false here, unlike the direct read in the
                // loop above.
                boolean containsFramework = Optional.of(this)
                        .map(filter -> filter.config)
                        .map(stringSet -> !stringSet.values.isEmpty())
                        .orElse(false);

                //decompress the jar or war if forced, if frameworks are configured or if it looks like a spring boot jar.
                boolean shouldDecompress =
                        forceJarUnzip                                   // forceJarUnzip config set to true
                        || containsFramework                            // running with frameworks
                        || isSpringBootJar && archiveExtensions.contains(ext)
                        || isSpringBootJar && ext.equals("war");

                logger.log("DECOMPRESS INFO - forceJarUnzip: " + forceJarUnzip);
                logger.log("DECOMPRESS INFO - hasFoundFilteredClasses: " + foundFilteredClasses);
                logger.log("DECOMPRESS INFO - containsBootInfClass: " + containsBootInfClass);
                logger.log("DECOMPRESS INFO - hasFrameworks: " + containsFramework);
                logger.log("DECOMPRESS INFO - final decision shouldDecompress: " + shouldDecompress);

                if(shouldDecompress){
                    decompressed = true;
                    // With remaining classes, only those entries are extracted; with none, a
                    // forced or framework run extracts the whole archive.
                    Path  extractedPath = decompress(appPath, filteredClasses);
                    appPath = extractedPath.toString();
                    if(ext.equals("war")){
                        // For a war, the analysis path is the extracted WEB-INF/classes folder,
                        // where the kept war entries landed.
                        appPath = Paths.get(extractedPath.toString(), "WEB-INF/classes/").toAbsolutePath().toString();
                    }
                }
            } else{
                // Any other extension, including gz from a .tar.gz name, is extracted whole; js is
                // rejected.
                if (ext.equals("js")){
                    throw new AnalysisException("Could not handle java extension " + ext);
                }
                appPath = decompress(appPath, null).toString();
            }
            Path newFilePath = Paths.get(appPath);
            File newFile = newFilePath.toFile();
            logger.log("updated app path " + newFile);
            return newFilePath;
        } catch (IOException e) {
            logger.error("CompoundJarFilter, files could not be retrieved from jar", e);
            throw new AnalysisException("files could not be retrieved from jar", e);
        }
    }

    private void logEntries(Collection<String> classes, String jarFileName, String logEntryType) {
        String logFileName = reportFileName(jarFileName, logEntryType);
        logger.log(logEntryType + " count: " + classes.size() + ", see file for more details: " + logFileName);

        // The count is always logged; the list file is written only when the list is not empty.
        if (!classes.isEmpty()) {
            logger.logToFile(classes, logFileName);
        }
    }

    /**
     * Builds a relative name such as decompression/filteredClasses/app.war.json from the base name
     * of the given path.
     */
    private static String reportFileName(String appPathString, String reportName) {
        return "decompression" + File.separator + reportName + File.separator + new File(appPathString).getName() + ".json";
    }

    private Path decompress(String archivePath, java.util.Collection<String> filteredClasses) {
        // No selection means every entry is extracted and BOOT-INF/classes is left in place.
        if((filteredClasses == null) || filteredClasses.size() == 0){
            return ArchiveUtils.extractArchive(archivePath, ArchiveUtils.acceptAll(), workDir);
        }
        // Entries are matched by full name against the remaining values, so only application-only
        // class files are written.
        Path extractedPath = ArchiveUtils.extractArchive(archivePath, containedIn(filteredClasses), workDir);
        flattenBootInfClasses();
        return extractedPath;
    }

    // moves the contents of BOOT-INF/classes/ up into the work directory
    @SneakyThrows
    private void flattenBootInfClasses(){
        // Each child is copied to the work folder root and then deleted, so
        // BOOT-INF/classes/com/a/B.class ends up as com/a/B.class. Only the classes folder is
        // removed afterwards; BOOT-INF itself stays.
        Path path = Paths.get(workDir.toString(), "BOOT-INF/classes/");
        if(path.toFile().exists() && path.toFile().isDirectory()){
            File[] files = path.toFile().listFiles();
            int len = files.length;
            int i = 0;
            while(i < len){
                File file = files[i];
                File target = Paths.get(workDir.toString(), file.getName()).toFile();
                FileUtils.copyDirectory(file, target);
                FileUtils.deleteDirectory(file);
                ++i;
            }
            FileUtils.forceDelete(path.toFile());
        }
    }

    private void removeDuplicateClasses(Map<String, String> uaClasses, Map.Entry<Path, String> dependency){
        String dependencyPath = dependency.getKey().toString();
        // The dependency is read with the same prefix rule, so com/a/B.class in a dependency jar
        // removes the key com.a.B.
        Map<String, String> dependencyClasses = mapClasses(dependencyPath);

        for(String dependencyJarClassName : dependencyClasses.keySet()){
            if(uaClasses.remove(dependencyJarClassName) != null){
                logger.log(
                        String.format("removing class duplication: dependencyJar: %s, dependencyJarClassName: %s"
                                , dependencyPath, dependencyJarClassName));
            }
        }
    }

    private static Predicate<String> containedIn(java.util.Collection<String> collection){
        return str -> collection.contains(str);
    }

    private Map<String, String> mapClassesWithPrefix(String path, String prefix){
        Collection<String> classes       = listClassEntries(path, prefix);
        Map<String,String> mappedClasses =
                classes.stream().collect(
                        Collectors.toMap(
                                // cleans the class name, remove suffix and convert to package format
                                s -> {
                                    String suffix = ".class";
                                    // replace removes every occurrence of the prefix, and the last
                                    // six characters are cut only when .class appears:
                                    // WEB-INF/classes/com/a/B.class becomes com.a.B.
                                    String className = s.replace(prefix, "").replace("/", ".");
                                    return className.contains(".class") ? className.substring(0, className.length() - suffix.length()) : className;
                                }
                                , s -> s // identity
                                , (c,d) -> c)); // keep the first entry on duplicate keys

        logEntries(mappedClasses.values(), path, "extractedClasses");

        // An empty result makes the archive's full entry list get logged, read as a zip; a read
        // failure there only warns.
        if(mappedClasses.isEmpty()){
            logZipEntries(path);
        }
        return mappedClasses;
    }

    private Collection<String> listClassEntries(String path, String prefix){
        try{
            // Chooses the reader by case-sensitive suffix, as getUnArchiver does; an IOException
            // is rethrown unchecked, naming the path and prefix.
            if(!path.endsWith("tar") && !path.endsWith("tar.gz")){
                return listZipClassEntries(path, prefix);
            }

            return listTarClassEntries(path, prefix);

        } catch(IOException e){
            throw new RuntimeException("Couldn't get class entries with prefix: " + prefix + " from archive at:  " + path, e);
        }
    }

    private Set<String> listZipClassEntries(String path, String prefix) throws IOException {
        try(ZipFile zipFile = new ZipFile(path)){
            return zipFile.stream().map(ZipEntry::getName).filter((name) -> isClassEntry(name,
                    prefix)).collect(Collectors.toSet());
        }
    }

    private static Collection<String> listTarClassEntries(String path, String prefix) throws IOException {
        TarArchiveEntry entry;
        Collection<String> entries = new HashSet<>();

        // A tar.gz is unzipped on the way in.
        try(TarArchiveInputStream tarInputStream = new TarArchiveInputStream(path.endsWith("tar.gz")
                ? new GZIPInputStream(new FileInputStream(path)) : new FileInputStream(path))){
            for(entry = tarInputStream.getNextTarEntry(); entry != null; entry = tarInputStream.getNextTarEntry()){
                if(isClassEntry(entry.getName(), prefix)){
                    entries.add(entry.getName());
                }
            }
        }

        return entries;
    }

    private static boolean isClassEntry(String entryName, String prefix){
        String lowerCaseName = entryName.toLowerCase();
        String prefixLowerCase = prefix.toLowerCase();

        // Compares in lower case, so Foo.CLASS counts, and an empty prefix accepts class entries
        // anywhere in the archive.
        return lowerCaseName.startsWith(prefixLowerCase) && lowerCaseName.endsWith(".class") ? true : false;
    }

    private void logZipEntries(String path){
        List<String> entries;
        try(ZipFile zipFile = new ZipFile(path)){
            entries = listEntryNames(zipFile);
            logEntries(entries, path, "zipFileEntries");
        } catch(IOException e){
            logger.warn("Unable to log zip file entries: " + e.getMessage());
        }
    }

    private static List<String> listEntryNames(ZipFile zipFile){
        return zipFile.stream().map(ZipEntry::getName).collect(Collectors.toList());
    }

    private Map<String,String> mapClasses(String path){
        String classesPathPrefix;
        String duringRuntimeAppPrefix = "WEB-INF/classes/";
        String dependencyExtension                = ArchiveUtils.getFileExtension(path);

        if(archiveExtensions.contains(dependencyExtension)){
            classesPathPrefix = "";
        }
        else{
            classesPathPrefix = duringRuntimeAppPrefix;
        }
        return mapClassesWithPrefix(path, classesPathPrefix);
    }

    private Path updateApplicationPath(String nonJarPathStr){
        Path path             = Paths.get(nonJarPathStr);
        File nonJarFile       = path.toFile();
        logger.log("updated app path " + nonJarFile);
        return path;
    }
}
