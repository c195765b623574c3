package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A named type (file, class or method) of the parsed code representation. The types declared in
 * it are its subtypes; its body holds its statements; its scope holds the names it declares.
 */
public abstract class ARType extends AbstractRepresentationNode {
    protected String name;
    protected List<ARType> declarations = new ArrayList<>();
    protected List<AbstractRepresentationNode> body = new ArrayList<>();
    protected List<VariableName> outData = new ArrayList<>();
    protected transient Set<String> scope = new HashSet<>();
    protected transient List<AbstractRepresentationNode> cfg;
    protected transient ARTypeEntry entry;

    public String getName() {
        return name;
    }

    public List<ARType> getDeclarations() {
        if (declarations == null) {
            declarations = new ArrayList<>();
        }
        return declarations;
    }

    public List<AbstractRepresentationNode> getBody() {
        if (body == null) {
            body = new ArrayList<>();
        }
        return body;
    }

    @Override
    public List<AbstractRepresentationNode> getChildren() {
        List<AbstractRepresentationNode> children = new ArrayList<>(getDeclarations());
        children.addAll(getBody());
        return children;
    }

    /**
     * The type declared here under the name, or null.
     */
    public ARType getAccessibleType(String name) {
        Set<ARType> types = getAccessibleTypes(name);
        return types.isEmpty() ? null : types.iterator().next();
    }

    public Set<ARType> getAccessibleTypes(String name) {
        return getDirectSubtypes(name);
    }

    public Collection<ARType> getDirectSubtypes() {
        return getDeclarations();
    }

    public Set<ARType> getDirectSubtypes(String name) {
        return getDeclarations().stream().filter(t -> t.getName() != null && t.getName().equals(name))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public void addNameToScope(String name) {
        getScope().add(name);
    }

    public Set<String> getScope() {
        if (scope == null) {
            scope = new HashSet<>();
        }
        return scope;
    }

    public boolean containsVariableDeclaration(String name) {
        return getScope().contains(name) || !getDirectSubtypes(name).isEmpty();
    }

    public boolean isStaticField(String name) {
        return false;
    }

    public boolean isInstanceMethod() {
        return false;
    }

    /**
     * The scopes enclosing the type, nearest first.
     */
    public Collection<ARType> getParents(ARType type) {
        List<ARType> parents = new ArrayList<>();
        for (ARType current = type.getParent(); current != null; current = current.getParent()) {
            parents.add(current);
        }
        return parents;
    }

    public List<VariableName> getOutData() {
        if (outData == null) {
            outData = new ArrayList<>();
        }
        return outData;
    }

    public Set<ARType> getTargets() {
        return null;
    }

    public ARType getARClass() {
        return null;
    }

    public ARTypeEntry getEntry() {
        return entry;
    }

    /**
     * The nodes of the type's own statements, in the order they run, after its entry.
     */
    public Collection<AbstractRepresentationNode> getCfg() {
        if (cfg == null) {
            initCfg();
        }
        return cfg;
    }

    /**
     * Builds the order in which the type's statements run (the nodes of each statement's
     * expressions first) and links each value to the node that uses it.
     */
    public void initCfg() {
        entry = new ARTypeEntry(this);
        cfg = new ArrayList<>();
        cfg.add(entry);
        for (AbstractRepresentationNode statement : getBody()) {
            if (statement != null) {
                addInOrder(statement, cfg);
            }
        }
        for (AbstractRepresentationNode node : cfg) {
            DataFlowConnection.linkChildren(node);
        }
    }

    private static void addInOrder(AbstractRepresentationNode node, List<AbstractRepresentationNode> order) {
        if (node instanceof ARType) {
            return;
        }
        for (AbstractRepresentationNode child : node.getChildren()) {
            if (child != null) {
                addInOrder(child, order);
            }
        }
        order.add(node);
    }

    /**
     * Clears what an analysis left on the nodes; the structure stays.
     */
    public void clearData() {
        getScope().clear();
        if (cfg != null) {
            cfg.forEach(node -> node.getOutDataPorts().forEach(port -> port.getConnections().forEach(c -> c.setData(null))));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
