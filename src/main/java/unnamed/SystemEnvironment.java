/*
 * Reads environment variables and JVM system properties of the running process; a name that is not
 * set gives null.
 */
package unnamed;

public final class SystemEnvironment implements Environment
{
    public SystemEnvironment()
    {
    }

    @Override
    public String getEnv(String name)
    {
        return System.getenv(name);
    }

    @Override
    public String getProperty(String name)
    {
        return System.getProperty(name);
    }
}
