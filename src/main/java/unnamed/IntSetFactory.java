/*
 * Builds every IntSet as a SplitIntSet. Arrays first become a dense set through SetFactory. Copies
 * pick a SplitIntSet constructor by the source's runtime type, and other types are added one
 * element at a time.
 */
package unnamed;

public final class IntSetFactory implements IntSetFactoryInterface {

	public IntSetFactory() {
		new SetFactory();
    }
	
	@Override
    public final IntSet fromArray(int[] values) {
		DenseIntSet dense = SetFactory.fromArray(values);
		return new SplitIntSet(dense);
	}
	
	@Override
	public final IntSet newEmpty() {
		return new SplitIntSet();
	}
	
	@Override
    public final IntSet copyOf(NodeSet that) {
		if (that == null) {
			throw new IllegalArgumentException("x == null");
		}
		if (that instanceof SplitIntSet) {
			return new SplitIntSet((SplitIntSet) that);
		}
		if (that instanceof IntervalSet) {
			return new SplitIntSet((IntervalSet) that);
		}
		if (that instanceof SparseIntSet) {
			return new SplitIntSet((SparseIntSet) that);
		}
		// A single-element set is first widened to an IntervalSet so that the interval constructor
		// can take it.
		if (that instanceof SingleIntSet) {
			return new SplitIntSet(new IntervalSet(that));
		}
		SplitIntSet set = new SplitIntSet();
		for (IntIterator y = that.iterator(); y.hasNext(); ) {
			set.add(y.next());
		}
		return set;
	}
	
}
