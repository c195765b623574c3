/*
 * Queue of pending analysis tasks. Each task pairs an integer with an AnalysisState; toString
 * looks the integer up as an AnalysisNode and lists its file path and id.
 */
package unnamed;

import java.util.LinkedList;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

/**
 * A work list of analysis tasks that needs further processing.
 */
public class WorkList {
    LinkedList<ValuePair<Integer, AnalysisState>> items = new LinkedList<>();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WorkList size:").append(items.size());
        for (ValuePair<Integer, AnalysisState> item : items) {
            // Each item's integer must resolve to an AbstractRepresentationNode, or the cast
            // fails.
            AbstractRepresentationNode node = (AbstractRepresentationNode) AnalysisNode.get(item.first);
            builder.append("\n\t").append(node.getFilepath()).append("\t").append(node.getId());
        }
        return builder.toString();
    }
}
