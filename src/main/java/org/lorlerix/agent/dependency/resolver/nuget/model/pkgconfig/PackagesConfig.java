package org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The {@code <packages>} root of a packages.config file.
 */
@XmlRootElement(name = "packages")
@XmlAccessorType(XmlAccessType.FIELD)
public class PackagesConfig {

    /* --- Members --- */

    @XmlElement(name = "package")
    private List<PackageData> packageList = new LinkedList<>();

    /* --- Getters --- */

    public List<PackageData> getPackageList() {
        return packageList;
    }
}
