package unnamed;

/**
 * Provides the instructions of a call reference, built from the reference's
 * descriptor. A VOID descriptor yields no instructions.
 */
final class ArgsProvider extends Provider {
    private final Language language;

    /**
     * exact is the call site's isVirtual flag as passed by SiteResolver.
     */
    public ArgsProvider(Language language, CallReference e, boolean exact) {
        super(e);
        this.exact = exact;
        this.language = language;
    }

    @Override
    public final ReturnInstruction[] getInstructions() {
        if (reference.descriptor.equals(TypeDescriptor.VOID)) {
            return noInstructions;
        }

        // The count includes one slot beyond the reference's own parameters.
        int count = this.getParameterCount() + 1;

        // Only one instruction is ever built, at index 0, sized by the descriptor's type.
        ReturnInstruction[] instructions = new ReturnInstruction[1];

        ReturnInstructionFactory factory = language.getFactory();
        instructions[0] = factory.create(0, count, reference.descriptor.size.getSize());

        return instructions;
    }
}
