package unnamed;

/**
 * Kind of {@link IntSet} that {@link SplitIntSet} and {@link IntSetFactory} treat apart; the
 * program makes none.
 */
public interface SingleIntSet extends IntSet {
}
