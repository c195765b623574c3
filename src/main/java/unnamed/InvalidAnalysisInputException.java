/*
 * Unchecked exception whose message puts "Invalid analysis inputs: " before the given detail.
 */
package unnamed;

public final class InvalidAnalysisInputException extends RuntimeException
{
  public InvalidAnalysisInputException(final String message)
  {
    super("Invalid analysis inputs: " + message);
  }
}
