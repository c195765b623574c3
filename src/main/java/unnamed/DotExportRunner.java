/*
 * Runs a dot export from dir into out and reports the outcome.
 */
package unnamed;

public interface DotExportRunner {

  RunResult runDotExport(String dir, String out);
}
