package org.lorlerix.agent.api.model;

/**
 * Whether a project's dependencies were collected completely.
 */
public enum ProjectSetupStatus {
    SUCCESS
}
