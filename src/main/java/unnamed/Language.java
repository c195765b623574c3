package unnamed;

public enum Language {
    Python,
    DotNet,
    Java;

    /**
     * Returns a copy, so callers cannot change the shared values array.
     */
    public static Language[] copyValues(){
        return values().clone();
    }

    /**
     * The factory of the instructions of the language's method summaries.
     */
    public ReturnInstructionFactory getFactory() {
        return new ReturnInstructionFactory();
    }
}
