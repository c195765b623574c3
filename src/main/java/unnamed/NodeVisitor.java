package unnamed;

import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.ARVisitor;

/**
 * The pass over a freshly read tree: sets on every node its scope (the nearest enclosing file,
 * class or method), which the JSON does not hold.
 */
public class NodeVisitor extends ARVisitor {
    @Override
    public Object visit(AbstractRepresentationNode node, Object context) {
        ARType scope = node instanceof ARType ? (ARType) node : (ARType) context;
        for (AbstractRepresentationNode child : node.getChildren()) {
            if (child != null) {
                child.setParent(scope);
                child.accept(this, scope);
            }
        }
        return null;
    }
}
