package unnamed;

import com.google.common.cache.CacheLoader;
import com.google.common.io.Files;

import java.io.File;
import java.nio.file.Paths;

/**
 * Cache loader: the key is an input path; output goes to a fresh temp subdirectory with an empty
 * import file.
 */
final class DotExportLoader extends CacheLoader {
	@Override
	public final Object load(Object key) {
		File tempDir = Files.createTempDir();
		final File importsDir = Paths.get(tempDir.getAbsolutePath(), "subdir").toFile();
		importsDir.mkdir();
		return PythonDotExporter.DEFAULT_EXPORTER.exportDot((String) key, importsDir.getAbsolutePath(), PythonDotExporter.createEmptyJsonFile().getAbsolutePath(), message -> {
		});
	}
}
