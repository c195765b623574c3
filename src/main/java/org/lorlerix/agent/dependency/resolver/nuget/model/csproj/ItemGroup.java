package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An {@code <ItemGroup>}: its PackageReference, ProjectReference and Reference items.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ItemGroup {

    /* --- Members --- */

    @XmlElement(name = "PackageReference")
    private List<PackageReference> packagesReference = new LinkedList<>();

    // A ProjectReference carries its path in Include, so it is read into the same class
    @XmlElement(name = "ProjectReference")
    private List<PackageReference> projectReference = new LinkedList<>();

    @XmlElement(name = "Reference")
    private List<Reference> references = new LinkedList<>();

    /* --- Getters --- */

    public List<PackageReference> getPackagesReference() {
        return packagesReference;
    }

    public List<PackageReference> getProjectReference() {
        return projectReference;
    }

    public List<Reference> getReferences() {
        return references;
    }
}
