package org.lorlerix.agent.dependency.resolver;

import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.patterns.PathMatcherUtils;

/**
 * Base of every package-manager resolver. The start finds the bom files of a resolver under a
 * scanned folder by {@link #getBomPattern()} and {@link #getExcludesOfManifestScan()}, and hands
 * them to {@link #resolveDependencies(String, String, Set)}.
 */
public abstract class AbstractDependencyResolver {

    protected FailErrorLevelHandler failErrorLevelHandler = FailErrorLevelHandler.getInstance();

    protected boolean isImpactAnalysisEnabled;

    protected abstract ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles);

    public abstract Collection<String> getExcludesOfManifestScan();

    public abstract DependencyType getDependencyType();

    public abstract String getDependencyTypeName();

    public abstract String[] getBomPattern();

    public Collection<String> getManifestFiles() {
        return Collections.emptyList();
    }

    protected Collection<String> getLanguageExcludes() {
        return Collections.emptyList();
    }

    public Collection<String> getSourceFileExtensions() {
        return Collections.emptyList();
    }

    public String[] getValidateCommandParams() {
        return new String[0];
    }

    public Collection<String> getRecommendationIncludes() {
        return Collections.emptyList();
    }

    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
    }

    public String getPackageManager() {
        return getDependencyTypeName();
    }

    public boolean packageManagerExists() {
        return isPackageManagerInstalled(".");
    }

    /**
     * Runs the validate command in the given folder; a resolver without one counts as installed.
     */
    public boolean isPackageManagerInstalled(String rootDirectory) {
        String[] params = getValidateCommandParams();
        if (params == null || params.length == 0) {
            return true;
        }
        return new Command(rootDirectory, params).execute();
    }

    /**
     * True when the path lies in a folder that the manifest scan of this resolver excludes; the
     * excludes are ant patterns, read as the scan that finds the bom files reads them.
     */
    protected boolean isExcludedTargetFolder(String path) {
        Collection<String> excludes = getExcludesOfManifestScan();
        if (excludes == null) {
            return false;
        }
        return excludes.stream().anyMatch(exclude -> PathMatcherUtils.getPathMatcher(
                PathMatcherUtils.convertAntToPattern(exclude, !OsUtils.isWindows())).matches(Paths.get(path)));
    }
}
