package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the instructions of code that a {@link TypeRegistry} builds for a method of a class,
 * static or not, a factory or not.
 */
public class InstructionBuilder {
    public final List<Statement> instructions = new ArrayList<>();

    public InstructionBuilder(TypeRegistry registry, MethodNode method, ClassInfo declaringClass, boolean isStatic,
                              boolean isFactory) {
    }

    /**
     * Appends the instruction; type is the type it allocates, if it is an allocation.
     */
    public void emit(TypeDescriptor type, Statement instruction, boolean isAllocation) {
        instructions.add(instruction);
    }
}
