package org.lorlerix.agent.dependency.resolver.nuget.model.assets;

import java.util.List;

/**
 * An entry of the "libraries" section of project.assets.json, keyed "name/version": its type
 * ("package" or "project"), its path under the packages folder and its files.
 */
public class AssetsLibrary {

    /* --- Members --- */

    private String type;
    private String path;
    private List<String> files;

    /* --- Getters --- */

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public List<String> getFiles() {
        return files;
    }
}
