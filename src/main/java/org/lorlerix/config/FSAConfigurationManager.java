/*
 * Builds one merged, typed configuration for a scan from three sources: command-line arguments,
 * environment variables with a WssProp_ or WS_ prefix, and a key=value config file read from disk
 * or a URL. The command line wins over the environment, and both win over the file. Every
 * constructor funnels into init, which runs a fixed pipeline: load, merge into a case-insensitive
 * map, convert text to the declared types, derive computed entries, fill defaults, push values
 * into process-wide statics, validate, then wrap the map in typed configuration objects.
 * Validation problems are collected in a list rather than thrown, so callers check getErrors or
 * call exitOnConfigurationErrors.
 */
package org.lorlerix.config;

import ch.qos.logback.classic.Level;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapLikeType;
import com.lorlerix.jsdk.api.WsApi;
import com.lorlerix.jsdk.api.utils.WsProxy;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.lorlerix.config.scan.config.AgentConfiguration;
import org.lorlerix.config.scan.config.EndPointConfiguration;
import org.lorlerix.config.scan.config.OfflineConfiguration;
import org.lorlerix.config.scan.config.RemoteDockerConfiguration;
import org.lorlerix.config.scan.config.RequestConfiguration;
import org.lorlerix.config.scan.config.ResolverConfiguration;
import org.lorlerix.config.scan.config.ScmConfiguration;
import org.lorlerix.config.scan.config.SenderConfiguration;
import org.lorlerix.config.scan.config.ServerlessConfiguration;
import org.lorlerix.config.utils.ConfigPropertyDefinitions;
import org.lorlerix.config.utils.FSAConfigProperties;
import org.lorlerix.config.utils.PropertyDefinition;
import org.lorlerix.statistics.CompletionStatus;
import org.lorlerix.statistics.Statistics;
import org.lorlerix.statistics.StatisticsTypes.GeneralStatistics;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.SystemExit;
import org.lorlerix.utils.SystemExitLogLevel;
import org.lorlerix.utils.WssStringUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.eua.EuaOfflineMode;
import org.lorlerix.utils.files.ScanPath;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.net.ProxyAuthenticator;
import org.lorlerix.utils.net.WssProxy;

public class FSAConfigurationManager {

    private static final Logger logger = LoggerFactory.getLogger(FSAConfigurationManager.class);

    /* --- Static members --- */

    //EUAC Multi Module is run with this parameter
    private static final String EUA_CX_PARAMETER = "euaCx";
    /**
     * Classpath resource read by initializeIncludes when the user supplies no include patterns;
     * its content is split on semicolons.
     */
    private static final String DEFAULT_INCLUDES_FILE = "default_includes.txt";

    /**
     * Appended after any user patterns in getAnalyzeMultiModuleExclusions, so these globs apply
     * even when the user lists no multi-module exclusions.
     */
    public static final String[] EXCLUSIONS_DEFAULT = new String[]{"**/*-source.*", "**/*-sources.*", "**/*.source.*", "**/*.sources.*",
            "**/*test.*", "**/*tests.*", "**/*javadoc.*", "**/*java-doc.**"};

    /**
     * Raw arguments kept after init because the EUA steps count "-d" tokens and pass them to
     * euaValidations; null when no string arguments were given.
     */
    private String[] args;

    /* --- Private members --- */
    private CommandLineArgs cmdArgs = null;
    // External configuration
    private Map<String, Object> cmdPropsMap = null;
    /**
     * Keys are environment names with the prefix stripped and underscores turned into dots; empty
     * when a properties map was passed to a constructor.
     */
    private Map<String, Object> envPropsMap = null;
    /**
     * Parsed config file, or the caller's map when one is passed in; populateValues reads
     * apiKeyFile and userKeyFile only from here, not from the merged map.
     */
    private Map<String, Object> filePropsMap = null;

    // Merged configuration
    private Map<String, Object> propsMap = null;

    /**
     * Every stage appends messages here instead of throwing, so a single run can report all
     * problems at once.
     */
    private List<String> errors;
    /**
     * Names of properties whose value came from a definition default or a forced derived flag
     * rather than from the user.
     */
    private Set<String> defaultKeys;

    /**
     * Stays null until generateStatisticsStep is called.
     */
    private Statistics statistics;
    /**
     * True when offline request files were given on the command line itself, or an EUA offline
     * mode of VUL or UPL is active; it is passed into the full configuration validation.
     */
    private boolean useCommandLineRequestFiles = false;

    /**
     * Result of euaValidations, exposed through isSetUpMultiModuleFile.
     */
    private boolean setUpMultiModuleFile = false;

    /**
     * Built by initConfigWrappers from the final map, after every earlier step has run.
     */
    private AgentConfiguration agent;
    private EndPointConfiguration endpoint;
    private OfflineConfiguration offline;
    private RemoteDockerConfiguration remoteDockerConfiguration;
    private RequestConfiguration request;
    /**
     * Not set during init; only the setter fills it.
     */
    private RequestConfiguration offlineRequestFilesRequest;
    private ResolverConfiguration resolver;
    private ScmConfiguration scm;
    private SenderConfiguration sender;
    /**
     * Stays null unless serverless.scanFunctions is true.
     */
    private ServerlessConfiguration serverlessConfiguration;

    /**
     * Supplies the typed property lists and flag groups that drive conversion, defaulting and the
     * derived flags.
     */
    private ConfigPropertyDefinitions definitions;

    /**
     * True only when a config file stream was actually found and parsed.
     */
    private boolean usingConfigFile;

    /**
     * Milliseconds spent in init, later recorded by generateStatisticsStep.
     */
    private long elapsedTime;

    /* --- Constructors --- */

    public FSAConfigurationManager() {
        // A fresh CommandLineArgs is created with nothing parsed into it, so the command-line
        // source contributes no values.
        init(null, null);
    }

    /**
     * Stored before init so loadAndParseBaseConfigurations takes this object's values as the
     * command-line source instead of creating a new one.
     */
    public FSAConfigurationManager(CommandLineArgs args) {
        this.cmdArgs = args;
        init(null, null);
    }

    /**
     * The strings are parsed into a new CommandLineArgs and are also kept for the EUA -d checks.
     */
    public FSAConfigurationManager(String[] args) {
        init(args, null);
    }

    /**
     * A supplied map bypasses all loading: it becomes the file-level source, the command-line and
     * environment sources are empty, and cmdArgs stays null, which the later null checks on
     * cmdArgs allow for.
     */
    public FSAConfigurationManager(Map<String, Object> properties) {
        init(null, properties);
    }

    public FSAConfigurationManager(FSAConfigProperties config) {
        Map<String, Object> convertedMap = new HashMap<>();
        // Keys must be Strings; any other key type fails the cast.
        config.forEach((k, v) -> convertedMap.put((String) k, v));
        init(null, convertedMap);
    }

    public FSAConfigurationManager(FSAConfigProperties config, String[] args) {
        Map<String, Object> convertedMap = new HashMap<>();
        config.forEach((k, v) -> convertedMap.put((String) k, v));
        // With a map present, init skips command-line parsing, so these arguments are not merged
        // into the map and serve only the EUA checks.
        init(args, convertedMap);
    }

    public FSAConfigurationManager(String[] args, Map<String, Object> properties) {
        // As above, the map is the only value source and the arguments serve only the EUA checks.
        init(args, properties);
    }

    /* --- Private Methods --- */


    private void init(String[] args, Map<String, Object> properties) {
        // The timing covers the whole pipeline below and ends up in elapsedTime.
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Case-insensitive ordering lets keys that differ only in case, such as "PROXY.HOST" from
        // an environment variable and "proxy.host" from the file, land in the same entry.
        propsMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        definitions = new ConfigPropertyDefinitions();
        errors = new ArrayList<>();
        defaultKeys = new HashSet<>();
        this.args = args;

        if (properties == null) {
            loadAndParseBaseConfigurations(args);
        } else {
            this.cmdPropsMap = new HashMap<>();
            this.envPropsMap = new HashMap<>();

            this.filePropsMap = properties;

        }

        // Order matters. Conversion needs the merged values, and populateValues casts the booleans
        // and arrays that conversion produced. Defaults must be in place before the static and
        // validation steps unbox commandTimeout and the docker and no-config flags without null
        // checks. The wrappers read the finished map.
        mergeCmdEnvironmentAndFileProperties();
        convertPropertiesValuesType();
        populateValues();
        populateDefaultValues();
        populateStaticValues();

        runPropertiesValidations();

        initConfigWrappers();

        stopWatch.stop();
        elapsedTime = stopWatch.getTime();
    }


    private void loadAndParseBaseConfigurations(String[] args) {
        // Only a constructor-supplied CommandLineArgs makes cmdArgs non-null here.
        if (cmdArgs == null) {
            cmdArgs = new CommandLineArgs();
        } else {
            // An already parsed object given to the constructor is the command line.
            cmdPropsMap = cmdArgs.getValuesAsMap();
        }

        // Parse command line args, if exist
        if (args != null) {
            cmdArgs.parseCommandLine(args);
            cmdPropsMap = cmdArgs.getValuesAsMap();
        }


        // Parse environment variable properties, if exist
        envPropsMap = loadAndParseEnvironmentVariables();

        // With envConfig, quick mode or an EUA offline mode, no config file is loaded
        if (Boolean.parseBoolean(cmdArgs.envConfig) || cmdArgs.quickMode
                || EuaOfflineMode.VUL.toString().equals(cmdArgs.euaOffline)
                || EuaOfflineMode.UPL.toString().equals(cmdArgs.euaOffline)) {
            // Stored as text because noConfig is a string field read with Boolean.parseBoolean;
            // setting it makes the check below skip the config file, and detectMode skips it too
            // without setting noConfig.
            cmdArgs.noConfig = "true";
        }

        // Parse property file, if found
        if (!Boolean.parseBoolean(cmdArgs.noConfig) && !cmdArgs.detectMode) {
            // Get config file and if exist, parse its properties
            InputStream configFileStream = getConfigFileDataStream();
            // A missing default file leaves filePropsMap null and usingConfigFile false; a missing
            // explicit path has already queued an error inside getConfigFileDataStream.
            if (configFileStream != null) {
                filePropsMap = loadAndParseConfFile(configFileStream);
                usingConfigFile = true;
            }
        }

        // Sanity checks
        if (cmdPropsMap != null) {
            // Rebuilt from cmdArgs after noConfig and configFilePath may have been written on it
            // above; this happens only when a command-line map already existed.
            cmdPropsMap = cmdArgs.getValuesAsMap();
        }
        // After these checks all three source maps are non-null, which lets populateValues call
        // get on filePropsMap and cmdPropsMap directly.
        if (cmdPropsMap == null) {
            cmdPropsMap = new HashMap<>();
        }
        if (filePropsMap == null) {
            filePropsMap = new HashMap<>();
        }
        if (envPropsMap == null) {
            envPropsMap = new HashMap<>();
        }
    }

    private Map<String, Object> loadAndParseEnvironmentVariables() {
        // Example: WssProp_proxy_host=h becomes proxy.host=h, and WS_PROXY_HOST=h becomes
        // PROXY.HOST=h, which the case-insensitive merged map treats as proxy.host.
        Map<String, Object> wssEnvProps = new HashMap<>();

        System.getenv().forEach((key, value) -> {
            if (key != null) {
                int len = -1;

                // A WssProp_ key is taken regardless of case, while a WS_ key is taken only when
                // fully upper-case, so WS_proxy_host is ignored.
                if (key.startsWith("WssProp_")) {
                    len = "WssProp_".length();
                } else if (key.startsWith("WS_") && key.equals(key.toUpperCase())) {
                    len = "WS_".length();
                }

                if (len != -1) {
                    // Every underscore becomes a dot, so a property whose name contains an
                    // underscore cannot be set through the environment.
                    wssEnvProps.put(key.substring(len).replaceAll("_", "."), value);
                }
            }
        });
        return wssEnvProps;
    }

    /**
     * Returns an open stream or null. When one of the default names is found,
     * cmdArgs.configFilePath is rewritten to that file's absolute path.
     */
    private InputStream getConfigFileDataStream() {
        InputStream configFileStream;
        // Find the correct property file to load, with default value being a local property file
        if (!"DEFAULT".equals(cmdArgs.configFilePath)) {
            // Try local then remote
            configFileStream = readLocalFile(cmdArgs.configFilePath);

            if (configFileStream == null) {
                configFileStream = readRemoteFile(cmdArgs.configFilePath);
            }
            if (configFileStream == null) {
                // Only an explicit path that cannot be opened locally or remotely counts as an
                // error.
                errors.add("ConfigFileError: Failed to find file " + cmdArgs.configFilePath);
            }

        } else { //Using default path
            //first look for 'wss-unified-agent.config', and only if not found - look for the deprecated 'lorlerix-fs-agent.config'

            // Prefer new config file format
            configFileStream = readLocalFile("wss-unified-agent.config");
            if (configFileStream != null) {
                cmdArgs.configFilePath = Paths.get("wss-unified-agent.config").toAbsolutePath().toString();
            } else {
                configFileStream = readLocalFile("lorlerix-fs-agent.config");
                if (configFileStream == null) {
                    //Note: If not configuration file was passed, it is not an error and we need to check this CASE SEPERATLY!!
                    logger.warn("No configuration file passed nor any of the default files wss-unified-agent.config or lorlerix-fs-agent.config were found");
                } else {
                    cmdArgs.configFilePath = Paths.get("lorlerix-fs-agent.config").toAbsolutePath().toString();
                }
            }
        }
        return configFileStream;
    }

    /**
     * Returns null instead of throwing when the file cannot be opened; the caller owns the
     * returned stream and must close it.
     */
    private InputStream readLocalFile(String filePath) {
        InputStream stream = null;
        try {
            stream = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            logger.debug("Failed to find file: {}, error message: {}", filePath, e.getMessage());
        }
        return stream;
    }

    /**
     * Reads the whole resource into memory and returns it as a UTF-8 stream. A malformed URL or
     * I/O failure is logged at debug level and yields null, so a plain path that is neither a
     * readable file nor a URL simply produces null.
     */
    private InputStream readRemoteFile(String fileUrl) {
        List<String> proxyErrors = new ArrayList<>();
        ProxyAuthenticator proxyAuthenticator = null;
        StringBuffer writeUrlFileContent = null;

        // Proxy details are looked up at call time: during initial loading the merged map is still
        // empty, so they come from the command-line or file maps; during key-file reading they
        // come from the merged map.
        String[] parsedProxy = getProxyProperties();
        try {
            URL url = new URL(fileUrl);
            Proxy proxy = null;

            if (parsedProxy != null) {
                // A missing port or one of 0 or less means no proxy is used and an error is
                // queued; for example "8080" builds an HTTP proxy with the given user and
                // password.
                if (parsedProxy[1] != null && Integer.parseInt(parsedProxy[1]) > 0) {
                    proxyAuthenticator = new ProxyAuthenticator(parsedProxy[2], parsedProxy[3]);
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(parsedProxy[0], Integer.parseInt(parsedProxy[1])));
                } else {
                    proxyErrors.add("Port must be set or greater than 0");
                }
            }
            URLConnection urlConnection;
            if (proxy != null) {
                // The default Authenticator is JVM-wide and stays in effect after this call.
                Authenticator.setDefault(proxyAuthenticator);
                // An empty list of disabled schemes re-enables Basic authentication for HTTPS
                // tunnelling through a proxy, which the JDK disables by default.
                System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
                urlConnection = url.openConnection(proxy);
            } else {
                urlConnection = url.openConnection();
            }
            urlConnection.connect();

            BufferedReader readFileFromUrl = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            writeUrlFileContent = new StringBuffer();
            String inputSteamLine;
            while ((inputSteamLine = readFileFromUrl.readLine()) != null) {
                // Lines are rejoined with "\n" whatever their original line endings.
                writeUrlFileContent.append(inputSteamLine).append("\n");
            }
        } catch (MalformedURLException ex) {
            logger.debug("FSAConfigurationRework - readRemoteFile - ERROR", ex);
        } catch (IOException ex) {
            logger.debug("FSAConfigurationRework - readRemoteFile - ERROR", ex);
        }

        InputStream inputStream = null;
        if (writeUrlFileContent != null) {
            inputStream = IOUtils.toInputStream(writeUrlFileContent, StandardCharsets.UTF_8);
        }

        if (inputStream == null) {
            // Proxy errors are reported only when nothing was downloaded, so a bad proxy setting
            // adds no errors when the direct connection succeeded.
            errors.addAll(proxyErrors);
        }

        return inputStream;
    }

    /**
     * Returns [host, port, user, pass] from the first map with a non-null proxy.host, checked in
     * this order: merged, command-line, file. Environment values are not consulted. Returns null
     * when no map has a host, and each value must be a String for the casts.
     */
    private String[] getProxyProperties() {
        String[] proxy = null;
        Map<String, Object> mapToUse = null;
        if (propsMap != null && propsMap.get("proxy.host") != null) {
            mapToUse = propsMap;
        }

        if (mapToUse == null && cmdPropsMap != null && cmdPropsMap.get("proxy.host") != null) {
            mapToUse = cmdPropsMap;
        }

        if (mapToUse == null && filePropsMap != null && filePropsMap.get("proxy.host") != null) {
            mapToUse = filePropsMap;
        }

        if (mapToUse != null) {
            proxy = new String[4];
            proxy[0] = (String) mapToUse.get("proxy.host");
            proxy[1] = (String) mapToUse.get("proxy.port");
            proxy[2] = (String) mapToUse.get("proxy.user");
            proxy[3] = (String) mapToUse.get("proxy.pass");
        }

        return proxy;
    }

    /**
     * Reads a properties-style file. The key is the text before the first "=" and the value is the
     * rest, trimmed, so "a=b=c" gives key "a" and value "b=c". Lines without "=" are ignored.
     */
    private Map<String, Object> loadAndParseConfFile(InputStream configFileStream) {
        Map<String, Object> result = new HashMap<>();

        boolean multiline = false;
        String key = " ";
        String value = " ";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(configFileStream))) {

            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                // Blank lines and lines starting with # or ! are skipped, even in the middle of a
                // continued value.
                if (line.isEmpty() || line.charAt(0) == '#' || line.charAt(0) == '!') {
                    continue;
                }
                // A trailing backslash continues the value on the next line: "excludes=a \"
                // followed by "b" drops the backslash, appends the trimmed next line and stores "a
                // b".
                if (multiline) {
                    value = value.concat(line);
                    if (line.endsWith("\\")) {
                        value = value.substring(0, value.length() - 1);
                    } else {
                        multiline = false;
                        result.put(key, value.trim());
                    }
                } else if (line.contains("=")) {

                    key = line.split("=")[0].trim();
                    value = line.substring(line.indexOf("=") + 1);

                    if (line.endsWith("\\")) {
                        multiline = true;
                        value = value.substring(0, value.length() - 1);
                    } else {
                        result.put(key, value.trim());
                    }
                }
            }
        } catch (IOException e) {
            // A read failure is logged, and the entries parsed so far are still returned.
            logger.error("", e);
        }
        return result;
    }

    /**
     * Each source uses putIfAbsent, so the first source to set a key wins; proxy.host set both on
     * the command line and in the file keeps the command-line value.
     */
    private void mergeCmdEnvironmentAndFileProperties() {
        // Merge order:
        // 1. Load command line properties
        if (cmdPropsMap != null) {
            cmdPropsMap.forEach(propsMap::putIfAbsent);
        }

        // 2. Load environment variables
        if (envPropsMap != null) {
            envPropsMap.forEach(propsMap::putIfAbsent);
        }

        // 3. Add property file properties if not already set
        if (filePropsMap != null) {
            filePropsMap.forEach(propsMap::putIfAbsent);
        }
    }

    /**
     * Converts raw values to the types the definitions declare. Values already of the right type
     * pass through, and unparseable text is removed so populateDefaultValues later fills in the
     * default.
     */
    private void convertPropertiesValuesType() {

        //convert 'requirementsFileIncludes' from a list to an array, removing it if the list is empty
        Object reqsFileIncludesObj = propsMap.get("python.requirementsFileIncludes");
        if (reqsFileIncludesObj instanceof List) {
            List<String> reqsFileIncludes = (List<String>)propsMap.get("python.requirementsFileIncludes");
            if (reqsFileIncludes.isEmpty()) {
                propsMap.remove("python.requirementsFileIncludes");
            } else {
                propsMap.put("python.requirementsFileIncludes", reqsFileIncludes.toArray(new String[0]));
            }
        }

        for (PropertyDefinition<Integer> pd : definitions.getIntegerTypesList()) {
            Object value = propsMap.get(pd.getName());
            if (value != null) {
                if (value instanceof String) {
                    // A blank string is left in place, since populateDefaultValues treats blank
                    // text as missing; "30" becomes 30, while "30s" is removed and reported.
                    if (StringUtils.isNotBlank((String) value)) {
                        int actualValue;
                        try {
                            actualValue = Integer.parseInt((String) value);
                            propsMap.put(pd.getName(), actualValue);
                        } catch (NumberFormatException e) {
                            propsMap.remove(pd.getName());
                            errors.add("Failed to parse Property '" + pd.getName() + "' value '" + value + "' into Integer");
                        }
                    }
                } else if (!(value instanceof Integer)) {
                    propsMap.remove(pd.getName());
                    errors.add("Property " + pd.getName() + " type error! expected: Integer found:" + value.getClass().getName());
                }
            }
        }

        for (PropertyDefinition<Boolean> pd : definitions.getBooleanTypesList()) {
            Object value = propsMap.get(pd.getName());
            if (value != null) {
                if (value instanceof String) {
                    // Only "true" or "false" in any case are converted; other text such as "yes"
                    // is removed without an error, so the definition default takes over.
                    if ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value)) {
                        propsMap.put(pd.getName(), Boolean.parseBoolean((String) value));
                    } else {
                        propsMap.remove(pd.getName());
                    }
                } else if (!(value instanceof Boolean)) {
                    // A value that is neither text nor Boolean stays in the map; only an error is
                    // recorded.
                    errors.add("Property " + pd.getName() + " type error! expected: Boolean found:" + value.getClass().getName());
                }
            }
        }


        for (PropertyDefinition<String[]> pd : definitions.getArrayTypesList()) {
            Object value = propsMap.get(pd.getName());
            if (value != null) {
                if (value instanceof String) {
                   if ( StringUtils.isNotBlank((String) value ) ) {
                       // The delimiter goes to String.split, so it is a regular expression, and
                       // parts are not trimmed: with "," the value "a, b" becomes ["a", " b"].
                       propsMap.put(pd.getName(), ((String) value).split(pd.getSplitDelimiter()));
                   }
                } else if (!(value instanceof String[])) {
                    errors.add("Property " + pd.getName() + " type error! expected: String[] found:" + value.getClass().getName());
                }
            }
        }

        for (PropertyDefinition<List> pd : definitions.getListTypesList()) {
            Object value = propsMap.get(pd.getName());
            if (value != null) {
                if (value instanceof String) {
                    if ( StringUtils.isNotBlank((String) value ) ) {
                        // Arrays.asList returns a fixed-size list backed by the split array.
                        propsMap.put(pd.getName(), Arrays.asList(((String) value).split(pd.getSplitDelimiter())));
                    }
                } else if (!(value instanceof List)) {
                    errors.add("Property " + pd.getName() + " type error! expected: List found:" + value.getClass().getName());
                }
            }
        }

    }

    /**
     * Derives computed entries from the converted values: scan targets, security keys,
     * request-file mode, resolution and source-file flags. It then builds the include patterns,
     * headers, EUA directory map, proxy and API client.
     */
    private void populateValues() {
        List<String> offlineRequestFiles = (List<String>) propsMap.get("cmd.offline.request.files");
        String fileListPath = (String) propsMap.get("cmd.file.list.path");
        String scmUrl = (String) propsMap.get("scm.url");
        String scmRepoFile = (String) propsMap.get("scm.repositoriesFile");

        List<String> dependencyDirs = new ArrayList<>();
        // The "d" property is a comma-separated folder list; "src, lib" becomes ["src", "lib"].
        String scannedFolders = (String) propsMap.get("d");
        if (StringUtils.isNotBlank(scannedFolders)) {
            String[] libsList = scannedFolders.split(",");
            // The generator returns libsList itself, so the trimmed values are written back into
            // the original split array.
            String[] libsListTrimmed = Arrays.stream(libsList).map(String::trim).toArray(unused -> libsList);

            dependencyDirs = Arrays.asList(libsListTrimmed);
        }

        List<String> scanDirs = (List<String>) propsMap.get("cmd.d.scan.target");
        if (scanDirs == null) {
            scanDirs = new LinkedList<>();
        }
        // A non-empty cmd.d.scan.target list replaces the "d" folders entirely.
        if (!scanDirs.isEmpty()) {
            dependencyDirs = scanDirs;
        }

        Object serverlessScanObj = propsMap.get("serverless.scanFunctions");
        boolean serverlessScan = serverlessScanObj != null && (Boolean) serverlessScanObj;

        //If no paths were given and serverless.scanFunction=false assume scanning the current dir
        if (!serverlessScan && dependencyDirs.isEmpty() && StringUtils.isBlank(fileListPath)
                && (offlineRequestFiles == null || offlineRequestFiles.isEmpty())
                && StringUtils.isBlank(scmUrl) && StringUtils.isBlank(scmRepoFile)) {
            dependencyDirs.add(".");
        }
        // The final target list is always stored, replacing any earlier value under this key.
        propsMap.put("cmd.d.scan.target", dependencyDirs);

        // Copies configFilePath under a second key; the case-insensitive lookup finds it whatever
        // casing the source used.
        propsMap.put("lorlerixConfiguration", propsMap.get("configFilePath"));

        // The key is resolved in this order, and a blank result falls through to the next: first
        // line of the file named by apiKeyFile in the file source, then the merged apiKey, then
        // the apiKey environment variable. The result overwrites apiKey.
        String apiKeyFile = (String) filePropsMap.get("apiKeyFile");

        String securityKey = null;
        if (StringUtils.isNotBlank(apiKeyFile)) {
            securityKey = readSecurityKeyFromFile(apiKeyFile);
        }
        if (StringUtils.isBlank(securityKey)) {
            securityKey = (String) propsMap.get("apiKey");
        }
        if (StringUtils.isBlank(securityKey)) {
            securityKey = System.getenv("apiKey");
        }
        if (StringUtils.isNotBlank(securityKey)) {
            propsMap.put("apiKey", securityKey);
        }


        String userKeyFile = (String) filePropsMap.get("userKeyFile");

        // The same order applies to userKey: the file named by userKeyFile, then the merged
        // userKey, then the userKey environment variable.
        securityKey = null;
        if (StringUtils.isNotBlank(userKeyFile)) {
            securityKey = readSecurityKeyFromFile(userKeyFile);
        }
        if (StringUtils.isBlank(securityKey)) {
            securityKey = (String) propsMap.get("userKey");
        }
        if (StringUtils.isBlank(securityKey)) {
            securityKey = System.getenv("userKey");
        }
        if (StringUtils.isNotBlank(securityKey)) {
            propsMap.put("userKey", securityKey);
        }

        // Only files given on the command line count here, not ones from the environment or the
        // file; cmdArgs is null when a properties map was passed to a constructor, hence the
        // check.
        List<String> files = (List<String>) cmdPropsMap.get("cmd.offline.request.files");
        boolean useEUA = false;
        if (cmdArgs != null) {
            useEUA = cmdArgs.euaOffline != null && (cmdArgs.euaOffline.equals(EuaOfflineMode.VUL.toString()) || cmdArgs.euaOffline.equals(EuaOfflineMode.UPL.toString()));
        }
        // && binds tighter than ||, so this is true when command-line request files exist or an
        // EUA offline mode is set.
        useCommandLineRequestFiles = files != null && !files.isEmpty() || useEUA;

        // initialize resolution booleans
        Object resolveAll = propsMap.get("resolveAllDependencies");
        // When resolveAllDependencies is explicitly false, each enable-resolution flag the user
        // left unset becomes false and is recorded as a default; flags the user set keep their
        // values.
        if (resolveAll != null && !(Boolean) resolveAll) {
            for (String flagKey: definitions.getEnableResolutionFlags()) {
                if (propsMap.get(flagKey) == null) {
                    propsMap.put(flagKey, false);
                    defaultKeys.add(flagKey);
                }
            }
        }

        // init ignoreSourceFiles flag
        Object fileSystemScanFlag = propsMap.get("fileSystemScan");
        if (fileSystemScanFlag != null) {
            // fileSystemScan=false gives ignoreSourceFiles=true and true gives false, overriding
            // any explicit ignoreSourceFiles.
            boolean ignoreSourceFilesflag = !(Boolean) fileSystemScanFlag;
            propsMap.put("ignoreSourceFiles", ignoreSourceFilesflag);
        }

        // backward support: keep dependenciesOnly==true if user used it
        Object legacyFlag = propsMap.get("dependenciesOnly");
        // Runs after the fileSystemScan step, so dependenciesOnly=true wins over
        // fileSystemScan=true.
        if (legacyFlag != null && (Boolean) legacyFlag) {
            propsMap.put("ignoreSourceFiles", legacyFlag);
        }

        // disable source files
        Object ignoreSourceFile = propsMap.get("ignoreSourceFiles");
        if (ignoreSourceFile != null && (Boolean) ignoreSourceFile) {
            for (String flagKey: definitions.getIgnoreSourceFilesFlags()) {
                // Flags the user already set keep their values, yet every flag in the group is
                // added to defaultKeys either way.
                propsMap.putIfAbsent(flagKey, /* defaultValue= */ true);
                defaultKeys.add(flagKey);
            }
        }

        // initializeHeaders and initializeProxy must run before initializeWsApi, which reads
        // HEADERS_MAP and proxyConfig; initializeDependencyDirsForEUA needs the target list stored
        // above.
        initializeIncludes();
        initializeHeaders();
        initializeDependencyDirsForEUA();
        initializeProxy();
        initializeWsApi();
        initializeShowProgressBar();
    }

    private void initializeIncludes() {
        // First check there is no user override
        if(ArrayUtils.isNotEmpty((String[]) propsMap.get("includes"))) {
            return;
        }

        // Load the default includes file
        InputStream is = FSAConfigurationManager.class.getClassLoader().getResourceAsStream(DEFAULT_INCLUDES_FILE);
        if (is != null) {
            try {
                String includesStr = IOUtils.toString(is, Charset.defaultCharset());
                // This split format requires default_includes.txt to be in a single line
                String[] includes = includesStr.split(";");
                propsMap.put("includes", includes);
            } catch (Exception e) {
                // Do nothing and keep going without the includes
            }
        }
    }

    /**
     * parse headers from json string into a map
     */
    private void initializeHeaders() {
        // The entry is always written, as an empty immutable map when headers is blank or invalid,
        // so initializeWsApi never gets null.
        Map<String, String> headers = Collections.emptyMap();
        String json = (String) propsMap.get("headers");
        if (StringUtils.isNotBlank(json)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                MapLikeType typ = mapper.getTypeFactory().constructMapType(
                        Map.class, String.class, String.class);
                // Only a flat JSON object of string values fits the target type, e.g.
                // {"X-Team":"a"}; a nested object or array fails and is reported as an error.
                headers = mapper.readValue(json, typ);
            } catch (Exception e) {
                final String msg = String.format("%s should be a string-string json map, got '%s'. Error: %s",
                        "headers", json, e.getMessage());
                errors.add(msg);
            }
        }
        propsMap.put("HEADERS_MAP", headers);
    }


    /**
     *  Set showProgressBar to false if logi level >= WARN
     */
    private void initializeShowProgressBar() {
        // Level.toLevel matches names case-insensitively and maps an unknown name to DEBUG; "warn"
        // or "ERROR" turn the bar off, while "info" leaves it as is.
        Object logLevel = propsMap.get("log.level");
        if (logLevel != null) {
            Level level = Level.toLevel((String)logLevel);
            if (level.isGreaterOrEqual(Level.WARN)) {
                propsMap.put("showProgressBar", false);
            }
        }
    }


    // go over all property definitions and see if there are values missing and if so, use the default values
    private void populateDefaultValues() {

        //just check if empty
        for (PropertyDefinition<String> pd : definitions.getStringTypesList()) {
            // Missing values and blank strings get the definition default and are recorded in
            // defaultKeys; wrongly typed values left by the conversion step are not replaced.
            Object o = propsMap.get(pd.getName());
            if (o == null || (o instanceof String && StringUtils.isBlank((String) o))) {
                propsMap.put(pd.getName(), pd.getDefaultValue());
                defaultKeys.add(pd.getName());
            }
        }

        for (PropertyDefinition<Integer> pd : definitions.getIntegerTypesList()) {
            Object o = propsMap.get(pd.getName());
            if (o == null || (o instanceof String && StringUtils.isBlank((String) o))) {
                propsMap.put(pd.getName(), pd.getDefaultValue());
                defaultKeys.add(pd.getName());
            }
        }

        for (PropertyDefinition<Boolean> pd : definitions.getBooleanTypesList()) {
            Object o = propsMap.get(pd.getName());
            if (o == null || (o instanceof String && StringUtils.isBlank((String) o))) {
                propsMap.put(pd.getName(), pd.getDefaultValue());
                defaultKeys.add(pd.getName());
            }
        }

        for (PropertyDefinition<String[] > pd : definitions.getArrayTypesList()) {
            Object o = propsMap.get(pd.getName());
            if (o == null || (o instanceof String && StringUtils.isBlank((String) o))) {
                propsMap.put(pd.getName(), pd.getDefaultValue());
                defaultKeys.add(pd.getName());
            }
        }

        for (PropertyDefinition<List> pd : definitions.getListTypesList()) {
            Object o = propsMap.get(pd.getName());
            if (o == null || (o instanceof String && StringUtils.isBlank((String) o))) {
                propsMap.put(pd.getName(), pd.getDefaultValue());
                defaultKeys.add(pd.getName());
            }
        }

        // Unboxing needs a Boolean here after defaults. When true, exactly one derived flag is
        // set: r.packageManager "Packrat" sets r.resolveDependencies-packrat, and anything else
        // sets r.resolveDependencies-None.
        boolean rResolveDependencies = (boolean) propsMap.get("r.resolveDependencies");
        if (rResolveDependencies) {
            if ("packrat".equalsIgnoreCase((String)propsMap.get("r.packageManager"))) {
                propsMap.put("r.resolveDependencies-packrat", true);
            } else {
                propsMap.put("r.resolveDependencies-None", true);
            }
        }

        // Runs after the defaults so that npm.resolveGlobalPackages and excludes are filled before
        // they are unboxed and iterated.
        handleExcludes();
    }

    private void handleExcludes() {
        Boolean npmGlobalPackagesEnabled = (Boolean) propsMap.get("npm.resolveGlobalPackages");
        if (!npmGlobalPackagesEnabled) {
            return;
        }

        boolean found = false;
        String[] excludes = (String[]) propsMap.get("excludes");
        for (String s : excludes) {
            if ("**/node_modules".equals(s)) {
                found = true;
            }
        }
        if (!found) {
            return;
        }

        List<String> excludesList = Arrays.stream(excludes).collect(Collectors.toList());
        if (excludesList.contains("**/node_modules")) {
            logger.info("The parameter '{}' is enabled, removing '{}' from '{}'",
                    "npm.resolveGlobalPackages", "**/node_modules", "excludes");
            // List.remove(Object) drops only the first matching entry.
            excludesList.remove("**/node_modules");
            excludes = excludesList.toArray(new String[0]);
            propsMap.put("excludes", excludes);
        }
    }

    /**
     * Writes into process-wide statics and singletons, so a later manager in the same JVM
     * overwrites the log context, kept temp folders, fail level and command timeout for every user
     * of those classes.
     */
    private void populateStaticValues() {
        String logContext = (String) propsMap.get("logContext");
        if (StringUtils.isNotBlank(logContext)) {
            LoggerFactory.contextId = logContext;
        }

        List<String> keepTempFolders = (List<String>) propsMap.get("keepTempFolders");
        if (keepTempFolders != null && !keepTempFolders.isEmpty()) {
            TempFolders.getInstance().setFoldersToSaveFromDeletion(keepTempFolders);
        }

        String failErrorLevel = (String) propsMap.get("failErrorLevel");
        FailErrorLevelHandler handler = FailErrorLevelHandler.getInstance();
        // The fail level is passed on even when absent.
        handler.setFailErrorLevel(failErrorLevel);


        populateTimeout(propsMap);

    }

    private void populateTimeout(Map<String, Object> propsMap) {
        // The cast unboxes, so commandTimeout must hold an Integer, which the integer conversion
        // and defaults provide.
        int commandTimeout = (int) propsMap.get("commandTimeout");
        Command.setGlobalTimeout(commandTimeout);
    }

    /**
     * Returns only the first line of the key file, untrimmed. Returns null when the file is empty,
     * or when it is missing, in which case an error is recorded.
     */
    private String readSecurityKeyFromFile(String keyFile) {
        String key = null;
        InputStream fileStream = readLocalFile(keyFile);
        // Like the config file, a key file may be a local path or a URL.
        if (fileStream == null) {
            fileStream = readRemoteFile(keyFile);
        }

        if (fileStream == null) {
            errors.add("Failed to find file " + keyFile);
            return null;
        }


        InputStreamReader inputStreamReader = new InputStreamReader(fileStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        try {
            key = bufferedReader.readLine();
        } catch (IOException e) {
            errors.add("Error occurred when reading from file: " + keyFile + " " +
                    e.getMessage());
        } finally {
            // Each close is attempted separately so that one failure does not skip the others.
            try {
                bufferedReader.close();
            } catch (IOException e) {
                logger.debug("error closing bufferedReader at readSecurityKeyFromFile", e);
            }
            try {
                inputStreamReader.close();
            } catch (IOException e) {
                logger.debug("error closing inputStreamReader at readSecurityKeyFromFile", e);
            }
            try {
                fileStream.close();
            } catch (IOException e) {
                logger.debug("error closing fileStream at readSecurityKeyFromFile", e);
            }
        }

        return key;

    }

    /**
     * Appends validation errors to the shared list rather than failing; the boolean casts rely on
     * populateDefaultValues having filled these flags.
     */
    private void runPropertiesValidations() {
        boolean noConfigFlag = (boolean) propsMap.get("cmd.no.config");

        boolean scanDockerImages = (boolean) propsMap.get("docker.scanImages");
        boolean scanDockerContainers = (boolean) propsMap.get("docker.scanContainers");

        List<String> configurationErrors;
        ConfigurationValidation configValidation = new ConfigurationValidation();

        // With no config file, the no-config rule set runs instead of the full configuration
        // check.
        if (noConfigFlag) {
            configurationErrors = configValidation.validateNoConfig(propsMap);
        } else {
            configurationErrors = configValidation.getConfigurationErrors(propsMap, useCommandLineRequestFiles);
        }

        errors.addAll(configurationErrors);

        String url = (String) propsMap.get("wss.url");
        String errorMessage = ConfigurationValidation.validateServiceURL(url);
        if (errorMessage != null) {
            errors.add(errorMessage);
        }

        // Example: docker.scanImages and docker.scanContainers both true yields this one error.
        if (scanDockerImages && scanDockerContainers) {
            errors.add("Please use either 'docker.scanImages' or 'docker.scanContainers' (not both)");
        }
        errors.addAll(configValidation.validateFailErrorLevel(propsMap));

        errors.addAll(configValidation.validateProjectNameFromFile(propsMap, definitions.getEnableResolutionFlags()));


        // euaValidations receives the error list to append to, and its return value drives
        // isSetUpMultiModuleFile.
        setUpMultiModuleFile = configValidation.euaValidations(propsMap, args, errors);
    }

    /**
     * The wrappers read the final map. The sender is also stored in the map under its class name,
     * so consumers holding only the map can reach it.
     */
    private void initConfigWrappers() {

        agent = new AgentConfiguration(propsMap);
        endpoint = new EndPointConfiguration(propsMap);
        offline = new OfflineConfiguration(propsMap);
        resolver = new ResolverConfiguration(propsMap);
        scm = new ScmConfiguration(propsMap);
        sender = new SenderConfiguration(propsMap);
        request = new RequestConfiguration(propsMap);
        remoteDockerConfiguration = new RemoteDockerConfiguration(propsMap);

        // Serverless settings are built only when function scanning is on; otherwise
        // getServerlessConfiguration returns null.
        if ((boolean) propsMap.get("serverless.scanFunctions")) {
            serverlessConfiguration = new ServerlessConfiguration(propsMap);
        }

        //inject the sender object to propsMap
        propsMap.put(SenderConfiguration.class.getName(), sender);

    }

    /**
     * Stores under "APP_PATH_TO_DEP_DIRS" a map from app path to dependency folders, always with a
     * "defaultKey" entry unless -d is repeated.
     */
    private void initializeDependencyDirsForEUA() {
        Map<String, Set<String>> appPathsToDependencyDirs = new HashMap<>();
        List<String> dependencyDirs = (List<String>) propsMap.get("cmd.d.scan.target");
        // Only the literal token "-d" in the raw arguments counts.
        if (args != null && args.length > 0 && Arrays.asList(args).contains("-d")) {
            if (Arrays.stream(args).filter(s -> s.equals("-d")).count() > 1) {
                // Example: ["-d", "a", "-d", "b"] counts two, records this error and returns
                // before any map is stored.
                errors.add("Effective Usage Analysis will not run if the command line parameter -d is specified more than once");
               return;
            }

            // With a single -d, the command-line value is used rather than the merged target (the
            // merged one when args were not parsed into it). It is stored under "defaultKey", and
            // also under appPath when given; both keys share one set.
            List<String> dirPaths = (List<String>) cmdPropsMap.getOrDefault("cmd.d.scan.target", dependencyDirs);
            HashSet<String> dPaths = new HashSet<>(dirPaths);
            appPathsToDependencyDirs.put("defaultKey", dPaths);

            String appPath = (String) cmdPropsMap.get("appPath");
            if (appPath != null) {
                appPathsToDependencyDirs.put(appPath, dPaths);
            }

        } else {
            // Without -d in the raw arguments, the merged target list is used, which may be the
            // "." default.
            appPathsToDependencyDirs.put("defaultKey", new HashSet<>(dependencyDirs));
        }

        propsMap.put("APP_PATH_TO_DEP_DIRS", appPathsToDependencyDirs);
    }

    /**
     * Blank parts become null so WssProxy sees them as absent; a WssProxy is always stored, even
     * when every part is null.
     */
    private void initializeProxy() {
        String proxyHost = null;
        String proxyPort = null;
        String proxyUser = null;
        String proxyPass = null;

        if (propsMap.containsKey("proxy.host")) {
            String host = (String) propsMap.get("proxy.host");
            proxyHost = StringUtils.isNotBlank(host) ? host : null;
        }

        if (propsMap.containsKey("proxy.port")) {
            // toString accepts the port as text or as a number, unlike the String casts on the
            // other three values.
            String port = (propsMap.get("proxy.port")).toString();
            proxyPort = StringUtils.isNotBlank(port) ? port : null;
        }

        if (propsMap.containsKey("proxy.user")) {
            String user = (String) propsMap.get("proxy.user");
            proxyUser = StringUtils.isNotBlank(user) ? user : null;
        }

        if (propsMap.containsKey("proxy.pass")) {
            String pass = (String) propsMap.get("proxy.pass");
            proxyPass = StringUtils.isNotBlank(pass) ? pass : null;
        }

        WssProxy wssProxy = new WssProxy(proxyHost, proxyPort, proxyUser, proxyPass);
        propsMap.put("proxyConfig", wssProxy);
    }

    /**
     * Builds the API client from the merged URL, keys, proxy and headers, and stores it under
     * "wsApiObj".
     */
    private void initializeWsApi() {

        WssProxy wssProxy = (WssProxy) propsMap.get("proxyConfig");
        String wssUrl = (String) propsMap.get("wss.url");
        String userKey = (String) propsMap.get("userKey");
        String orgToken = (String) propsMap.get("apiKey");
        Map<String, String> headers = (Map<String, String>) propsMap.get("HEADERS_MAP");

        WsProxy wsProxy = null;
        // A client proxy is created only when WssProxy reports a Proxy object.
        if (wssProxy != null && wssProxy.getProxy() != null) {
            wsProxy = new WsProxy(wssProxy.getProxyHost(), wssProxy.getProxyPortInt(), wssProxy.getProxyUser(), wssProxy.getProxyPass());
        }

        WsApi wsApi = WsApi.Builder.create()
                .setBaseUrl(wssUrl)
                .setOrgToken(orgToken)
                .setUserKey(userKey)
                .setProxy(wsProxy)
                .setHeaders(headers)
                .build();

        propsMap.put("wsApiObj", wsApi);
    }

    // --- Public Methods --- //

    public void exitOnConfigurationErrors() {
        // Each collected error is logged before the process exits with an error status; with no
        // errors this does nothing.
        if (CollectionUtils.isNotEmpty(errors)) {
            errors.forEach(logger::error);
            SystemExit.exit(StatusCode.ERROR, "", SystemExitLogLevel.ERROR, true);
        }
    }

    public void generateStatisticsStep() {
        // Records the time measured in init; getStatistics returns null until this runs.
        this.statistics = new GeneralStatistics("Fetch Configuration");
        statistics.setPrintToLog(false);
        statistics.endStatisticLog(CompletionStatus.COMPLETED, this.elapsedTime);
    }

    // --- Getters and Setters --- //

    public Map<String, Object> getPropertiesMap() {
        // The live merged map, including built objects such as the sender, proxy and API client.
        return propsMap;
    }

    public Map<String, Object> getCmdProps() {
        return cmdPropsMap;
    }

    /**
     * A missing or blank value comes back as "", never null; the stored value must be a String or
     * the cast fails.
     */
    public String getPropertyAsString(String propertyName) {
        String value = (String)propsMap.get(propertyName);
        if (StringUtils.isNotBlank(value)) {
            return value;
        } else {
            return "";
        }
    }

    public boolean getPropertyAsBoolean(String propertyName) {
        // The key must hold a Boolean; an absent key fails when null is unboxed.
        return (boolean) propsMap.get(propertyName);
    }

    public int getPropertyAsInteger(String propertyName) {
        // The key must hold an Integer; an absent key fails when null is unboxed.
        return (int) propsMap.get(propertyName);
    }

    public AgentConfiguration getAgent() {
        return agent;
    }

    public EndPointConfiguration getEndpoint() {
        return endpoint;
    }

    public OfflineConfiguration getOffline() {
        return offline;
    }

    public RemoteDockerConfiguration getRemoteDocker() {
        return remoteDockerConfiguration;
    }

    public RequestConfiguration getRequest() {
        return request;
    }

    public ResolverConfiguration getResolver() {
        return resolver;
    }

    public ScmConfiguration getScm() {
        return scm;
    }

    public SenderConfiguration getSender() {
        return sender;
    }

    public ServerlessConfiguration getServerlessConfiguration() {
        return serverlessConfiguration;
    }

    public RequestConfiguration getOfflineRequestsFilesRequest() {
        return offlineRequestFilesRequest;
    }

    public void setOfflineRequestsFilesRequest(RequestConfiguration offlineRequestFilesRequest) {
        this.offlineRequestFilesRequest = offlineRequestFilesRequest;
    }

    public boolean getUseCommandLineRequestFiles() {
        return useCommandLineRequestFiles;
    }

    public List<String> getErrors() {
        // Returns the live list, so callers see later additions and may add their own.
        return errors;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public Set<String> getDefaultKeys() { return  defaultKeys; }

    public void setOfflineRequestFiles(List<String> offlineRequestFiles) {
        // Adds to the list already stored, so this key must hold an existing list that accepts
        // additions.
        List<String> files = (List<String>)propsMap.get("cmd.offline.request.files");
        files.addAll(offlineRequestFiles);
    }

    public List<String> getOfflineRequestFiles() {
        return (List<String>)propsMap.get("cmd.offline.request.files");
    }

    public boolean isScanPackageManager() {
        return  (boolean)propsMap.get("scanPackageManager");
    }

    public boolean isScanDockerImages() {
        return (boolean)propsMap.get("docker.scanImages");
    }

    public boolean isScanDockerContainers() {
        return (boolean)propsMap.get("docker.scanContainers");
    }

    public boolean isScanServerlessFunctions() {
        return (boolean)propsMap.get("serverless.scanFunctions");
    }

    public boolean isQuickMode() {
        return (boolean) propsMap.get("quickMode");
    }


    public boolean isSetUpMultiModuleFile() {
        return this.setUpMultiModuleFile;
    }


    public boolean isScanImagesTar() {
        return (boolean) propsMap.get("docker.tarImages");
    }

    public boolean isDockerScanTarFiles() {
        return (boolean) propsMap.get("docker.scanTarFiles");
    }

    public boolean deleteTarImages() {
        return (boolean) propsMap.get("docker.deleteTar");
    }

    public boolean isUsingConfigFile() {
        return usingConfigFile;
    }

    public List<String> getDependencyDirs() {
        // Non-null after init, since populateValues always stores the target list.
        return (List<String>) propsMap.get("cmd.d.scan.target");
    }

    public Map<String, Set<String>> getAppPathsToDependencyDirs() {
        // Null when -d was given more than once, because no map is stored in that case.
        return (Map<String, Set<String>>) propsMap.get("APP_PATH_TO_DEP_DIRS");
    }

    public Map<String, List<ScanPath>> getAppPathsToScanPaths() {
        // Converts each app path's folder set into scan paths, keeping the same keys.
        return getAppPathsToDependencyDirs().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> ScanPath.of(e.getValue())));
    }

    public String[] getAnalyzeMultiModulePackageManagers() {
        return (String[]) propsMap.get("analyzeMultiModulePackageManagers");
    }
    public String[] getAnalyzeMultiModuleExclusions() {
        // User patterns come first, then EXCLUSIONS_DEFAULT; a missing property still yields the
        // defaults.
        String[] val = (String[]) propsMap.get("analyzeMultiModuleExclusions");
        if (val == null) {
            val = new String[0];
        }

        // Add some default general exclusions
        String[] unified = (String[]) ArrayUtils.addAll(val, EXCLUSIONS_DEFAULT);
        WssStringUtils.convertGlobToRegex(unified);

        return unified;
    }

    public String getAnalyzeMultiModule() {
        return (String) propsMap.get("analyzeMultiModule");
    }

    public Map<String, String> getEuaCxParameters() {
        Map<String, String> euaCxParameters = new HashMap<>();
        if(cmdPropsMap != null) {
            // Any command-line key containing "euaCx" anywhere matches, and values become text, so
            // "euaCxProject" with 5 maps to "5"; environment and file values are not included.
            cmdPropsMap.keySet().stream().filter(keyParam -> keyParam.contains(EUA_CX_PARAMETER)).forEach(keyParam -> {
                euaCxParameters.put(keyParam, cmdPropsMap.get(keyParam).toString());
            });
        }

        return euaCxParameters;
    }

    public boolean isMultiModuleScan() {
        return (boolean) propsMap.get("multiModuleScan");
    }
}
