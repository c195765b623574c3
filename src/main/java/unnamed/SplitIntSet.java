/*
 * Holds a set of ints in two disjoint parts: a DenseIntSet of loose elements and a SparseIntSet
 * produced by SparseCompressor. Either part is null when it holds nothing, so both being null
 * means the set is empty. Mutators go through normalize or assignFrom, which re-split the elements
 * once there are about twenty or more. Whatever the compressor keeps goes into sparse and the rest
 * goes into dense. The sparse instance may be shared with another SplitIntSet because copying and
 * union hand the reference over, so it is replaced rather than edited, and sameSparse checks
 * reference equality to skip work on a shared part.
 */
package unnamed;

public class SplitIntSet implements IntSet {
	/**
	 * Elements outside sparse. Mutators keep this part disjoint from sparse, and size relies on
	 * that when it adds the two counts.
	 */
	private DenseIntSet dense;
	/**
	 * Compressed part. It can be the same instance as another SplitIntSet's, so methods here swap
	 * it out whole instead of changing it in place.
	 */
	private SparseIntSet sparse;

	public SplitIntSet() {}
	
	/**
	 * Copies the dense part, but the sparse reference is shared with other.
	 */
	public SplitIntSet(SplitIntSet other) {
		if (other == null) {
			throw new IllegalArgumentException("set is null");
		}
		if (other.dense != null) {
			this.dense = DenseIntSet.copyOf(other.dense);
		}
		this.sparse = other.sparse;
	}
	
	/**
	 * An empty interval leaves both parts null. Otherwise every element starts in dense, and
	 * normalize splits them when there are more than 20.
	 */
	public SplitIntSet(IntervalSet interval) {
		if (interval == null) {
			throw new IllegalArgumentException("s is null");
		}
		if (interval.size() == 0) {
			return;
		}
		this.dense = DenseIntSet.copyOf(interval);
		normalize();
	}

	public SplitIntSet(SparseIntSet s) {
		if (s == null) {
			throw new IllegalArgumentException("s is null");
		}
		assignFrom(s);
	}
	
	/**
	 * Replaces both parts from set. Under 20 elements everything goes to dense, so 5 elements give
	 * a dense part of 5 and a null sparse part. From 20 on, the compressor picks the sparse part
	 * and only the elements it left out are copied to dense. The early returns skip the final
	 * dense = null, so each branch ends with both fields decided.
	 */
	private void assignFrom(SparseIntSet set) {
		if (set.size() == 0) {
			this.sparse = null;
		} else if (set.size() < 20){
			this.sparse = null;
			this.dense = DenseIntSet.copyOf(set);
			return;
		} else {
			this.sparse = SparseCompressor.compress(set);
			// A compressed set with as many elements as the input leaves nothing over, and dense
			// ends null below.
			if (sparse.size() != set.size()) {
				SparseIntSet copy = new SparseIntSet(set);
				copy.removeAll(sparse);
				if (!copy.isEmpty()) {
					this.dense = DenseIntSet.copyOf(copy);
					return;
				}
			}
		}
		this.dense = null;
	}

	/**
	 * Re-splits once dense holds more than 20 elements. The union of both parts is compressed into
	 * a fresh sparse set, and whatever the compressor leaves out becomes the new dense part, or
	 * null if nothing is left. With 20 or fewer dense elements nothing changes.
	 */
	private void normalize() {
		if (dense == null || dense.size() <= 20) return;
		if (sparse == null) {
			SparseIntSet s = new SparseIntSet(dense);
			this.sparse = SparseCompressor.compress(s);
			s.removeAll(sparse);
			if (!s.isEmpty()) {
				this.dense = DenseIntSet.copyOf(s);
			} else {
				this.dense = null;
			}
		} else {
			// A new SparseIntSet is constructed from the old sparse part, so adding dense here
			// does not touch the possibly shared instance.
			SparseIntSet s = new SparseIntSet(sparse);
			s.addAll(dense);
			this.sparse = SparseCompressor.compress(s);
			s.removeAll(sparse);
			if (!s.isEmpty()) {
				this.dense = DenseIntSet.copyOf(s);
			} else {
				this.dense = null;
			}
		}
	}

	@Override
    public final boolean contains(int i) {
		return ((dense != null) && dense.contains(i))
			|| ((sparse != null) && sparse.contains(i));
	}

	@Override
	public final NodeSet intersect(NodeSet that) {
		if (that == null) {
			throw new IllegalArgumentException("null that");
		}
		// SparseIntSet and IntervalSet inputs are converted step by step until they reach the
		// SplitIntSet path. An IntervalSet becomes a SparseIntSet, and that is then wrapped.
		if (that instanceof SplitIntSet) {
			return intersectWith((SplitIntSet) that);
		}
		if (that instanceof SparseIntSet) {
			return intersect(new SplitIntSet((SparseIntSet) that));
		}
		if (that instanceof IntervalSet) {
			return intersect(new SparseIntSet(that));
		}
		// For any other type the result is a plain SparseIntSet holding each of this set's
		// elements that that also contains.
		SparseIntSet result = new SparseIntSet();
		for (IntIterator it = iterator(); it.hasNext(); ) {
			int element = it.next();
			if (that.contains(element)) {
				result.add(element);
			}
		}
		return result;
	}
	
	@Override
	public final NodeSet union(NodeSet other) {
		// unionWith on the empty result copies this set's dense part and shares its sparse part,
		// so this set itself is left unchanged.
		SplitIntSet result = new SplitIntSet();
		result.unionWith(this);
		result.addAll(other);
		return result;
	}
	
	private NodeSet intersectWith(SplitIntSet other) {
		// Merges both parts into one DenseIntSet, filters it against other and wraps the result in
		// a new SplitIntSet.
		DenseIntSet bits = toDense();
		bits.retainAll(other);
		return new SplitIntSet(bits);
	}
	
	@Override
    public final boolean isEmpty() {
		// Emptiness is read from the fields alone. remove, retainWith and addRange set a part to
		// null once it empties.
		if ((dense == null) && (sparse == null)) {
			return true;
		}
		return false;
	}

	@Override
    public final int size() {
		// Adding the two counts is correct only because the parts are kept disjoint.
		return 0 + ((dense == null) ? 0 : dense.size()) + ((sparse == null) ? 0 : sparse.size());
	}

	@Override
    public final IntIterator iterator() {
		// Yields dense elements first, then sparse ones.
		if (dense == null) {
			if (sparse == null) {
				return EmptyIntIterator.get();
			}
			return sparse.iterator();
		}
		if (sparse == null) {
			return dense.iterator();
		}
		return new ConcatIntIterator(dense.iterator(),sparse.iterator());
	}

	@Override
    public final void forEach(IntProcedure p) {
		if (dense != null) dense.forEach(p);
		if (sparse != null) sparse.forEach(p);
	}
	
	@Override
    public final int max() {
		// Starting at -1 makes an empty set report -1, which makes getLength return 0.
		int i = -1;
		if ((dense != null) && dense.size() > 0) {
			i = Math.max(i,dense.max());			
		}
		if (sparse != null) {
			i = Math.max(i,sparse.max());
		}
		return i;
	}
	
	@Override
    public final boolean sameAs(NodeSet that) {
		if (that == null) {
			throw new IllegalArgumentException("that == null");
		}
		if (that instanceof SplitIntSet) {
			SplitIntSet other = (SplitIntSet) that;
			// Sizes are compared first as a cheap rejection. After that, each combination of null
			// parts on both sides is handled: parts are compared directly when the layouts line
			// up, and otherwise one side is merged into a single set.
			if (size() != other.size()) return false;
			if (sparse == null) {
				if (dense == null) return true;
				if (other.sparse == null) {
					if (other.dense == null) {
						return dense.isEmpty();
					}
					return dense.sameAs(other.dense);
				}
				if (other.dense == null)
					return dense.sameAs(other.sparse);
				SparseIntSet diff = new SparseIntSet(other.sparse);
				diff.merge(other.dense);
				return dense.sameAs(diff);
			}
			if (dense == null) {
				if (other.dense == null) {
					return sparse.sameAs(other.sparse);
				}
				if (other.sparse == null) {
					return sparse.sameAs(other.dense);
				}
				DenseIntSet bits = other.toDense();
				return sparse.sameAs(bits);
			}
			if (other.sparse == null) {
				throw new CallSiteException();
			}
			if (other.dense == null) {
				return toDense().sameAs(other.sparse);
			}
			// When both share one sparse instance and their total sizes match, only the dense
			// parts need comparing.
			if (sparse == other.sparse) {
				return dense.sameAs(other.dense);
			}
			return toDense().sameAs(other.toDense());
		}
		if (that instanceof IntervalSet) {
			IntervalSet interval = (IntervalSet) that;
			if (size() != interval.size()) return false;
			if (sparse == null) {
				if (dense == null) {
					return true;
				}
				return dense.sameAs(interval);
			}
			return toDense().sameAs(interval);
		}
		if (that instanceof BitSetView) {
			// A BitSetView compares itself against a merged dense copy of this set.
			return that.sameAs(toDense());
		}
		if (that instanceof SparseIntSet) {
			SparseIntSet s = (SparseIntSet) that;
			if (size() != s.size()) return false;
			if (sparse == null) {
				if (dense == null) {
					return true;
				}
				return s.toDense().sameAs(dense);
			}
			if (dense == null) {
				return sparse.sameAs(s);
			}
			return toSparse().sameAs(s);
		}
		if (that instanceof ComplementSet) {
			// A complement set does the comparison from its own side.
			return that.sameAs(this);
		}
		// Unknown set types are reported and treated as different.
		DependencyPaths.report("unexpected class " + that.getClass());
		return false;
	}
	
	@Override
    public final void assign(NodeSet that) {
		// Copies the other set's dense part and shares its sparse instance. Any other type clears
		// this set and goes through addAll, which rebuilds the split.
		if (that instanceof SplitIntSet) {
			SplitIntSet other = (SplitIntSet) that;
			if (other.dense != null) {
				this.dense = DenseIntSet.copyOf(other.dense);
			} else {
				this.dense = null;
			}
			this.sparse = other.sparse;
			return;
		}
		dense = null; sparse = null;
		addAll(that);		
	}
	
	@Override
    public final boolean addAll(NodeSet that) {
		if (that == null) {
			throw new IllegalArgumentException("set == null");
		}
		// Dispatches on the runtime type so that each kind reaches a merge that keeps the split.
		// For other types, changed is set only by elements that were not already present.
		if (that instanceof SplitIntSet) {
			return unionWith((SplitIntSet) that);
		}
		if (that instanceof IntervalSet) {
			return addRange((IntervalSet) that);
		}
		if (that instanceof SparseIntSet) {
			return addAllSparse((SparseIntSet) that);
		}
		if (that instanceof SingleIntSet) {
			return addRange(new IntervalSet(that));
		}
		boolean changed = false;
		for (IntIterator it = that.iterator(); it.hasNext();) {
			int element = it.next();
			if (!contains(element)) {
				changed = true;
				add(element);
			}
		}
		return changed;
	}

	private boolean addAllSparse(SparseIntSet set) {
		// An empty receiver takes the split that assignFrom computes from set directly. Otherwise
		// both sides are merged into a sparse copy and re-split. For example, 15 current elements
		// plus 10 new ones give 25, so the compressor runs.
		assert sparse != set;
		if ((dense == null) && (sparse == null)) {
			assignFrom(set);
			return !set.isEmpty();
		}
		SparseIntSet merged = toSparse();
		boolean changed = merged.addAll(set);
		assignFrom(merged);
		return changed;
	}

	/**
	 * When dense is null, the interval is copied into dense minus anything sparse already holds,
	 * so the parts stay disjoint. An interval fully covered by sparse leaves dense null and
	 * reports no change.
	 */
	private boolean addRange(IntervalSet interval) {
		if (dense == null) {
			if (sparse == null) {
				if (!interval.isEmpty()) {
					this.dense = DenseIntSet.copyOf(interval);
					this.sparse = null;
					normalize();
					return true;
				}
				return false;
			}
			this.dense = DenseIntSet.copyOf(interval);
			this.dense.removeAll(sparse);
			if (this.dense.isEmpty()) {
				this.dense = null;
				return false;
			}
			normalize();
			return true;
		}
		if (sparse == null) {
			boolean changed = dense.addRange(interval);
			normalize();
			return changed;
		}
		// Growth is measured after removing sparse elements, so values already held in sparse do
		// not count as added.
		int oldSize = dense.size();
		dense.addRange(interval);
		dense.removeAll(sparse);
		boolean grew = dense.size() > oldSize;
		normalize();
		return grew;
	}
	
	/**
	 * Merges another SplitIntSet, reusing its sparse instance where possible instead of
	 * recompressing.
	 */
	private boolean unionWith(SplitIntSet other) {
		if (other.isEmpty()) return false;
		if (isEmpty()) {
			if (other.dense != null) {
				this.dense = DenseIntSet.copyOf(other.dense);
			}
			this.sparse = other.sparse;
			return true;
		}
		if (other.sparse == null) {
			return addRange(other.dense);
		}
		// When both sides share one sparse instance, only other's dense part can add anything.
		if (sameSparse(this, other)) {
		if (other.dense == null) return false;
			return addRange(other.dense);
		}
		if (other.dense == null) {
			// When this set's sparse part lies within other's, this set adopts other's sparse
			// instance and drops the dense elements it already covers. The change check compares
			// total sizes before and after.
			if ((sparse == null) || sparse.isSubsetOf(other.sparse)) {
				int oldSize = size();
				if (dense != null) {
					dense.removeAll(other.sparse);
					dense = dense.isEmpty() ? null : dense;
				}
				this.sparse = other.sparse;
				if (size() > oldSize) return true;
				return false;
			}
			// merge with both sparse
			SparseIntSet merged = toSparse();
			boolean changed = merged.addAll(other.sparse);
			if (changed) {
				// If the merge equals other's sparse part exactly, that instance is reused instead
				// of re-splitting.
				if (merged.sameAs(other.sparse)) {
					this.dense = null;
					this.sparse = other.sparse;
				} else {					
					assignFrom(merged);
				}
			}
			return changed;				
		}
		// merge with both sparse
		SparseIntSet merged = toSparse();
		SparseIntSet otherSparse = other.toSparse();
		boolean changed = merged.addAll(otherSparse);
		if (changed) {
			// When the union equals other's contents, other's layout is taken over: its dense part
			// is copied and its sparse part shared.
			if (merged.sameAs(otherSparse)) {
				this.dense = DenseIntSet.copyOf(other.dense);
				this.sparse = other.sparse;
			} else {
				assignFrom(merged);
			}
		}
		return changed;				
	}
	
	@Override
    public final boolean add(int i) {
		// New elements always go into dense. A value already in sparse is rejected first so the
		// parts stay disjoint. normalize runs only when dense existed before, since a freshly
		// created dense part holds a single element.
		if (dense == null) {
			if (sparse == null) {
				this.dense = DenseIntSet.empty();
				dense.add(i);
				return true;
			}
			if (sparse.contains(i)) {
				return false;
			}
			this.dense = DenseIntSet.empty();
			dense.add(i);
			return true;
		}
		if (sparse == null) {
			boolean added = this.dense.add(i);
			normalize();
			return added;
		}
		if (sparse.contains(i)) {
			return false;
		}
		boolean added = this.dense.add(i);
		normalize();
		return added;
	}

	@Override
    public final boolean remove(int i) {
		if ((dense != null) && dense.contains(i)) {
			dense.remove(i);
			if (dense.size() == 0) dense = null;
			return true;
		}
		if ((sparse != null) && sparse.contains(i)) {
			this.dense = toDense();
			dense.remove(i);
			if (dense.size() == 0) dense = null;
			this.sparse = null;
			normalize();
			return true;
		}
		return false;
	}
	
	@Override
    public final void retainAll(NodeSet that) {
		if (that instanceof SplitIntSet) {
			retainWith((SplitIntSet)that);
			return;
		}
		if (that instanceof SparseIntSet) {
			retainWith(new SplitIntSet((SparseIntSet)that));
			return;
		}
		// For other types, each element that is missing from that goes through remove.
		for (IntIterator it = iterator(); it.hasNext(); ) {
			int element = it.next();
			if (!that.contains(element)) {
				remove(element);
			}
		}
	}

	/**
	 * Keeps only the elements also in other. When both share one sparse instance, that part
	 * survives whole and only dense is filtered against other's dense, since dense is disjoint
	 * from sparse. With differing sparse parts, the set is rebuilt from either other's dense part
	 * or a merged sparse intersection.
	 */
	private void retainWith(SplitIntSet other) {		
		if (sparse != null) {
			if (!sameSparse(this,other)) {
				if (other.sparse == null) {
					if (other.dense == null) {
						this.dense = null; this.sparse = null;
						return;
					}
					DenseIntSet bits = DenseIntSet.copyOf(other.dense);
					bits.retainAll(this);
					this.sparse = null;
					if (bits.isEmpty()) {
						this.dense = null;
						return;
					}
					this.dense = bits;
					normalize();
					return;
				}
				//two sparse
				SparseIntSet retained = toSparse();
				retained.retainAll(other.toSparse());
				assignFrom(retained);
				return;
			}
			if (dense != null) {
				if (other.dense == null) {
					dense = null;
					return;
				}
				dense.retainAll(other.dense);
				if (dense.isEmpty()) dense = null;
			}
			return;
		}
		// Without a sparse part, dense is filtered against the whole of other.
		if (dense != null) {
			dense.retainAll(other);
			if (dense.isEmpty()) dense = null;
		}
	}
	
  /**
   * Merges both parts into one DenseIntSet. An empty set gives DenseIntSet.empty(), and a
   * sparse-only set goes through SetFactory.fromSparse.
   */
  final DenseIntSet toDense() {
		if (dense == null) {
			if (sparse == null) return DenseIntSet.empty();
			new SetFactory();
			return SetFactory.fromSparse(sparse);
		}
		if (sparse == null) return DenseIntSet.copyOf(dense);
		DenseIntSet bits = DenseIntSet.copyOf(dense);
		bits.addAll(sparse);
		return bits;		
	}

  /**
   * Merges both parts into a newly constructed SparseIntSet. getBounds, contains and the flag
   * methods work on this merged form.
   */
  final SparseIntSet toSparse() {
		if (dense == null) {
			if (sparse == null) return new SparseIntSet();
			return new SparseIntSet(sparse);
		}
		if (sparse == null) return new SparseIntSet(dense);
		SparseIntSet result = new SparseIntSet(sparse);
		result.merge(dense);
		return result;
	}


	@Override
    public final boolean replace(NodeSet from, NodeSet to) {
		// When from has no sparse part, or shares this set's sparse instance, only its dense part
		// can contribute, and it goes through replaceRange. Otherwise a copy of from filtered by
		// to is merged in.
		if (from instanceof SplitIntSet) {
			SplitIntSet other = (SplitIntSet) from;
			if (other.sparse == null) {
				if (other.dense == null) return false;
				return replaceRange(other.dense, to);
			}
			if (sparse == other.sparse) {
				if (other.dense == null) return false;
				return replaceRange(other.dense, to);
			}
			// 2 sparse sets
			SplitIntSet copy = new SplitIntSet(other);
			copy.retainAll(to);
			return unionWith(copy);			
		}
		// For non-SplitIntSet sources, the elements of from that are also in to are added.
		SparseIntSet retained = new SparseIntSet(from);
		retained.retainAll(to);
		return addAll(retained);
	}
	
	/**
	 * Splits on the same cases as addRange. With no sparse part, or with only a sparse part, the
	 * work moves into dense and DenseIntSet.replaceRange does it before normalize. With both parts
	 * present, the filtered interval is added through addAll.
	 */
	private boolean replaceRange(IntervalSet interval, NodeSet replacement) {
		if (sparse == null) {			
			if (dense == null) {
				dense = DenseIntSet.copyOf(interval);
				dense.retainAll(replacement);
				if (dense.size() == 0) dense = null;
				normalize();
				if (size() > 0) return true;
				return false;
			}
			boolean changed = dense.replaceRange(interval,replacement);
			normalize();
			return changed;
		}
		if (dense == null) {
			this.dense = DenseIntSet.copyOf(sparse);
			this.sparse = null;
			boolean changed = dense.replaceRange(interval, replacement);
			normalize();
			return changed;
		}
		DenseIntSet bits = DenseIntSet.copyOf(interval);
		bits.retainAll(replacement);
		return addAll(bits);		
	}

	@Override
    public final void forEachOf(NodeSet that, IntProcedure p) {
		// When both share one sparse instance, only this set's dense part is visited, filtered by
		// other's dense part when it has one. Otherwise each part is visited against other, the
		// sparse part against a merged sparse copy of other.
		if (that instanceof SplitIntSet) {
			SplitIntSet other = (SplitIntSet) that;
			if (sameSparse(this,other)) {
				if (dense != null) {
					if (other.dense != null) {
						dense.forEachOf(other.dense,p);
					} else {
						dense.forEach(p);
					}
				}
			} else {
				if (dense != null) dense.forEachOf(other,p);
				if (sparse != null) sparse.forEachOf(other.toSparse(),p);
			}
			return;
		}
		if (dense != null) dense.forEachOf(that,p);
		if (sparse != null) sparse.forEachOf(that,p);	
	}
	
	@Override
    public final Bounds getBounds() {
		return toSparse().getBounds();
	}

	@Override
    public final void setFlag(Flag on) {
		// Goes through a sparse copy and assign, which clears this set and rebuilds the split via
		// addAll and assignFrom.
		SparseIntSet copy = toSparse();
		copy.setFlag(on);
		assign(copy);
	}

	@Override
    public final void addAll(NodeSet other, Flag flag) {
		SparseIntSet copy = toSparse();
		copy.addAll(other, flag);
		assign(copy);
	}

	@Override
    public final int getLength() {
		// One past the largest element, which is 0 for an empty set.
		return max() + 1;
	}

	@Override
    public final boolean contains(NodeSet other) {
		return toSparse().contains(other);
	}
	
	@Override
	public String toString() {
		return toDense().toString();
	}
	
	/**
	 * Compares sparse references, not contents, so two null sparse parts also count as the same.
	 */
	private static boolean sameSparse(SplitIntSet a, SplitIntSet b) {
		if (b == null) {
			throw new IllegalArgumentException("b is null");
		}
		if (a.sparse == b.sparse) {
			return true;
		}
		return false;
	}
}
