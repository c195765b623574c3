package unnamed;

import java.util.Map;

/**
 * Code built for a method rather than read from its class: its instructions in order and the
 * constants they use.
 */
public class SyntheticMethodCode extends MethodCode {
    public final StatementSequence sequence;

    public SyntheticMethodCode(MethodNode method, StatementSequence sequence, Statement[] statements, AnalysisOptions options,
                            Map<Integer, IntConstant> constants) {
        super(method, statements, options, new ConstantTable(constants));
        this.sequence = sequence;
    }
}
