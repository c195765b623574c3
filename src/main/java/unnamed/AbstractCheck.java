package unnamed;

import java.io.File;
import java.util.Map;

/**
 * A check of the application path given to the analysis; configure takes it from the
 * configurations under "appPath".
 */
public abstract class AbstractCheck implements Check {
    protected String appPath;

    @Override
    public void configure(Map<String, Object> configurations) {
        Object value = configurations.get("appPath");
        appPath = value == null ? null : String.valueOf(value);
    }

    protected File getAppPathFile() {
        return new File(appPath == null ? "" : appPath);
    }
}
