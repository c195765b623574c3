/*
 * Runs jdeps -version and decides from its output whether the analysis may use that jdeps.
 * validate parses major, minor and patch from the same output text. Any major other than 11
 * passes. For major 11, or an unreadable version (-1), minor must be 0 and patch at least 2, so
 * 11.0.2 passes while 11.0.1 and 11.1.0 fail. Each output line is tried against a Java 8 style
 * pattern and then a modern one, and VersionPart supplies the capture group for each part.
 */
package unnamed;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import lorlerix.analysis.utils.ViaLogger;

/**
 * Runs the jdeps binary at jdepsPath with -version and rejects only JDeps 11.0.0 and 11.0.1.
 */
public final class JdepsVersionCheck implements Check
{
    private static final ViaLogger logger = ViaLogger.getInstance();

    private final String jdepsPath;
    private String errorMessage;
    private Map<String, String> envVars;

    public JdepsVersionCheck(String jdepsPath)
    {
        this.jdepsPath = jdepsPath;
        envVars = new HashMap<>();
    }

    @Override
    public boolean validate()
    {
        String jdepsVersion = readJdepsVersion();
        int major = parseVersion(jdepsVersion, VersionPart.MAJOR);
        // -1 means no line parsed. It falls through to the major-11 checks, where the minor is
        // also -1, so the check fails.
        if ((major != 11) && (major != -1))
        {
            return true;
        }
        else
        {
            boolean isInvalid = false;

            int minor = parseVersion(jdepsVersion, VersionPart.MINOR);
            if (minor != 0)
            {
                // This rejection sets no message, so getMessage then returns an empty string.
                return false;
            }

            int patch = parseVersion(jdepsVersion, VersionPart.PATCH);
            // Example: 11.0.1 gives patch 1 and fails, and a bare 11 counts as 11.0.0 and fails
            // too.
            if (patch < 2 && patch != -1)
            {
                isInvalid = true;

                errorMessage = "Cannot run analysis with JDeps version 11 below 11.0.2. Version: " + jdepsVersion;
            }

            return isInvalid == false;
        }
    }

    @Override
    public void configure(Map<String, Object> configurations)
    {
    }

    @Override
    public String getMessage()
    {
        return Strings.nullToEmpty(errorMessage);
    }

    private int getMajorVersion()
    {
        String jdepsVersion = readJdepsVersion();
        return parseVersion(jdepsVersion, VersionPart.MAJOR);
    }

    private static int parseVersion(String jdepsVersion, VersionPart versionPart)
    {
        for (String str : splitLines(jdepsVersion))
        {
            Integer version;
            // Example: 1.8.0_292 matches the first pattern as major 8, minor 0, patch 292. 11.0.1
            // fails the first pattern because its second character is not a dot, and matches the
            // second as 11, 0, 1.
            if ((version = matchVersion(str, "^1\\.(\\d+)(\\.(\\d+)(_(\\d+).*)?)?$", versionPart)) != null)
            {
                return version;
            }

            if ((version = matchVersion(str, "^(\\d+)(\\.(\\d+)(\\.(\\d+).*)?)?$", versionPart)) != null)
            {
                return version;
            }
        }

        // The first matching line wins; if no line matches, the result is -1.
        logger.error("Unable to parse jdeps " + versionPart.toString().toLowerCase() + "version: " + jdepsVersion);
        return -1;
    }

    private static List<String> splitLines(String text)
    {
        List<String> list = new LinkedList<>();
        try
        {
            list = IOUtils.readLines(new StringReader(text));
        }
        catch (IOException e)
        {
            logger.error("Unable to read lines: " + text);
        }
        // After a read failure the list stays empty, so parseVersion reports -1.
        return list;
    }

    private static Integer matchVersion(String str, String pattern, VersionPart versionPart)
    {
        Matcher m;
        if ((m = Pattern.compile(pattern).matcher(str)).matches())
        {
            // An optional group that did not take part is a missing minor or patch, which counts
            // as 0 ("11" is 11.0.0).
            return m.group(versionPart.groupIndex) == null ? 0 : Integer.parseInt(m.group(versionPart.groupIndex));
        }

        return null;
    }

    private String readJdepsVersion()
    {
        // invoke jdeps with '-version' argument to extract version
        MergedOutputProcessRunner runner = new MergedOutputProcessRunner(".", jdepsPath, "-version");
        // The extra environment variables are added for this run only and removed by key
        // afterwards.
        runner.addEnvironment(envVars);
        runner.run();
        // Trimming strips surrounding whitespace, such as a trailing newline, before the lines are
        // matched.
        String jdepsVersion = runner.output.trim();
        runner.removeEnvironment(envVars.keySet());
        logger.safeLogInfo("jdeps version: ", jdepsVersion);

        return jdepsVersion;
    }

    public boolean isJava9OrNewer()
    {
        // Runs jdeps again rather than reusing validate's output. The result is true only for
        // major 10 and above, so 9 or a parse failure gives false.
        int version = getMajorVersion();
        return (version > 9);
    }
}
