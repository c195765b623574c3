/*
 * Coordinates process shutdown through static state shared by all callers: the pre-exit runner
 * list, the analysis failures, the project name and a replaceable terminator. exit optionally logs
 * a statistics summary followed by any recorded analysis failures. It logs a non-blank message at
 * the chosen level, then runs the cleanup manager. It then runs the registered pre-exit runners in
 * the order they were added, and finally passes the status code's value to the terminator.
 */
package org.lorlerix.utils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.statistics.SummaryStatistics;
import org.lorlerix.utils.Prints.PrintUtils;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.shutdown.cleanup.CleanupManager;

public class SystemExit {
	/* --- Static members --- */

	private static final Object lock = new Object();
	private static final Logger logger = LoggerFactory.getLogger(SystemExit.class);
	private static final List<PreSystemExitRunner> preExitRunners = new LinkedList<>();
	private static Collection<String> analysisFailures;
	private static String projectName = "";
	/**
	 * Holds the default terminator; setSystemTerminator swaps in another, and exit always ends by
	 * calling whichever is current.
	 */
	private static SystemTerminator systemTerminator = new DefaultSystemTerminator();

	/* --- Static Methods --- */

	public static void exit(StatusCode processExitCode, String errorMessage, SystemExitLogLevel logLevel, boolean printStatistics) {
		if (printStatistics) {
			printStatistics(processExitCode);
		}
		if (StringUtils.isNotBlank(errorMessage)) {
			switch (logLevel) {
				case WARN:
					logger.warn(errorMessage);
					break;
				case INFO:
					logger.info(errorMessage);
					break;
				// Any level other than WARN or INFO, including an error level, is logged as an
				// error.
				default:
					logger.error(errorMessage);
					break;
			}
		}
		// Cleanup runs before the pre-exit runners, and both finish before the terminator receives
		// the exit value.
		CleanupManager.runCleanup();
		runPreExitRunners();
		systemTerminator.terminate(processExitCode.getValue());
	}

	public static void printStatistics(StatusCode processExitCode) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(SummaryStatistics.getInstance().printSummary(processExitCode));
		stringBuilder.append("\n");
		stringBuilder.append(printAnalysisFailures());
		logger.info(stringBuilder.toString());
	}

	/**
	 * Returns an empty string when no failures were set or the collection is empty. For example,
	 * failures "a" and "b" with project name "p" produce a separator-framed block ending in
	 * "MODULE(1): p ,a; b; ".
	 */
	private static String printAnalysisFailures() {
		if (analysisFailures != null && !analysisFailures.isEmpty()) {
			StringBuilder stringBuilder = new StringBuilder();
			String separator = PrintUtils.getSeparator(150, "=");
			stringBuilder.append(separator);
			stringBuilder.append("\nAll non [EUA000] return code:\n" + separator + "\n");
			stringBuilder.append("MODULE(1): " + projectName + " " + ",");
			for (String failure : analysisFailures) {
				stringBuilder.append(failure).append(';').append(" ");
			}
			return "\n" + stringBuilder.toString() + "\n";
		}
		return "";
	}

	public static void addPreExitRunner(PreSystemExitRunner runner) {
		synchronized (lock) {
			preExitRunners.add(runner);
		}
	}

	private static void runPreExitRunners() {
		for (PreSystemExitRunner runner : preExitRunners) {
			runner.runPreExit();
		}
	}

	/* --- Setters & Getters --- */

	public static void setAnalysisFailures(Collection<String> analysisFailures) {
		SystemExit.analysisFailures = analysisFailures;
	}

	public static void setSystemTerminator(SystemTerminator systemTerminator) {
		SystemExit.systemTerminator = systemTerminator;
	}

	public static void setProjectName(String projectName) {
        SystemExit.projectName = projectName;
    }

	public static List<PreSystemExitRunner> getPreExitRunners() {
		return preExitRunners;
	}
}
