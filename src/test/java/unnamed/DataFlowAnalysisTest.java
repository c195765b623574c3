package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A constant analysis of two int slots over a graph with a loop, solved by {@link DataFlowAnalysis}.
 */
class DataFlowAnalysisTest {

    /** Sets a slot to a constant, or with a negative value adds one to it. */
    private static final class Assign implements Instruction {
        final int slot;
        final int value;

        Assign(int slot, int value) {
            this.slot = slot;
            this.value = value;
        }

        @Override
        public void execute(BlockContext context) {
            context.visit(this);
        }
    }

    private static final int NOT_CONSTANT = 99;
    /** The first entry of a catch block. */
    private static final int CAUGHT = 42;

    /** Equal values stay, different ones are not constant; -1 (not reached yet) is left out. */
    private static int meet(int[] values) {
        int result = -1;
        for (int value : values) {
            if (value == -1 || value == result) {
                continue;
            }
            result = result == -1 ? value : NOT_CONSTANT;
        }
        return result;
    }

    private static final class Constants extends AbstractTransferFunction {
        private final Instruction[] instructions;

        Constants(ControlFlowGraph graph, Instruction[] instructions) {
            super(graph);
            this.instructions = instructions;
            Transfer transfer = instruction -> {
                Assign assign = (Assign) instruction;
                currentValue.resize(2);
                int old = currentValue.values[assign.slot];
                currentValue.values[assign.slot] = assign.value >= 0 ? assign.value
                        : old == -1 || old == NOT_CONSTANT ? old : old + 1;
            };
            setup(transfer, transfer);
        }

        @Override
        public Instruction[] getBlocks() {
            return instructions;
        }
    }

    private static final class Analysis extends DataFlowAnalysis {
        int solved;

        Analysis(ControlFlowGraph graph, TransferFunction transfer) {
            super(graph);
            initialize(new Merger() {
                @Override
                public int merge(int slot, int[] values, Block block) {
                    return meet(values);
                }

                @Override
                public int mergeEntries(int slot, int[] values, Block block) {
                    return meet(values);
                }

                @Override
                public int initialEntry(Block block) {
                    return CAUGHT;
                }
            }, transfer);
        }

        @Override
        protected void onSolved() {
            solved++;
        }
    }

    @Test
    void loopReachesFixedPoint() {
        // entry: x = 1; y = 5   header: -   body: x = x + 1 (back to header)   exit: -
        Instruction[] instructions = {new Assign(0, 1), new Assign(1, 5), new Assign(1, 5), new Assign(0, -1),
            new Assign(1, 5)};
        ControlFlowGraph graph = new ControlFlowGraph(new int[] {10, 11, 12, 13, 14});
        Block entry = new Block(0, 1, false);
        Block header = new Block(2, 2, false);
        Block body = new Block(3, 3, false);
        Block exit = new Block(4, 4, false);
        for (Block block : Arrays.asList(entry, header, body, exit)) {
            graph.addNode(block);
        }
        graph.addEdge(entry, header);
        graph.addEdge(header, body);
        graph.addEdge(body, header);
        graph.addEdge(header, exit);

        Analysis analysis = new Analysis(graph, new Constants(graph, instructions));
        assertTrue(analysis.solve());

        assertEquals(1, analysis.solved);
        // x is 1 on entry and 2 after one turn, so at the header it is no constant; y stays 5
        assertArrayEquals(new int[] {NOT_CONSTANT, 5}, analysis.solver.getValue(header).values);
        assertArrayEquals(new int[] {NOT_CONSTANT, 5}, analysis.solver.getValue(body).values);
        assertArrayEquals(new int[] {NOT_CONSTANT, 5}, analysis.solver.getValue(exit).values);
        assertEquals(-1, analysis.getResult().getValue(0));
    }

    @Test
    void catchBlockWithOnePredecessorTakesItsEntryFromTheMerger() {
        // entry: x = 1; y = 5   handler (catch block): reached from the entry alone
        Instruction[] instructions = {new Assign(0, 1), new Assign(1, 5), new Assign(1, 5)};
        ControlFlowGraph graph = new ControlFlowGraph(new int[] {10, 11, 12});
        Block entry = new Block(0, 1, false);
        Block handler = new Block(2, 2, true);
        graph.addNode(entry);
        graph.addNode(handler);
        graph.addEdge(entry, handler);

        Analysis analysis = new Analysis(graph, new Constants(graph, instructions));
        assertTrue(analysis.solve());

        FlowValue caught = analysis.solver.getValue(handler);
        assertNotNull(caught.entries);
        assertEquals(CAUGHT, caught.entries[0]);
        assertArrayEquals(new int[] {1, 5}, caught.values);
    }
}
