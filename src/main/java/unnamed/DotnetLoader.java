/*
 * Supplies the .NET collection library by reading it from the file system at
 * "<root>/WSCollection/bin/Release/<version folder>/publish/WSCollection.dll" and copying it out
 * through the base extractor. One shared instance comes from LoaderHolder, and setVersion and
 * setDotnetRoot rebuild its single resource path.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public final class DotnetLoader extends ResourceExtractor {
    private static String releaseBinPath = "/WSCollection/bin/Release/";
    private static String dllPathSuffix = "/publish/WSCollection.dll";
    private DotnetVersion version;
    private String dotnetRoot = "../dotNet/DotnetPrioritize";
    public static DotnetLoader instance = LoaderHolder.INSTANCE.loader;

    DotnetLoader() {
        super();
        this.libraryName = "dotnet_core_lib";
    }

    /**
     * The version must be set first, since its folder name is read here; setDotnetRoot before any
     * setVersion fails on the null version.
     */
    private String buildDllPath() {
        return dotnetRoot + releaseBinPath + version.folderName + dllPathSuffix;
    }

    @Override
    protected final ResourceEntry getResource(final String resourcePath) throws IOException {
        File toLoad = new File(resourcePath);
        URL url = toLoad.toURI().toURL();
        return openResource(toLoad.getName(), url);
    }

    public final void setVersion(DotnetVersion versionType) {
        this.version = versionType;
        this.resourcePaths = new String[]{buildDllPath()};
    }

    /**
     * The path of the collection library, copied out on first use.
     */
    public final String getDotnetPath() {
        // Extraction happens once per instance, so a later change of version or root does not
        // change the path returned here.
        return getFiles().get(0).getAbsolutePath();
    }

    public final void setDotnetRoot(String path) {
        this.dotnetRoot = path;
        this.resourcePaths = new String[]{buildDllPath()};
    }
}
