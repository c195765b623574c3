package unnamed;

/**
 * Thrown for nonzero process exits; output holds the captured stderr.
 */
public final class CommandFailedException extends RuntimeException {
	private final String command;
	public final int exitCode;
	public final String output;

	public CommandFailedException(String command, int exitCode, String output) {
		this.command = command;
		this.exitCode = exitCode;
		this.output = output;
	}

	@Override
	public final String getMessage() {
		// The message leaves out the stderr text, which is kept in the output field.
		return String.format("Command %s exited with code %d", command, this.exitCode);
	}
}
