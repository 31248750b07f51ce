package edu.fenmeno.genotype;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Single use: iterator() returns this, so once the combinations are used up, another for-each over
 * the same object yields nothing.
 */
public class binomialCombinations implements Iterator<int[]>, Iterable<int[]> {
    /**
     * This class implements a little Iterator that walks through every way of
     * choosing k out of n positions. Rows (n) and column (k) are from Pascal's
     * triangle.
     * 
     * <pre>
     *             1 = 0
     *           1   1 = 1
     *         1   2   1 = 2
     *       1   3   3   1 = 3  ...n rows from zero
     *     1   4   6   4   1 = 4
     *   1   5   10  10  5   1 = 5
     *  ... ..  ..  ..  ..  ...
     * ...k columns, from zero
     * </pre>
     * 
     * Each step returns an n long array with k entries set to 1.
     */

    private int[] currentIdxs; // this array is k long and marks the next set
    // bits
    private final int[] lastIdxs; // last array of k selected indexes
    private int n; // number of entries n: total set bit pattern width
    private int k; // number of selection k: the number of set bits

    /**
     * Throws for k outside 0..n. With k equal to n there is exactly one pattern, all ones.
     */
    public binomialCombinations(int _k, int _n) throws Exception {
	this.k = _k;
	this.n = _n;
	if (k < 0 || k > n) {
	    throw new Exception(
		    "edu.fenmeno.genotype.binomialCoeficient: k="
			    + k
			    + " out of range: needs to be between 0 and "
			    + n);
	}
	this.currentIdxs = new int[k];
	this.lastIdxs = new int[k];
	for (int i = 0; i < k; i++) {
	    this.currentIdxs[i] = i;
	    this.lastIdxs[i] = n - k + i;
	}
	// With k of zero nothing is returned, not even the all-zero pattern, because a null selection
	// makes hasNext false.
	if (k == 0) {
	    currentIdxs = null;
	}
    }

    @Override
    /**
     * return true when there is a set of values
     */
    public boolean hasNext() {
	if (currentIdxs != null) {
	    return true;
	} else {
	    return false;
	}
    }

    @Override
    public Iterator<int[]> iterator() {
	return this;
    }

    @Override
    /**
     * Return an array with only k values set to 1, all the rest are 0.
     */
    public int[] next() {
	// Test if there are any more elements
	// that indicate the selection pattern
	if (!hasNext())
	    throw new NoSuchElementException();

	// set the selected positions to 1
	// and then advance the selection pattern
	int[] currentCombination = new int[n];
	// Each call fills a new array before advancing. For n=4, k=2 the order is 1100, 1010, 1001,
	// 0110, 0101, 0011.
	for (int i1 : currentIdxs)
	    currentCombination[i1] = 1;
	setNextIndexes();

	return currentCombination;
    }

    @Override
    public void remove() {
	throw new UnsupportedOperationException();
    }

    /**
     * Advance the selection array
     */
    private void setNextIndexes() {
	// search from the end for the first index that has not yet reached
	// its highest possible position
	int idx = k - 1;
	// idx and lastIdx step down together, so index idx is at its top when it equals n-k+idx. With
	// n=4, {0,3} moves to {1,2}.
	for (int lastIdx = n - 1; idx >= 0; idx--, lastIdx--) {
	    // if the index is already the last one, move on to the one before
	    if (currentIdxs[idx] == lastIdx)
		continue;
	    // you get here you got at least 1 to increase
	    currentIdxs[idx]++;
	    // the indexes after it follow on continuously
	    for (int off = idx + 1; off < currentIdxs.length; off++)
		currentIdxs[off] = currentIdxs[off - 1] + 1;
	    return; // done, only increase one idx at a time
	}

	// no index could be advanced: all combinations have been returned
	currentIdxs = null;
    }

}
