package org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One {@code <package id="..." version="..." targetFramework="..."/>} of a packages.config file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PackageData {

    /* --- Members --- */

    @XmlAttribute(name = "id")
    private String id;

    @XmlAttribute(name = "version")
    private String version;

    @XmlAttribute(name = "targetFramework")
    private String targetFramework;

    /* --- Getters --- */

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getTargetFramework() {
        return targetFramework;
    }
}
