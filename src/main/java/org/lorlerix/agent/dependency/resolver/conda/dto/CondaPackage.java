package org.lorlerix.agent.dependency.resolver.conda.dto;

/**
 * An installed package: its conda-meta entry joined with the index.json from the package cache.
 */
public class CondaPackage {

    private final PackageMetadata metadata;
    private final PackageIndex index;

    public CondaPackage(PackageMetadata metadata, PackageIndex index) {
        this.metadata = metadata;
        this.index = index;
    }

    public PackageMetadata getMetadata() {
        return metadata;
    }

    public PackageIndex getIndex() {
        return index;
    }
}
