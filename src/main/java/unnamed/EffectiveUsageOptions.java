package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Settings of one effective-usage analysis run; the start fills them from its configuration and
 * the analysis fills parameters, debug, appPath and jdepsExec from the run's parameters.
 */
public class EffectiveUsageOptions {
    public String workingDir;
    public String appPath;
    public String jdepsExec;
    /**
     * Language of the analysed elements as the server names it, e.g. "c_symbol".
     */
    public String inputType;
    public String outputDir;
    public String language;
    public Map<String, String> parameters = new HashMap<>();
    public boolean debug;
    public boolean strictMode;
    public AnalysisLevel level = AnalysisLevel.RoughAnalysis;
    public boolean verbose;
    /**
     * Folder the language exporters write their DOT graphs into.
     */
    public String baseDir;
    public String objRootFolder;
    public String sourcesRoot;
    /**
     * Time allowed for the precise analysis of one entry, in milliseconds.
     */
    public int entryTimeoutMillis = 120000;
    /**
     * Python: the folder the helper scripts are extracted into.
     */
    public String pythonToolsDir;
    /**
     * .NET: folder the helper tools are extracted into when the program runs from its jar.
     */
    public String dotnetToolsDir;
    /**
     * JavaScript: whether each call graph built is written to cacheDirectory, the folder of the
     * call graphs, and the time allowed to build one, in milliseconds.
     */
    public boolean saveCallGraph;
    public String cacheDirectory;
    public int callGraphTimeoutMillis = 120000;

    public String getBaseDir() {
        return baseDir;
    }

    /**
     * Every level above the rough one runs the precise analysis of each entry.
     */
    public boolean isPreciseMode() {
        return level.level > AnalysisLevel.RoughAnalysis.level;
    }

    public boolean isVerboseMode() {
        return verbose;
    }

    public int getCallGraphTimeout() {
        return callGraphTimeoutMillis;
    }

    public Value getLimitSettings() {
        return new IntValue(entryTimeoutMillis);
    }

    public File getObjectRootFolder() {
        return objRootFolder == null ? null : new File(objRootFolder);
    }

    public File getSourcesRoot() {
        return sourcesRoot == null ? null : new File(sourcesRoot);
    }

    public String getOutputDirectory() {
        return outputDir;
    }

    /**
     * A setting of the analysis by name (such as python.path), from its parameters.
     */
    public Optional<String> getOption(String name) {
        return Optional.ofNullable(parameters.get(name));
    }
}
