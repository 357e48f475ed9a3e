/*
 * Stores one boolean per index in a BooleanArray and passes that same array to the superclass, so
 * the lock, close and free operations act on the storage this class reads and writes. The boxed
 * GET and SET delegate to the primitive get and set, and range copies and fills run sequentially
 * through ArrayUtils.
 */
package oracle.pgx.runtime.property.impl;

import java.util.concurrent.ForkJoinTask;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

public class BooleanProperty extends SynchronizedMemoryResourceWrapper implements GmBooleanProperty {

    /**
     * Exposed both directly and through getBooleanArray; the two give the same instance.
     */
    public final BooleanArray array;

    public BooleanProperty(long size) {
        this(DataStructureFactoryUtils.getDataStructureFactory().allocateBooleanArray(size));
    }

    public BooleanProperty(boolean[] array) {
        this(DataStructureFactoryUtils.getDataStructureFactory().convert(array));
    }

    public BooleanProperty(BooleanArray array) {
        super(array);
        this.array = array;
    }

    @Override
    public boolean get(long idx) {
        return this.array.get(idx);
    }

    @Override
    public void set(long idx, boolean val) {
        this.array.set(idx, val);
    }

    @Override
    public Boolean GET(long idx) {
        return get(idx);
    }

    @Override
    public void SET(long idx, Boolean val) {
        set(idx, val);
    }

    @Override
    public long size() {
        return this.array.length();
    }

    @Override
    public BooleanProperty clone() {
        return new BooleanProperty(this.array.clone());
    }

    @Override
    public void setAll(long dstFrom, BooleanArray src, long srcFrom, long numProps) {
        ArrayUtils.arrayCopySequential(src, srcFrom, this.array, dstFrom, numProps);
    }

    @Override
    public void copy(long fromIndex, GmProperty<Boolean> o, long toIndex, long length) {
        // Requires the exact class, so subclasses are rejected too. Values flow from this property
        // into o, starting at fromIndex here and at toIndex in o.
        if (o.getClass() != BooleanProperty.class) {
            throw new IllegalArgumentException();
        } else {
            BooleanProperty other = (BooleanProperty) o;
            ArrayUtils.arrayCopySequential(this.array, fromIndex, other.array, toIndex, length);
        }
    }

    @Override
    public void fill(Boolean val, long fromIndex, long toIndex) {
        ArrayUtils.fillSequential(this.array, val.booleanValue(), fromIndex, toIndex);
    }

    public BooleanArray getBooleanArray() {
        return this.array;
    }

    @Override
    public long getSizeInBytes() {
        // One byte per entry is assumed, so 1,000 entries report 1,000 bytes.
        return size() * 1;
    }

    @Override
    public PropertyType getType() {
        return PropertyType.BOOLEAN;
    }

    @Override
    public void atomicAnd(long idx, boolean newVal) {
        // Writes only when the stored value changes: AND with false clears a true entry, and AND
        // with true leaves the entry untouched.
        if (!newVal && get(idx)) {
            set(idx, false);
        }
    }

    @Override
    public void atomicOr(long idx, boolean newVal) {
        // Writes only when a false entry turns true; OR with false never writes.
        if (newVal && !get(idx)) {
            set(idx, true);
        }
    }

    @Override
    public void and(long idx, boolean newVal) {
        set(idx, newVal && get(idx));
    }

    @Override
    public void or(long idx, boolean newVal) {
        set(idx, newVal || get(idx));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BooleanProperty that = (BooleanProperty) o;

        // Compares sequentially when already running inside a fork-join pool and in parallel
        // otherwise.
        if (ForkJoinTask.inForkJoinPool()) {
            return ArrayUtils.arrayEqualsSequential(this.array, that.array);
        } else {
            return ArrayUtils.arrayEqualsParallel(this.array, that.array);
        }
    }

    @Override
    public int hashCode() {
        // A constant hash keeps equal properties hashing alike without scanning the array, at the
        // cost of putting every instance in the same bucket.
        return 42;
    }
}
