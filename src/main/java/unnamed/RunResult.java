/*
 * Holds a run's exit code, output text and command list; FallbackDotRunner treats exit code zero
 * as success.
 */
package unnamed;

import java.util.List;

public final class RunResult {

  public final int exitCode;
  public final String output;
  public final List<String> command;

  public RunResult(int exitCode, String output, List<String> command) {
    this.exitCode = exitCode;
    this.output = output;
    this.command = command;
  }
}
