package lorlerix.analysis.vulnerabilities;

import org.slf4j.Logger;

import lorlerix.via.api.vulnerability.ExternalDependencyResult;
import unnamed.ExternalDependencyAnalysis;

/**
 * Runs the external dependency analysis of a JavaScript project: the modules its .js files
 * require that its package.json does not list (global modules) and its local modules.
 */
public class ExternalDependencyExecutor {
    private final ExternalDependencyAnalysis analysis;

    public ExternalDependencyExecutor(String rootPath, String excludedDirName, String suffix, Logger logger) {
        this.analysis = new ExternalDependencyAnalysis(rootPath, excludedDirName, suffix, logger);
    }

    public ExternalDependencyResult getExternalDependencies() {
        analysis.extractJsModule();
        analysis.collectDependencies();
        return analysis.dependencyResult;
    }
}
