package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A {@code <PackageReference>} (or {@code <ProjectReference>}) item. The version may be given as
 * the Version attribute or as a {@code <Version>} child element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PackageReference {

    /* --- Members --- */

    @XmlAttribute(name = "Include")
    private String include;

    @XmlAttribute(name = "Update")
    private String update;

    @XmlAttribute(name = "Version")
    private String version;

    @XmlElement(name = "Version")
    private String versionElement;

    /* --- Getters --- */

    public String getInclude() {
        return include;
    }

    public String getUpdate() {
        return update;
    }

    public String getVersion() {
        return version != null ? version : versionElement;
    }
}
