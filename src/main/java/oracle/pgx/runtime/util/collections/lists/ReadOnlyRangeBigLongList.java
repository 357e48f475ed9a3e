/*
 * Represents the consecutive longs start, start + 1, ..., end - 1 as a read-only BigLongList
 * computed on the fly with no backing storage. get(i) returns start + i, contains is a
 * constant-time range test, and the iterator counts upward from start. Mutating calls and clone
 * throw UnsupportedOperationException; close does nothing and getSizeInBytes reports 0.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.List;

import oracle.pgx.common.util.ErrorMessages;

/**
 * BigLongList like list of longs [start, start + 1, ..., end) (`end` is exclusive).
 * Implements only get, size, iterator and non-destructive methods such as contains and equalsGenericList.
 */
public final class ReadOnlyRangeBigLongList implements BigLongList {


    private final long start;
    private final long end;

    public ReadOnlyRangeBigLongList(long start, long end) {
        this.start = start;
        this.end = end;
        // Example: start 7, end 4 gives length -3 and throws; equal bounds give an empty list.
        if (end - start < 0)
            throw new IllegalArgumentException(ErrorMessages.getMessage("NEGATIVE_LENGTH_LIST_CANNOT_BE_INSTANTIATED"));
    }

    @Override
    public void set(long index, long element) {
        throw new UnsupportedOperationException(ErrorMessages.getMessage("MUTATION_IS_NOT_SUPPORTED"));
    }

    @Override
    public long get(long index) {
        // Example: start 10, end 13 makes get(2) return 12, while get(3) throws.
        if (start + index >= end ) {
            throw new IndexOutOfBoundsException("Given position " + index + " is out of the bounds of the list");
        }
        return start + index;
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
        // Example: with start 10, end 13, 10 and 12 are contained but 13 is not, since end is
        // exclusive.
        return start <= element && element < end;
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
            // The cursor is the next value itself, so nextLong returns it and then increments it.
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
                return cursor++;
            }

            public int skip(int i) {
                // Skips at most the values left. Example: with the cursor at 11 and end 13,
                // skip(5) advances 2 and returns 2.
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
        // Sizes are compared first, so a shorter or longer list fails before any element is read.
        int otherSize = other.size();
        if (otherSize != size()) {
            return false;
        }
        //TODO: optimize
        for (int i = 0; i < otherSize; i++) {
            // The Long from other is unboxed, so each element must equal start + i numerically.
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


}
