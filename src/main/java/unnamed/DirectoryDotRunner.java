package unnamed;

import java.io.File;

public abstract class DirectoryDotRunner extends JDepsAnalyzer {

  public DirectoryDotRunner(String jdepsPath, File dir, boolean isMultiReleaseJar) {
    super(jdepsPath, dir, isMultiReleaseJar);
  }

  @Override
  protected final String getClassPath(String classpath) {
    try {
      File sourceFiles = prepareDirectory(classpath);
      // The classpath becomes the directory path followed by a separator and "*", which means all
      // jars in that directory.
      return String.format("%s%s*", sourceFiles.getCanonicalPath(),
          File.separator);
    } catch (Exception e) {
      throw new RuntimeException("Couldn't create directory with dependencies", e);
    }
  }

  protected abstract File prepareDirectory(String classPath);
}
