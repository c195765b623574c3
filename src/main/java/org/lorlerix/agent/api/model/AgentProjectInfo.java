package org.lorlerix.agent.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One project of an inventory: its coordinates, its dependencies and whether they were collected
 * completely. Projects are told apart by identity: two bom files with the same dependencies
 * stay two projects.
 */
public class AgentProjectInfo implements Serializable {

    private Coordinates coordinates;
    private List<DependencyInfo> dependencies = new ArrayList<>();
    private ProjectSetupStatus projectSetupStatus;

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public List<DependencyInfo> getDependencies() {
        if (dependencies == null) {
            dependencies = new ArrayList<>();
        }
        return dependencies;
    }

    public void setDependencies(List<DependencyInfo> dependencies) {
        this.dependencies = dependencies;
    }

    public ProjectSetupStatus getProjectSetupStatus() {
        return projectSetupStatus;
    }

    public void setProjectSetupStatus(ProjectSetupStatus projectSetupStatus) {
        this.projectSetupStatus = projectSetupStatus;
    }
}
