package org.lorlerix.agent.dependency.resolver.go;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.utils.DependencyInfoUtils;

/**
 * Helpers shared by the Go resolvers.
 */
public class GoUtils {

    private static final String GO111MODULE = "GO111MODULE";

    private GoUtils() {
    }

    /**
     * The value of the GO111MODULE environment variable, or null when it is not set.
     */
    public static String getEnvVariableGo111Module() {
        return System.getenv(GO111MODULE);
    }

    /**
     * A Go module as a dependency: the module path names it, and the additional sha1 is computed from
     * path, version and type, since no archive of the module is read.
     */
    public static DependencyInfo createDependencyInfo(String modulePath, String version) {
        DependencyInfo dependencyInfo = new DependencyInfo(modulePath, modulePath, version);
        dependencyInfo.setDependencyType(DependencyType.GO);
        dependencyInfo.setAdditionalSha1(DependencyInfoUtils.calculateAdditionalSha1(modulePath, version, DependencyType.GO));
        return dependencyInfo;
    }
}
