package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A class; its superclasses are found from its superclass expressions as the analysis goes.
 */
public class ARClass extends ARType {
    protected List<AbstractRepresentationNode> superClassExpressions = new ArrayList<>();
    protected boolean isInterface;
    private transient Set<ARClass> processedSuperclasses = new LinkedHashSet<>();

    public List<AbstractRepresentationNode> getSuperClassExpressions() {
        if (superClassExpressions == null) {
            superClassExpressions = new ArrayList<>();
        }
        return superClassExpressions;
    }

    @Override
    public List<AbstractRepresentationNode> getInputs() {
        return getSuperClassExpressions();
    }

    public Set<ARClass> getProcessedSuperclasses() {
        if (processedSuperclasses == null) {
            processedSuperclasses = new LinkedHashSet<>();
        }
        return processedSuperclasses;
    }

    /**
     * The superclasses and theirs, transitively.
     */
    public Collection<? extends ARType> getProcessedSuperclassHierarchy() {
        Set<ARClass> result = new LinkedHashSet<>();
        List<ARClass> pending = new ArrayList<>(getProcessedSuperclasses());
        while (!pending.isEmpty()) {
            ARClass next = pending.remove(0);
            if (next != this && result.add(next)) {
                pending.addAll(next.getProcessedSuperclasses());
            }
        }
        return result;
    }

    public void expandSuperclasses(Set<ARClass> superclasses) {
        getProcessedSuperclasses().addAll(superclasses);
    }

    public boolean isInterface() {
        return isInterface;
    }

    @Override
    public boolean isStaticField(String name) {
        return getScope().contains(name);
    }

    @Override
    protected Object dispatch(ARVisitor visitor, Object context) {
        return visitor.visit(this, context);
    }
}
