package unnamed;

import com.ibm.wala.util.graph.impl.SlowSparseNumberedGraph;

/**
 * The blocks of a method and the flow between them (a WALA numbered graph); the block added
 * first, number 0, is the entry.
 */
public class ControlFlowGraph extends SlowSparseNumberedGraph<Block> {

    private static final long serialVersionUID = 1L;

    private final int[] lineNumbers;
    private final Instruction[] instructions;

    /**
     * @param lineNumbers the source line of each instruction, by instruction index
     */
    public ControlFlowGraph(int[] lineNumbers) {
        this(lineNumbers, new Instruction[0]);
    }

    /**
     * @param lineNumbers  the source line of each instruction, by instruction index
     * @param instructions the instructions, by instruction index
     */
    public ControlFlowGraph(int[] lineNumbers, Instruction[] instructions) {
        super();
        this.lineNumbers = lineNumbers;
        this.instructions = instructions;
    }

    public final Block getBlock(int number) {
        return getNode(number);
    }

    public final Instruction[] getInstructions() {
        return instructions;
    }

    public final int getLineNumber(int instructionIndex) {
        return lineNumbers[instructionIndex];
    }
}
