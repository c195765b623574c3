package unnamed;

public enum Language {
    Python,
    DotNet;

    /**
     * Returns a copy, so callers cannot change the shared values array.
     */
    public static Language[] copyValues(){
        return values().clone();
    }
}
