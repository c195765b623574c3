/*
 * Copies a fixed list of resources into a newly created temp directory the first time getFiles or
 * getDirectory is called, and keeps the copied files. Subclasses set libraryName, used as the
 * directory prefix, and resourcePaths before that first call. getResource turns each path into a
 * named stream, by default from the class path, and openResource handles both jar and plain URLs.
 * Extraction runs at most once per instance.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ResourceExtractor {
    protected String libraryName;
    private List<File> files = null;
    private String directory;
    private boolean extracted = false;
    protected String[] resourcePaths;

    public final List<File> getFiles() {
        // Calls extract first; extract in turn adds each copied file through this method.
        extract();
        if(files == null){
            files = new ArrayList<>();
        }
        return files;
    }

    public final String getDirectory() {
        extract();
        return Paths.get(directory).toAbsolutePath().toString();
    }

    private void extract() {
        if(!extracted) {
            // Set before copying, so the nested getFiles calls below do not start a second
            // extraction.
            extracted = true;
            directory = createTempDir(libraryName).toString();
            // The entries come from a HashSet, so files are added in set order, not in
            // resourcePaths order.
            for(ResourceEntry entry : loadCoreFiles()){
                File file = Paths.get(directory,entry.name).toFile();
                // Files.copy without options needs the target to be absent, which holds in a
                // directory that has just been created.
                copyStream(entry.stream, file.toPath());
                getFiles().add(file);
            }
        }
    }

    private static void copyStream(InputStream source, Path destination) {
        // The stream is closed once the copy ends, whether it succeeds or fails.
        try (source) {
            Files.copy(source, destination);
        } catch (IOException e) {
            throw new RuntimeException(
                    "Cannot copy file from " +
                            source.toString() +
                            " to " +
                            destination.toString(), e);
        }
    }

    private Set<ResourceEntry> loadCoreFiles() {
        Set<ResourceEntry> result = new HashSet<>();
        try {
            for (String file : resourcePaths) {
                result.add(getResource(file));
            }
        } catch (IOException e) {
            throw new RuntimeException(
                    "Failed to load core files, check that auxiliary files are extracted successfully.",
                    e);
        }

        return result;
    }

    protected ResourceEntry getResource(String resourcePath) throws IOException {
        URL url = getClass().getClassLoader().getResource(resourcePath);
        // Names the file after the second segment of the path: "lib/a.dll" gives "a.dll", while
        // "x/y/z.dll" gives "y".
        return openResource(resourcePath.split("/")[1], url);
    }

    protected static ResourceEntry openResource(String resultName, URL url) throws IOException {
        InputStream inputStream;
        if (isJarUrl(url)) {
            // Jar entries are read through a JarURLConnection; any other URL is opened directly.
            JarURLConnection urlConnection = (JarURLConnection) url.openConnection();
            inputStream = urlConnection.getInputStream();
        } else {
            inputStream = url.openStream();
        }
        return new ResourceEntry(resultName,inputStream);
    }

    private static boolean isJarUrl(URL url) {
        return url.getProtocol().equals("jar");
    }

    private static Path createTempDir(String name) {
        try {
            // The name serves only as a prefix; the JDK appends a unique suffix.
            return Files.createTempDirectory(name);
        } catch (IOException e) {
            throw new RuntimeException("Cannot create temp directory", e);
        }
    }
}
