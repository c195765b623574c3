/*
 * Gathers the files named in a classpath string into one "cp" directory beside the runner's
 * directory, so the inherited getClassPath can hand jdeps a single wildcard entry instead of the
 * whole list. create asks the jdeps binary for its version first and passes "Java 9 or newer" on
 * as the multi-release flag.
 */
package unnamed;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

public final class ClasspathDotRunner extends DirectoryDotRunner {

  public ClasspathDotRunner(String jdepsPath, File dir, boolean isMultiReleaseJar) {
    super(jdepsPath, dir, isMultiReleaseJar);
  }

  /**
   * Creates any missing parents too; a path that already exists is returned as is, even when it is
   * a regular file rather than a directory.
   */
  public static File ensureDirectory(String outPath) {
    File outDir = new File(outPath);
    //noinspection ResultOfMethodCallIgnored
    if(!outDir.exists() && !outDir.mkdirs()){
      throw new RuntimeException("Failed creating directory: " + outPath);
    }
    return outDir;
  }

  @Override
  protected File prepareDirectory(String classPath) {
    try {
        // The copy target is a sibling of dir named "cp", so dir must have a parent; a failure
        // here or in any copy is rethrown below with the original cause.
        File outCp = ensureDirectory(Paths.get(dir.getParent(), "cp").toFile().getCanonicalPath());
        for(String cp : ArchiveUtils.splitClasspath(classPath)){
            final File file = new File(cp);
            // Missing or zero-length entries are skipped without error, while any other existing
            // entry is copied whatever its extension.
            if (isValidJar(file)) {
              FileUtils.copyFileToDirectory(file, outCp);
            }
        }

        return outCp;
    } catch (Exception e) {
        throw new RuntimeException("Couldn't copy jars in classpath into temp directory", e);
    }
  }

  private static boolean isValidJar(final File jar) {
    try {
      return jar.exists() && jar.length() > 0;
    } catch (SecurityException e) {
      throw new RuntimeException("Failed validating class path file (" + jar + ") for JDeps.", e);
    }
  }
  
  /**
   * The version probe runs once per created runner, before construction.
   */
  public static ClasspathDotRunner create(String jdepsPath, File out) {
    JdepsVersionCheck jdepsVersionCheck = new JdepsVersionCheck(jdepsPath);
    boolean isMultiReleaseJar = jdepsVersionCheck.isJava9OrNewer();

    return new ClasspathDotRunner(jdepsPath, out, isMultiReleaseJar);
  }

}
