package unnamed;

import java.io.Serializable;
import java.util.Arrays;

/**
 * <p>
 * This class implements a sparse array. It is sparse in the sense that by
 * default all entries of this array have a "default" value. I.e. for this array
 * {@code array}, {@code array.get(i) == default} for all non-negative {@code int i}.
 * </p>
 * <p>
 * The default value can't be changed.
 * In contrast to a HashMap, this class only supports non-negative integers as indices.
 * </p>
 */
public class SparseIntArray implements Serializable, IntStorage {


	/**
	 * The actual data of this sparse array
	 */
	private int[] values;

	/**
	 * The highest index that was ever used by this sparse array.
	 */
	public int highestIndex = -1;
	
	/**
	 * The default value
	 */
	private int defaultValue = -1;
	
	/**
	 * Create a new SparseIntArray; the argument is ignored.
	 */
	public SparseIntArray(byte defaultValue) {
		values = new int[1];
		values[0] = -1;
	}
	
	/**
	 * Create a new SparseIntArray
	 */
	public SparseIntArray() {
		values = new int[1];
		values[0] = -1;
	}
	

	/**
	 * Return the multiplication factor used to grow the underlying array.
	 */
	float getGrowthFactor() {
		return 1.5f;
	}

	@Override
	public final int get(final int x) {
		if (x < 0) {
			throw new IllegalArgumentException("illegal x: " + x);
		}
		// Indices below values.length read the stored slot; beyond it nothing was ever stored, so
		// the default is returned without growing.
		if (x < values.length) {
			return this.values[x];
		} else {
			return defaultValue;
		}
	}

	@Override
	public final void set(final int x, final int value) {
		if (x < 0) {
			throw new IllegalArgumentException("illegal x: " + x);
		}
		// Caps x at 2^29 - 1, which keeps 1.5 * x well inside int range when the array grows.
		if (x > 536870911) {
			throw new IllegalArgumentException("x is too big: " + x);
		}
		highestIndex = Math.max(highestIndex, x);
		// Storing the default past the end needs no slot, since get already returns it there, so
		// the array only grows for other values.
		if (value==defaultValue) {
			if (x >= this.values.length) {
				return;
			} else {
				this.values[x] = value;
			}
		} else {
			ensureCapacity(x);
			this.values[x] = value;
		}
	}

	/**
	 * Ensure that this sparse array has place for an element on the given x
	 * position. If there is no enough place, then resize the internal array.
	 */
	private void ensureCapacity(final int x) {
		if (x >= this.values.length) {
			int[] oldValues = this.values;
			// The new length is 1 + 1.5 * x, so x = 10 gives 16 slots and leaves room for later
			// indices without a resize on every set.
			this.values = new int[1 + (int) (getGrowthFactor() * x)];
			// Fill first, then copy, so only the slots beyond the old length keep the default.
			Arrays.fill(this.values, defaultValue);
			System.arraycopy(oldValues, 0, this.values, 0, oldValues.length);
		}
	}
}
