package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Element;

/**
 * A {@code <PropertyGroup>}: any child elements, e.g. {@code <BaseIntermediateOutputPath>}, turned
 * into a name-to-text map by parseElementsToProperties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyGroup {

    /* --- Members --- */

    @XmlAnyElement
    private List<Element> elements = new LinkedList<>();

    @XmlTransient
    private Map<String, String> properties = new HashMap<>();

    /* --- Public methods --- */

    public void parseElementsToProperties() {
        for (Element element : elements) {
            properties.put(element.getTagName(), element.getTextContent().trim());
        }
    }

    /* --- Getters --- */

    public Map<String, String> getProperties() {
        return properties;
    }
}
