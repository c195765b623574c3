package org.lorlerix.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The command line: "-name value" pairs. Named options:
 * <pre>
 *   -c FILE            config file (path or URL); default: wss-unified-agent.config in the working folder
 *   -d DIR[,DIR]       folders to scan (may repeat)
 *   -f FILE            file listing the files to scan
 *   -requestFiles F[,F] offline request files to send
 *   -apiKey, -userKey, -product, -project, -projectToken, -appPath, -logLevel
 *   -noConfig true     no config file; -envConfig true: settings from the environment only
 *   -euaOffline VUL|UPL, -quickMode, -detect (flags take no value)
 * </pre>
 * Any other "-key value" sets the setting "key" (e.g. "-proxy.host h"). Options not given are left
 * out of the map, so the environment and the config file can set them.
 */
public class CommandLineArgs {

    private static final List<String> FLAGS = Arrays.asList("quickMode", "detect");
    private static final Map<String, String> KEYS = new HashMap<>();

    static {
        KEYS.put("f", "cmd.file.list.path");
        KEYS.put("product", "productName");
        KEYS.put("project", "projectName");
        KEYS.put("logLevel", "log.level");
    }

    String configFilePath = "DEFAULT";
    String envConfig;
    String noConfig;
    String euaOffline;
    boolean quickMode;
    boolean detectMode;

    private final List<String> dependencyDirs = new ArrayList<>();
    private final List<String> requestFiles = new ArrayList<>();
    private final Map<String, Object> otherValues = new HashMap<>();

    public void parseCommandLine(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("-") || args[i].length() < 2) {
                throw new IllegalArgumentException("Unexpected argument '" + args[i] + "'; options are given as -name value");
            }
            String name = args[i].substring(1);
            String value = null;
            if (!FLAGS.contains(name)) {
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException("Option -" + name + " needs a value");
                }
                value = args[++i];
            }
            set(name, value);
        }
    }

    private void set(String name, String value) {
        switch (name) {
            case "c":
                configFilePath = value;
                break;
            case "d":
                addAll(dependencyDirs, value);
                break;
            case "requestFiles":
                addAll(requestFiles, value);
                break;
            case "envConfig":
                envConfig = value;
                break;
            case "noConfig":
                noConfig = value;
                break;
            case "euaOffline":
                euaOffline = value;
                break;
            case "quickMode":
                quickMode = true;
                break;
            case "detect":
                detectMode = true;
                break;
            default:
                otherValues.put(KEYS.getOrDefault(name, name), value);
        }
    }

    private static void addAll(List<String> list, String commaSeparated) {
        for (String item : commaSeparated.split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
    }

    /**
     * The given options as settings; "cmd.d.scan.target" and "cmd.offline.request.files" are lists.
     */
    public Map<String, Object> getValuesAsMap() {
        Map<String, Object> values = new HashMap<>(otherValues);
        if (!dependencyDirs.isEmpty()) {
            values.put("cmd.d.scan.target", new ArrayList<>(dependencyDirs));
        }
        if (!requestFiles.isEmpty()) {
            values.put("cmd.offline.request.files", new ArrayList<>(requestFiles));
        }
        if (!"DEFAULT".equals(configFilePath)) {
            values.put("configFilePath", configFilePath);
        }
        putIfSet(values, "cmd.no.config", noConfig);
        putIfSet(values, "euaOffline", euaOffline);
        if (quickMode) {
            values.put("quickMode", "true");
        }
        return values;
    }

    private static void putIfSet(Map<String, Object> values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }
}
