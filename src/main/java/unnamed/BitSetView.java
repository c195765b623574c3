package unnamed;

/**
 * Kind of {@link IntSet} that {@link SplitIntSet} treats apart; the program makes none.
 */
public interface BitSetView extends IntSet {
}
