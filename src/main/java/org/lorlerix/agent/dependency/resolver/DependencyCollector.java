package org.lorlerix.agent.dependency.resolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Collects the dependencies found in one folder as projects.
 */
public abstract class DependencyCollector {

    protected abstract Collection<AgentProjectInfo> collectDependencies(String folder);

    /**
     * Wraps all the dependencies into one project.
     */
    protected Collection<AgentProjectInfo> getSingleProjectList(Collection<DependencyInfo> dependencies) {
        AgentProjectInfo projectInfo = new AgentProjectInfo();
        projectInfo.setDependencies(new ArrayList<>(dependencies));
        return Collections.singletonList(projectInfo);
    }
}
