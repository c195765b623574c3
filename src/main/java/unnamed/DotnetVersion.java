package unnamed;

/**
 * The .NET target framework the helper tools are built for; folderName is its folder in a
 * build's output.
 */
public enum DotnetVersion {
    DEFAULT("net6.0");

    public final String folderName;

    DotnetVersion(String folderName) {
        this.folderName = folderName;
    }
}
