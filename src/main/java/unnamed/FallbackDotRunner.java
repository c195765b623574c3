/*
 * Tries the runners in list order and returns the first result whose exit code is zero; nonzero
 * results are passed over silently and exceptions are logged, so an empty list or all failures end
 * in an exception.
 */
package unnamed;

import java.util.List;

import lorlerix.analysis.utils.ViaLogger;

public final class FallbackDotRunner implements DotExportRunner {

  private static final ViaLogger logger = ViaLogger.INSTANCE;

  private List<DotExportRunner> runners;

  public FallbackDotRunner(List<DotExportRunner> runners) {
    this.runners = runners;
  }

  @Override
  public RunResult runDotExport(String dir, String out) {

    for(DotExportRunner runner : runners){
      try {
        RunResult result = runner.runDotExport(dir, out);
        if(result.exitCode == 0){
          return result;
        }
      } catch (Exception e){
        logger.error("Failed executing JDeps with  runner: " + runner.getClass(), e);
      }
    }

    throw new RuntimeException("Couldn't create dot files");
  }
}
