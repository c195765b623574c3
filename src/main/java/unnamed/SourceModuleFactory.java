package unnamed;

import java.io.File;

/**
 * Produces the module whose stream supplies the script text for a source file.
 */
public interface SourceModuleFactory {

	/**
	 * Creates a module from the given source file.
	 *
	 * @param baseDir The directory that is the common ancestor to any file and its
	 *                dependencies.
	 * @param file    The source file to create a module from.
	 * @return The created source file module.
	 */
	ModuleSource createModule(File baseDir, File file);
}
