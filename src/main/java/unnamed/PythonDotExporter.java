package unnamed;

import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Runs the Python dot-export script and reports where its imports file is written.
 */
public final class PythonDotExporter extends ProcessRunner {
	private String pythonExecutable = "python";
	final static PythonDotExporter DEFAULT_EXPORTER;

	static {
		DEFAULT_EXPORTER = new PythonDotExporter();
		// The built cache is not stored, so loaded results are not reused through it.
		CacheBuilder.newBuilder().build(new DotExportLoader());
	}

	PythonDotExporter() {
		// Script path is chosen per platform, a .bat on Windows and .sh elsewhere; log messages
		// are discarded.
		super(HierarchyFactory.resolvePath(HierarchyFactory.forPlatform("../python/export.bat", "../python/export.sh")), (String message) -> {
		});
	}

	public PythonDotExporter(String executableScript, String pythonExecutable, Consumer<String> logger) {
		super(executableScript, new File(executableScript).getParentFile(), logger);
		this.pythonExecutable = pythonExecutable;
	}

	/**
	 * Writes "{}" so the exporter gets a valid empty JSON import file.
	 */
	static File createEmptyJsonFile() {
		File file;
		try {
			file = File.createTempFile("TypeAnalyzer", "empty.json");
		} catch (IOException e) {
			throw new RuntimeException("Couldn't create temp file", e);
		}

		try (PrintWriter printWriter = new PrintWriter(file)) {
			printWriter.println("{}");
		} catch (IOException e) {
			throw new RuntimeException("Couldn't write to file", e);
		}

		return file;
	}

	public final String exportDot(final String inputPath, final String outputJson, final String importJson, Consumer<String> logger) {

		List<String> args = Arrays.asList("-d", inputPath, "-e", outputJson, "-s", importJson);
		List<String> cmd;
		(cmd = new LinkedList<>(args)).add(0, pythonExecutable);

		try {
			logger.accept("Running dot exporter: " + (cmd = HierarchyFactory.forPlatform(args, cmd)));
			this.execute(cmd);
		} catch (CommandFailedException e) {
			throw e;
		}

		final File f = new File(outputJson).getAbsoluteFile();
		// The result path is the data/imports.json beside the output location's parent.
		return new File(HierarchyFactory.resolvePath(Paths.get(f.getParent(), "data", "imports.json").toFile().getAbsolutePath())).getAbsolutePath();
	}
}
