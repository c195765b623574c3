package unnamed;

import java.io.File;

/** Creates the module source of a file, falling back to the file's parent directory as root when that fails. */
public final class FallbackFileResolver implements SourceModuleFactory
{
  @Override
  public final ModuleSource createModule(File root, File file)
  {
    // Any failure, including runtime ones, falls back to using the file's parent directory as
    // root.
    try
    {
      return ModuleSources.forFile(root, file);
    }
    catch (Exception ex)
    {
      // fallback - extract source module using the file's parent dir.
      return ModuleSources.forFile(file.getParentFile(), file);
    }
  }
}
