/*
 * Keeps a set of long values for each long index in compressed-row form: elem holds all values
 * back to back, and begin holds where each index's values start. add appends in non-decreasing
 * index order, skips duplicates within the current index and gives skipped indices empty ranges.
 * freeze then appends the closing offset that contains, size(idx) and isEmpty read as
 * begin[idx+1]. adjustSize grows the index range with empty sets, and the lock, free and close
 * methods do nothing.
 */
package oracle.pgx.runtime.property.impl;

import it.unimi.dsi.fastutil.longs.LongBigArrayBigList;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmSetProperty;

/**
 * Variably sized property that stores the values in a list. To store the offsets a second list is used.
 *
 */
public class VariableLongSetProperty extends GmSetProperty<Long> {

    /**
     * Index i's values sit in elem from begin[i] up to begin[i+1]; the public constructor seeds it
     * with 0 as index 0's start.
     */
    private final LongBigArrayBigList begin; // offset array
    private final LongBigArrayBigList elem;

    /**
     * Create a new property.
     */
    public VariableLongSetProperty() {
        begin = new LongBigArrayBigList();
        elem = new LongBigArrayBigList();
        begin.add(0);
    }

    /**
     * Takes both lists as given, without seeding an offset; clone passes its copies here.
     */
    private VariableLongSetProperty(LongBigArrayBigList begin, LongBigArrayBigList elem) {
        this.begin = begin;
        this.elem = elem;
    }

    public LongBigArrayBigList getBegin() {
        return begin;
    }

    public LongBigArrayBigList getValue() {
        return elem;
    }

    /**
     * Adjust size of the list.
     */
    public void adjustSize(long newIdxSize) {
        long oldSize = begin.size64() - 1;
        if (newIdxSize < oldSize) {
            throw new IllegalArgumentException("New size should be more than or equal to current size.");
        }

        begin.size(newIdxSize + 1);
        // Every offset from the old last one onward is set to the current value count, so added
        // indices get empty ranges; after freeze, begin [0,1,1,2] with adjustSize(5) becomes
        // [0,1,1,2,2,2].
        for (long i = oldSize; i < begin.size64(); i++) {
            begin.set(i, elem.size64());
        }
    }

    /**
     * add idx and val to the list
     */
    public void add(long idx, long val) {
        // From a fresh property, add(0,5) takes the last-index branch and stores 5, a second
        // add(0,5) finds 5 and returns, and add(2,7) pads begin to [0,1,1] and stores 7.
        if (idx >= begin.size64()) { // new offset is created
            // padding if nodes don't have any values
            for (long i = begin.size64(); i <= idx; i++) {
                begin.add(elem.size64());
            }
            // No duplicate check is needed here because idx has no values yet.
            elem.add(val);
        } else if (idx == begin.size64() - 1) { // last index
            // check whether the element exists already
            for (long i = begin.getLong(idx); i < elem.size64(); i++) {
                if (elem.getLong(i) == val) {
                    return;
                }
            }
            elem.add(val);
        } else {
            throw new IllegalArgumentException("Adding a string for earlier idx.");
        }
    }

    @Override
    public void add(long idx, Long val) {
        // Unboxing a null val throws NullPointerException.
        add(idx, val.longValue());
    }

    @Override
    public void freeze() {
        if (isAllocated()) {
            // isAllocated always returns true here, so each call appends the end offset of the
            // last index.
            begin.add(elem.size64());
        }
    }

    /**
     * check whether the list contains val
     */
    public boolean contains(long idx, long val) {
        long start = begin.getLong(idx);
        // For the last index this reads the offset that freeze appends.
        long end = begin.getLong(idx + 1);
        for (long i = start; i < end; i++) {
            if (val == elem.getLong(i)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean contains(long idx, Long val) {
        return contains(idx, val.longValue());
    }

    @Override
    public long size(long idx) {
        long start = begin.getLong(idx);
        long end = begin.getLong(idx + 1);
        return end - start;
    }

    @Override
    public boolean isEmpty(long idx) {
        return size(idx) == 0;
    }

    @Override
    public long size() {
        return begin.size64() - 1;
    }

    @Override
    public void close() {
    }

    @Override
    public GmSetProperty<Long> clone() {
        return new VariableLongSetProperty(begin.clone(), elem.clone());
    }

    @Override
    public PropertyType getType() {
        return PropertyType.LONG_SET;
    }

    @Override
    public long getSizeInBytes() {
        return begin.size64() * Long.BYTES + Long.BYTES + elem.size64() * Long.BYTES;
    }

    @Override
    public boolean isAllocated() {
        return true;
    }

    @Override
    public void free() {

    }

    @Override
    public void lock() {

    }

    @Override
    public boolean tryLock() {
        return true;
    }

    @Override
    public void unlock() {

    }
}
