package unnamed;

/**
 * Merges the values that flow into a block; -1 is an unset value.
 */
public interface Merger {

    /**
     * @return the merged value of slot from the values of all incoming flows
     */
    int merge(int slot, int[] values, Block block);

    /**
     * @return the merged entry at position slot from the entries of all incoming flows
     */
    int mergeEntries(int slot, int[] values, Block block);

    /**
     * @return the first entry of a catch block
     */
    int initialEntry(Block block);
}
