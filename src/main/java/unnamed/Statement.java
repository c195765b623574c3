package unnamed;

/**
 * One instruction of a method's code: the value it defines (-1 for none) and the values it uses.
 */
public class Statement {
    public final int index;
    private final int def;
    private final int[] uses;

    public Statement(int index, int def, int... uses) {
        this.index = index;
        this.def = def;
        this.uses = uses;
    }

    public int getDef() {
        return def;
    }

    /**
     * The value number of the i-th value the instruction uses.
     */
    public int getValueIndex(int i) {
        return uses[i];
    }
}
