/*
 * Holds the Linux distribution found for a system: its type, version id and branch. Each setter
 * returns this, so the setters can be chained. An instance counts as valid once a type is set,
 * while the version and branch may stay null.
 */
package org.lorlerix.utils.os.linux;

public class OSDistribution {

    //--- Members
    private OSDistributionType type;
    private String versionId;
    private String branch;

    //--- Getters & Setters
    public String getVersionId() {
        return versionId;
    }

    public OSDistribution setVersionId(String versionId) {
        this.versionId = versionId;
        return this;
    }

    public String getBranch() {
        return branch;
    }

    public OSDistribution setBranch(String branch) {
        this.branch = branch;
        return this;
    }

    public OSDistributionType getType() {
        return type;
    }

    public OSDistribution setType(OSDistributionType type) {
        this.type = type;
        return this;
    }

    //--- Public Methods
    public boolean isValid() {
        return type != null;
    }

    @Override
    public String toString() {
        // Null parts print as empty quotes; for example, an instance with only the UBUNTU type
        // gives "Name: 'ubuntu', Version: '', Branch: ''" after the prefix.
        StringBuilder str = new StringBuilder();
        str.append("OS distribution info: ");
        str.append("Name: '");
        if (getType() != null) {
            str.append(getType().getId());
        }
        str.append("', ");
        str.append("Version: '");
        if (versionId != null) {
            str.append(versionId);
        }
        str.append("', ");
        str.append("Branch: '");
        if (branch != null) {
            str.append(branch);
        }
        str.append("'");
        return str.toString();
    }
}
