package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A {@code <Reference>} item of an old-style project, e.g.
 * {@code <Reference Include="Name, Version=1.2.3.0, Culture=neutral, PublicKeyToken=...">} with an
 * optional {@code <HintPath>} to the binary.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Reference {

    /* --- Static members --- */

    private static final String VERSION_KEY = "Version=";

    /* --- Members --- */

    @XmlAttribute(name = "Include")
    private String include;

    @XmlElement(name = "HintPath")
    private String hintPath;

    @XmlTransient
    private String version;

    /* --- Public methods --- */

    /**
     * Splits the Include value into the assembly name (kept in include) and its Version part. A
     * plain Include with no comma is left as it is.
     */
    public void parseComplexIncludeValues() {
        if (include == null || !include.contains(",")) {
            return;
        }
        String[] parts = include.split(",");
        include = parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.startsWith(VERSION_KEY)) {
                version = part.substring(VERSION_KEY.length()).trim();
            }
        }
    }

    /* --- Getters --- */

    public String getInclude() {
        return include;
    }

    public String getVersion() {
        return version;
    }

    public String getHintPath() {
        return hintPath;
    }
}
