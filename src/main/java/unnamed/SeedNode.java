package unnamed;

import com.ibm.wala.fixpoint.AbstractStatement;

/**
 * One equation of a {@link FlowSolver}.
 */
public final class SeedNode {

    final AbstractStatement<?, ?> statement;

    SeedNode(AbstractStatement<?, ?> statement) {
        this.statement = statement;
    }
}
