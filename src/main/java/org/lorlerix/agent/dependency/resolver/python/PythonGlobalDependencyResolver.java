package org.lorlerix.agent.dependency.resolver.python;

import java.io.File;
import java.net.Proxy;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.net.WssProxy;

/**
 * Lists the packages installed in a Python environment: every folder that holds *.dist-info or
 * *.egg-info entries (such as a site-packages folder) is read by PythonGlobalDependencyCollector.
 */
@EnableDependencyResolver(enableFlags = "python.resolveGlobalPackages", disableFlags = "quickMode")
public class PythonGlobalDependencyResolver extends AbstractDependencyResolver {

    private final Proxy proxy;
    // each *.dist-info folder may come as a top-level folder of its own: a folder is read once
    private final Set<String> collectedFolders = new HashSet<>();

    public PythonGlobalDependencyResolver(Map<String, Object> properties) {
        Object proxyConfig = properties.get("proxyConfig");
        proxy = proxyConfig instanceof WssProxy ? ((WssProxy) proxyConfig).getProxy() : Proxy.NO_PROXY;
    }

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        // <folder>/<name>-<version>.dist-info/METADATA, or <folder>/<name>-<version>.egg-info as a file
        Set<String> folders = new TreeSet<>();
        for (String bomFile : bomFiles) {
            File entry = new File(bomFile).getAbsoluteFile();
            folders.add(entry.getName().endsWith(".egg-info") ? entry.getParent() : entry.getParentFile().getParent());
        }
        PythonGlobalDependencyCollector collector = new PythonGlobalDependencyCollector(proxy);
        List<DependencyInfo> dependencies = new LinkedList<>();
        for (String folder : folders) {
            if (!collectedFolders.add(folder)) {
                continue;
            }
            collector.collectDependencies(folder).forEach(project -> dependencies.addAll(project.getDependencies()));
        }
        return new ResolutionResult(dependencies, getExcludesOfManifestScan(), getDependencyType(), topLevelFolder);
    }

    @Override
    public String[] getBomPattern() {
        return new String[]{"**/*.dist-info/METADATA", "**/*.egg-info/PKG-INFO", "**/*.egg-info"};
    }

    @Override
    public Collection<String> getExcludesOfManifestScan() {
        return new LinkedList<>();
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.PYTHON;
    }

    @Override
    public String getDependencyTypeName() {
        return DependencyType.PYTHON.name();
    }
}
