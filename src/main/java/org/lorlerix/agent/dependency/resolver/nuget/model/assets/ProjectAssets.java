package org.lorlerix.agent.dependency.resolver.nuget.model.assets;

import java.util.Map;

/**
 * A project.assets.json file (read with Gson, so the field names are its keys): the resolved
 * targets per framework, the libraries, the package folders and the project's restore section.
 */
public class ProjectAssets {

    /* --- Members --- */

    private Map<String, Map<String, AssetsTarget>> targets;
    private Map<String, AssetsLibrary> libraries;
    private Map<String, Object> packageFolders;
    private Project project;

    /* --- Getters --- */

    public Map<String, Map<String, AssetsTarget>> getTargets() {
        return targets;
    }

    public Map<String, AssetsLibrary> getLibraries() {
        return libraries;
    }

    public Map<String, Object> getPackageFolders() {
        return packageFolders;
    }

    public Project getProject() {
        return project;
    }

    /* --- Nested classes --- */

    /**
     * The "project" section.
     */
    public static class Project {
        private Restore restore;

        public Restore getRestore() {
            return restore;
        }
    }

    /**
     * The "project.restore" section: the path of the project the assets file was restored for.
     */
    public static class Restore {
        private String projectPath;

        public String getProjectPath() {
            return projectPath;
        }
    }
}
