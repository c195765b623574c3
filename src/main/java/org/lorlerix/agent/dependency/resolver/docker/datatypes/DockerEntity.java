package org.lorlerix.agent.dependency.resolver.docker.datatypes;

/**
 * A docker image or container that is scanned: its name and its 64-hex id.
 */
public abstract class DockerEntity {

    private final String imageName;
    private final String id;

    protected DockerEntity(String imageName, String id) {
        this.imageName = imageName;
        this.id = id;
    }

    public String getImageName() {
        return imageName;
    }

    public String getId() {
        return id;
    }
}
