/*
 * Checks that JDK modules can be found before a Java archive is analysed. validate looks for
 * modules only when appPath ends in .jar, .war or .ear, in any letter case; any other appPath, or
 * a null one, passes. hasJdkModules builds a path list from the boot class path on Java 8, and
 * from the jmods directory under JAVA_HOME otherwise. Every failure records the message that
 * getMessage returns.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class JavaHomeCheck extends AbstractCheck
{
    private final Environment environment;
    private String errorMessage;

    public JavaHomeCheck(Environment environment)
    {
        this.environment = environment;
    }

    private boolean hasJdkModules()
    {
        String cp;
        // Java 8 reports its specification version as 1.8; later releases report 9, 11 and so on.
        if (environment.getProperty("java.specification.version").equals("1.8"))
        {
            cp = environment.getProperty("sun.boot.class.path");
        }
        else
        {
            // An unset JAVA_HOME makes Paths.get throw NullPointerException.
            try (Stream<Path> jmods = Files.list(Paths.get(environment.getEnv("JAVA_HOME"), "jmods")))
            {
                // Example: JAVA_HOME=/jdk gives /jdk/jmods/java.base.jmod and its sibling files,
                // joined by the path separator. A missing jmods directory throws and fails the
                // check.
                cp = jmods
                        .map(Path::toString)
                        .collect(Collectors.joining(File.pathSeparator));
            }
            catch (IOException | NullPointerException e)
            {
                setJavaHomeError();
                return false;
            }
        }

        if (cp == null)
        {
            this.setJavaHomeError();
            return false;
        }
        else
        {
            String[] array = cp.split(File.pathSeparator);

            List<String> jars = new ArrayList<>();
            for (String path : array)
            {
                // At least one listed .jar or .jmod must exist on disk; entries of any other kind
                // are ignored.
                if ((path.endsWith(".jar") || path.endsWith(".jmod")) && new File(path).exists())
                {
                    jars.add(path);
                }
            }

            if (jars.isEmpty())
            {
                this.setJavaHomeError();
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    private void setJavaHomeError()
    {
        String message = "JAVA_HOME is not properly configured. Please set JAVA_HOME environment variable.";
        this.errorMessage = String.format("%s", message);
    }

    @Override
    public boolean validate()
    {

        boolean isArchive = false;
        if (appPath != null)
        {
            String lowerPath = appPath.toLowerCase();

            isArchive = lowerPath.endsWith(".jar") || lowerPath.endsWith(".war") || lowerPath.endsWith(".ear");
        }

        return !isArchive || this.hasJdkModules();
    }

    @Override
    public String getMessage()
    {
        return this.errorMessage;
    }
}
