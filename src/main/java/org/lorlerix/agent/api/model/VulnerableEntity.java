package org.lorlerix.agent.api.model;

import java.io.Serializable;

import lombok.EqualsAndHashCode;

/**
 * One vulnerable code element as the service reports it: its name and, where known, its line
 * range (-1 when there is none) and where it lives.
 */
@EqualsAndHashCode
public class VulnerableEntity implements Serializable {

    private String element;
    private int startLine;
    private int endLine;
    private String namespace;
    private String className;
    private String method;
    private String extraData;

    public VulnerableEntity() {
        this(null, -1, -1);
    }

    public VulnerableEntity(String element, int startLine, int endLine) {
        this.element = element;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public String getElement() {
        return element;
    }

    public void setElement(String element) {
        this.element = element;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    @Override
    public String toString() {
        return startLine < 0 ? element : element + "[" + startLine + "-" + endLine + "]";
    }
}
