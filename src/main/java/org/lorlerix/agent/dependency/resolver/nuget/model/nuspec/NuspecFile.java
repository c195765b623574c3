package org.lorlerix.agent.dependency.resolver.nuget.model.nuspec;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The {@code <package>} root of a .nuspec file and its metadata dependencies. They are listed
 * either directly or in {@code <group targetFramework="...">} elements.
 */
@XmlRootElement(name = "package")
@XmlAccessorType(XmlAccessType.FIELD)
public class NuspecFile {

    /* --- Members --- */

    @XmlElement(name = "metadata")
    private Metadata metadata;

    /* --- Getters --- */

    public Metadata getMetadata() {
        return metadata;
    }

    /* --- Nested classes --- */

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Metadata {
        @XmlElement(name = "dependencies")
        private Dependencies dependencies;

        public Dependencies getDependencies() {
            return dependencies;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Dependencies {
        @XmlElement(name = "dependency")
        private List<Dependency> dependencies = new LinkedList<>();

        @XmlElement(name = "group")
        private List<Group> groups = new LinkedList<>();

        public List<Dependency> getDependencies() {
            return dependencies;
        }

        public List<Group> getGroups() {
            return groups;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Group {
        @XmlElement(name = "dependency")
        private List<Dependency> dependencies = new LinkedList<>();

        public List<Dependency> getDependencies() {
            return dependencies;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Dependency {
        @XmlAttribute(name = "id")
        private String id;

        @XmlAttribute(name = "version")
        private String version;

        public String getId() {
            return id;
        }

        public String getVersion() {
            return version;
        }
    }
}
