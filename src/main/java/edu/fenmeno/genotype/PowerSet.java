/*
 * Enumerates every subset of a set's elements without building them. The elements are copied once
 * into an array, and each subset is a BitMaskSet whose int mask selects positions, bit i standing
 * for elts[i]. The outer iterator counts masks up from 0, or hands out their complements within
 * the n bits when reverse is set. Each BitMaskSet reads the shared array lazily for its size, hash
 * and iteration.
 */
package edu.fenmeno.genotype;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of powerset. The underlying list is implied by a bitmask where
 * the index of each selected item denotes the position of the corresponding
 * element in the original list have a '1' in the bitmask.
 * 
 * @param <T>
 */
public class PowerSet<T> extends AbstractCollection<PowerSet<T>.BitMaskSet>
        implements Collection<PowerSet<T>.BitMaskSet> {

    /**
     * A subset view defined entirely by its mask; it holds no elements and reads them from the
     * enclosing PowerSet's array.
     */
    public class BitMaskSet extends AbstractSet<T> implements Set<T> {
        final int mask;

        BitMaskSet(int mask) {
            this.mask = mask;
        }

        /**
         * Sums the hash codes of the selected elements, as Set requires of equal sets; mask 0b101
         * adds elts[0] and elts[2].
         */
        public int hashCode() {
            int i = 0;
            int mask = this.mask;
            int hashCode = 0;
            while (mask != 0) {
                if ((mask & 0x1) == 1) {
                    hashCode += elts[i].hashCode();
                }
                // The unsigned shift brings zeros in from the top, so a mask with bit 31 set still
                // reaches 0 and the loop ends.
                mask = mask >>> 1;
                i++;
            }
            return hashCode;
        }

        /**
         * Counts set bits one at a time: mask 0b1011 gives 3.
         */
        public int size() {
            int _size = 0;
            int _mask = mask;
            while (_mask != 0) {
                _size = _size + (_mask & 0x1);
                _mask = _mask >>> 1;
            }
            return _size;
        }

        public Iterator<T> iterator() {
            return new Iterator<T>() {
                int i = 0;
                int _mask = mask;

                // Skips zero bits to the next selected position, then steps past it so the next
                // call resumes after the element returned.
                public T next() {
                    while ((_mask & 0x1) == 0) {
                        i++;
                        _mask = _mask >>> 1;
                    }
                    T next = elts[i];
                    i++;
                    _mask = _mask >>> 1;
                    return next;
                }

                public boolean hasNext() {
                    if (_mask != 0) {
                        return true;
                    } else {
                        return false;
                    }
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

    }

    public Iterator<BitMaskSet> iterator() {
        return new Iterator<BitMaskSet>() {
            int i = 0;
            // Kept as a long so it can reach 2^32 when n is 32, which an int could not hold.
            long nvals = 0;

            public BitMaskSet next() {
                int old_mask = i;
                i++;
                nvals += 1;
                // Reverse mode yields the bitwise complement of the counter within the n element
                // bits; the counter still counts up from 0.
                if (reverse) {
                    // With n = 3 the masks run 7, 6, 5 ... 0, so the full set comes first and the
                    // empty set last.
                    return new BitMaskSet((int) (~(old_mask) & (trueSize - 1)));
                }
                return new BitMaskSet(old_mask);
            }

            public boolean hasNext() {
                if (nvals < trueSize) {
                    return true;
                } else {
                    return false;
                }
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private final T[] elts;
    private final int size;
    /**
     * 2^n as a long; unlike size it stays correct when n is 32, and it alone bounds the iteration.
     */
    private final long trueSize;
    private final int hashCode;
    private final int n;
    private final boolean reverse;
    /**
     * getMax reports this as a limit on n, although the constructors accept n up to 32.
     */
    private final static int intsize = Integer.SIZE - 1;
    
    public static int getMax(){
    	return intsize;
    }

    /** Create a power set from a set */
    public PowerSet(Set<T> source) throws Exception {
        n = source.size();
        elts = (T[]) source.toArray();
        if (n < Integer.SIZE) {
            size = (1 << n);
        } else if (n == Integer.SIZE) {
            // 2^32 does not fit in an int, so size reports 0 and callers must use trueSize.
            size = 0;
        } else {
            throw new Exception("Too Many Elements for PowerSet 2^" + n);
        }
        trueSize = (1L << n);
        // Computed once; each element lies in 2^(n-1) of the subsets, hence the factor.
        hashCode = (1 << (n - 1)) * Arrays.hashCode(elts);
        reverse = false;
    }
    
    /** Create a power set from a set with reverse enumeration */
    public PowerSet(Set<T> source, boolean reverseDirectionOfCounting) throws Exception {
        n = source.size();
        elts = (T[]) source.toArray();
        if (n < Integer.SIZE) {
            size = (1 << n);
        } else if (n == Integer.SIZE) {
            size = 0;
        } else {
            throw new Exception("Too Many Elements for PowerSet 2^" + n);
        }
        trueSize = (1L << n);
        // With no elements the shift count n - 1 would be -1, so the hash is fixed at 0.
        if( n==0){
        	hashCode = 0;
        }
        else{
        	hashCode = (1 << (n - 1)) * Arrays.hashCode(elts);
        }
        reverse = reverseDirectionOfCounting;
    }

    public int hashCode() {
        return hashCode;
    }

    /**
     * Compares element arrays in order; the reverse flag takes no part.
     */
    public boolean equals(Object e) {
        return e instanceof PowerSet && Arrays.equals(elts, ((PowerSet<?>) e).elts);
    }

    public int size() {
        return size;
    }

    public long trueSize() {
        return trueSize;
    }

}
