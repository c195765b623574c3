package unnamed;

import java.util.Map;

/**
 * Describes a system check.
 *
 */
public interface Check
{
    /**
     * Validates the check, returning {@code true} if the validation passed and {@code false} otherwise.
     *
     * @return {@code true} if the check passes, {@code false} otherwise.
     */
    boolean validate();

    /**
     * Inject configurations to the check if needed.
     *
     * @param configurations map of check configurations.
     */
    void configure(Map<String, Object> configurations);
    /**
     * Retrieves a message specific to the check.
     *
     * @return an error message if {@link #validate()} returns {@code false}.
     */
    String getMessage();
}
