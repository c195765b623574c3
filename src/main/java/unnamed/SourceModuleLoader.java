package unnamed;

import java.io.File;

public final class SourceModuleLoader {

	/*
	 * Represents a module factory instance
	 */
	public static SourceModuleFactory moduleFactory = new FallbackFileResolver();

	/**
	 * If the first try fails, it retries once with the file's own directory as the base.
	 */
	public static ModuleSource loadModule(final File baseDir, final File file) {
		if(moduleFactory == null) throw new RuntimeException("Source file module factory was not initialized");
		ModuleSource module = null;
		try {
			module = moduleFactory.createModule(baseDir, file);
		} catch (final Exception e) {
			// retry with the file's own directory as the base
			module = moduleFactory.createModule(file.getParentFile(), file);
		}
		return module;
	}
}
