package org.lorlerix.config;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.eua.EuaOfflineMode;

/**
 * Checks the merged settings and returns the problems as messages.
 */
public class ConfigurationValidation {

    private static final List<String> FAIL_ERROR_LEVELS = Arrays.asList(FailErrorLevelHandler.ALL,
            FailErrorLevelHandler.ERROR, FailErrorLevelHandler.PRE_STEP);

    /**
     * Without a config file the settings come from the command line and environment: the
     * organization key is needed unless an offline EUA mode runs.
     */
    public List<String> validateNoConfig(Map<String, Object> props) {
        List<String> errors = new ArrayList<>();
        Object euaOffline = props.get("euaOffline");
        boolean euaOfflineMode = euaOffline != null && (EuaOfflineMode.VUL.toString().equals(euaOffline.toString())
                || EuaOfflineMode.UPL.toString().equals(euaOffline.toString()));
        if (!euaOfflineMode && isBlank(props, "apiKey")) {
            errors.add("Could not retrieve apiKey property");
        }
        return errors;
    }

    /**
     * The organization key and the project (name or token) are needed, unless the run only sends
     * request files given on the command line.
     */
    public List<String> getConfigurationErrors(Map<String, Object> props, boolean useCommandLineRequestFiles) {
        List<String> errors = new ArrayList<>();
        if (!useCommandLineRequestFiles) {
            if (isBlank(props, "apiKey")) {
                errors.add("Could not retrieve apiKey property");
            }
            if (isBlank(props, "projectName") && isBlank(props, "projectToken")) {
                errors.add("Missing project identification: set projectName or projectToken");
            }
        }
        return errors;
    }

    /**
     * @return null when the URL is blank (no service) or a valid http(s) URL, else the message
     */
    public static String validateServiceURL(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        try {
            String protocol = new URL(url).getProtocol();
            if ("http".equals(protocol) || "https".equals(protocol)) {
                return null;
            }
        } catch (MalformedURLException e) {
            // reported below
        }
        return "Invalid wss.url '" + url + "': an http or https URL is expected";
    }

    public Collection<String> validateFailErrorLevel(Map<String, Object> props) {
        List<String> errors = new ArrayList<>();
        Object level = props.get("failErrorLevel");
        if (level != null && StringUtils.isNotBlank(level.toString())
                && FAIL_ERROR_LEVELS.stream().noneMatch(l -> l.equalsIgnoreCase(level.toString().trim()))) {
            errors.add("Invalid failErrorLevel '" + level + "', allowed values: " + StringUtils.join(FAIL_ERROR_LEVELS, ", "));
        }
        return errors;
    }

    /**
     * Taking the project name from the dependency file needs exactly one package manager enabled.
     */
    public Collection<String> validateProjectNameFromFile(Map<String, Object> props, Collection<String> enableResolutionFlags) {
        List<String> errors = new ArrayList<>();
        if (Boolean.TRUE.equals(props.get("projectNameFromDependencyFile"))) {
            long enabled = enableResolutionFlags.stream().filter(flag -> Boolean.TRUE.equals(props.get(flag))).count();
            if (enabled != 1) {
                errors.add("projectNameFromDependencyFile=true needs exactly one package manager enabled, found " + enabled);
            }
        }
        return errors;
    }

    /**
     * @return true when the multi-module setup file (analyzeMultiModule) is to be written; that
     * step scans the folders of a single -d, so another command line is reported
     */
    public boolean euaValidations(Map<String, Object> props, String[] args, List<String> errors) {
        if (isBlank(props, "analyzeMultiModule")) {
            return false;
        }
        if (args == null || !Arrays.asList(args).contains("-d")) {
            errors.add("analyzeMultiModule needs the folder to analyze given with -d");
        }
        return true;
    }

    private static boolean isBlank(Map<String, Object> props, String key) {
        Object value = props.get(key);
        return value == null || StringUtils.isBlank(value.toString());
    }
}
