package unnamed;

import java.util.Arrays;

import com.ibm.wala.fixpoint.AbstractVariable;

/**
 * The int slots known at one point of a {@link ControlFlowGraph}: values by index and a stack of
 * entries; -1 is unset.
 */
public final class FlowValue extends AbstractVariable<FlowValue> implements FlowInfo<FlowValue> {

    private final DataFlowAnalysis owner;
    final Block block;

    public int[] values;
    public int[] entries;
    public int entryCount;

    public FlowValue(DataFlowAnalysis owner, Block block) {
        this.owner = owner;
        this.block = block;
    }

    /**
     * @return the value of slot i, -1 if it has none
     */
    public int getValue(int i) {
        if (values == null || i >= values.length) {
            return -1;
        }
        return values[i];
    }

    /**
     * Grows the values to n slots; new slots are unset.
     */
    public void resize(int n) {
        int old = values == null ? 0 : values.length;
        if (n <= old) {
            return;
        }
        values = values == null ? new int[n] : Arrays.copyOf(values, n);
        Arrays.fill(values, old, n, -1);
    }

    /**
     * Makes room for at least count entries.
     */
    public void resizeEntries(int count) {
        if (entries == null) {
            entries = new int[count + 1];
        } else {
            entries = Arrays.copyOf(entries, Math.max(entries.length, count) * 2 + 1);
        }
    }

    public FlowValue copy() {
        FlowValue copy = new FlowValue(owner, block);
        copy.join(this);
        return copy;
    }

    /**
     * @return true if other holds exactly the same values and entries
     */
    public boolean covers(FlowValue other) {
        if (!Arrays.equals(values, other.values) || entryCount != other.entryCount) {
            return false;
        }
        for (int i = 0; i < entryCount; i++) {
            if (entries[i] != other.entries[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes over the values and entries of other.
     */
    public void join(FlowValue other) {
        values = other.values == null ? null : other.values.clone();
        entries = other.entries == null ? null : other.entries.clone();
        entryCount = other.entryCount;
    }

    @Override
    public void copyState(FlowValue other) {
        join(other);
    }
}
