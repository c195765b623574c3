package org.lorlerix.agent.dependency.resolution;

import java.util.Set;

import org.lorlerix.modules.ResolutionResult;

/**
 * A resolver that can also run in quick mode (no pre-step); the result is null when it fails.
 */
public interface IResolverQuick {

    ResolutionResult resolveInQuickMode(String projectFolder, String topLevelFolder, Set<String> bomFiles);
}
