/*
 * Exposes the slice [start, end) of a LongArray as a BigLongList without copying it, so list
 * position i reads array.get(start + i). Only reads are served: every mutating call, including
 * clone, throws UnsupportedOperationException. close does nothing and getSizeInBytes reports 0.
 * The constructor rejects only a negative length.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.List;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Simple implementation of just size, get, and iterator methods on a list.
 */
public final class ReadOnlyBigLongList implements BigLongList {


    /**
     * First array index of the view, inclusive.
     */
    private final long start;
    /**
     * Array index one past the view's last element; size is end - start.
     */
    private final long end;
    private final LongArray array;

    public ReadOnlyBigLongList(long start, long end, LongArray array) {
        this.start = start;
        this.end = end;
        this.array = array;
        // Example: start 5, end 3 gives length -2 and throws; start 5, end 5 gives an empty list.
        if (end - start < 0)
            throw new IllegalArgumentException(ErrorMessages.getMessage("NEGATIVE_LENGTH_LIST_CANNOT_BE_INSTANTIATED"));
    }

    @Override
    public void set(long index, long element) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("MUTATION_IS_NOT_SUPPORTED"));
    }

    @Override
    public long get(long index) {
        // Only the upper bound is checked here. Example: start 3, end 5 makes index 1 read array
        // position 4, and index 2 throws.
        if (start + index >= end ) {
            throw new IndexOutOfBoundsException("Given position " + index + " is out of the bounds of the list");
        }
        return array.get(start + index);
    }

    @Override
    public void add(long element) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("MUTATION_IS_NOT_SUPPORTED"));
    }

    @Override
    public void addAll(LongCollection collection) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("MUTATION_IS_NOT_SUPPORTED"));
    }

    @Override
    public boolean contains(long element) {
        // Scans array positions start through end - 1 directly, so the cost is linear in size.
        for (long i = start;
             i < end;
             i++) {

            if (array.get(i) == element) {
                return true;
            }

        }
        return false;
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("MUTATION_IS_NOT_SUPPORTED"));
    }

    @Override
    public boolean isEmpty() {
        return end == start;
    }

    @Override
    public long size() {
        return end - start;
    }

    @Override
    public LongIterator iterator() {
        return new LongIterator() {
            // The cursor holds array positions, not list positions, so it starts at start rather
            // than 0.
            long cursor = start;

            @Override
            public boolean hasNext() {
                return cursor < end;
            }

            @Override
            public Long next() {
                return nextLong();
            }

            @Override
            public long nextLong() {
                return array.get(cursor++);
            }

            public int skip(int i) {
                // Skips at most the remaining count. Example: with 3 elements left, skip(10)
                // advances 3 and returns 3.
                long skipped = ((end - cursor) < i) ? end - cursor : i;
                cursor += skipped;
                return (int) skipped;
            }
        };
    }

    @Override
    public void reserve(long size) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("MUTATION_IS_NOT_SUPPORTED"));
    }

    @Override
    public void resize(long newSize, boolean initialize) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("MUTATION_IS_NOT_SUPPORTED"));
    }

    @Override
    public BigLongList clone() {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("MUTATION_IS_NOT_SUPPORTED"));
    }

    @Override
    public void close() {
    }

    @Override
    public long getSizeInBytes() {
        return 0;
    }

    @Override
    public boolean equalsGenericList(List<Long> other) {
        // The other list's size is read as an int, and elements are compared by position through
        // get.
        int otherSize = other.size();
        if (otherSize != size()) {
            return false;
        }
        //TODO: optimize
        for (int i = 0; i < otherSize; i++) {
            // The Long from other is unboxed before the comparison, so values are compared
            // numerically rather than by reference.
            if (other.get(i) != get(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void swap(long a, long b) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("MUTATION_IS_NOT_SUPPORTED"));
    }


    public static BigLongList emptyList() {
        // The empty view has no backing array; get, contains and hasNext all stop at the empty
        // range before reaching it.
        return new ReadOnlyBigLongList(0, 0, null);
    }
}
