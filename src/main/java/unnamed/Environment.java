package unnamed;

/**
 * Where the analysis reads environment variables and system properties.
 */
public interface Environment {

    String getEnv(String name);

    String getProperty(String name);
}
