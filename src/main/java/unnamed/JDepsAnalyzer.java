/*
 * Builds a jdeps command line from the configured executable, options and target path, runs it
 * with merged output, and returns the exit code, output and exact command. A non-zero exit is
 * logged but still returned rather than thrown, while exceptions from starting or running the
 * process are logged and rethrown. Subclasses change only the class path, through getClassPath.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

/**
 * Runs jdeps to export the class dependencies as dot graphs.
 */
public class JDepsAnalyzer implements DotExportRunner {

	private static final ViaLogger logger = ViaLogger.INSTANCE;
	protected final File dir;
	private final boolean multiRelease;
	private final String jdepsPath;

	public JDepsAnalyzer(final String jdepsPath, final File dirToScan, final boolean multiRelease) {
		this.dir = dirToScan;
		this.multiRelease = multiRelease;
		this.jdepsPath = jdepsPath;
	}

	@Override
	@SneakyThrows
	public final RunResult runDotExport(final String filePath, final String classPath) {
		try {
			final List<String> tokens = Lists.newArrayList(filePath);
			final List<String> command = new LinkedList<String>();
			if (DependencyPaths.isWindows()) {
				command.add("cmd");
				command.add("/c");
			}
			command.add(jdepsPath);

			if (multiRelease) {
				command.add("--multi-release");
				command.add("15");
			}

			// A null or empty class path from getClassPath leaves out the -cp option entirely.
			final String clPath = getClassPath(classPath);
			if (!Strings.isNullOrEmpty(clPath)) {
				command.add("-cp");
				command.add(clPath);
			}

			command.add("-recursive");
			command.add("-dotoutput");
			// DOT files are written into dir, the directory to scan that was given to the
			// constructor.
			command.add(DependencyPaths.pathOf(dir));
			command.add("-verbose:class");
			// filePath is always the last argument.
			command.addAll(tokens);

			final String[] argsAsArray = command.toArray(new String[0]);

			final MergedOutputProcessRunner pr = new MergedOutputProcessRunner(argsAsArray);
			final int exitCode = pr.run();
			final RunResult result = new RunResult(exitCode, pr.output, new ArrayList<String>(pr.processBuilder.command()));

			final String jDepsCommand = String.join(" ", result.command);
			logger.log("JDeps command: " + jDepsCommand);
			if (result.exitCode != 0) {
				logger.error("JDeps failed with exit code: " + result.exitCode);
			}
			if (result.output.length() > 0) {
				logger.log("Process output from JDeps command: " + result.output);
			}
			return result;
		} catch (final Exception e) {
			// Only a plain IOException, not a subclass, whose text contains error=2 also logs
			// EUA145 before the rethrow; @SneakyThrows lets checked exceptions leave without a
			// throws clause.
			if (e.getClass().equals(IOException.class) && e.toString().contains("error=2")) {
				logger.error(MessageCode.EUA145, "", "");
			}
			throw e;
		}
	}

	/**
	 * Hook for subclasses; the base version returns the class path unchanged.
	 */
	protected String getClassPath(final String classPath) {
		return classPath;
	}
}
