package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The {@code <Project>} root of a .csproj/.vbproj file: its ItemGroup and PropertyGroup elements.
 */
@XmlRootElement(name = "Project")
@XmlAccessorType(XmlAccessType.FIELD)
public class Csproj {

    /* --- Members --- */

    @XmlElement(name = "ItemGroup")
    private List<ItemGroup> itemGroups = new LinkedList<>();

    @XmlElement(name = "PropertyGroup")
    private List<PropertyGroup> propertyGroups = new LinkedList<>();

    /* --- Getters / Setters --- */

    public List<ItemGroup> getItemGroups() {
        return itemGroups;
    }

    public void setItemGroups(List<ItemGroup> itemGroups) {
        this.itemGroups = itemGroups;
    }

    public List<PropertyGroup> getPropertyGroups() {
        return propertyGroups;
    }

    public void setPropertyGroups(List<PropertyGroup> propertyGroups) {
        this.propertyGroups = propertyGroups;
    }
}
