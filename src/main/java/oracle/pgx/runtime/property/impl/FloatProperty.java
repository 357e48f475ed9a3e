/*
 * Holds one float per index in a FloatArray and offers plain reads and writes, bulk copy and fill,
 * and reductions. The atomic variants run compare-and-set retry loops on the array, while add, min
 * and max do a read followed by a separate write. Equality compares contents element by element,
 * and the hash is constant.
 */
package oracle.pgx.runtime.property.impl;

import java.util.concurrent.ForkJoinTask;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.FloatArray;

public final class FloatProperty extends SynchronizedMemoryResourceWrapper implements GmFloatProperty {


    /**
     * Public and final, so callers can reach the backing array directly. The same object is handed
     * to the superclass as the memory resource.
     */
    public final FloatArray array;

    public FloatProperty(long size) {
        this(DataStructureFactoryUtils.getDataStructureFactory().allocateFloatArray(size));
    }

    public FloatProperty(float[] array) {
        this(DataStructureFactoryUtils.getDataStructureFactory().convert(array));
    }

    public FloatProperty(FloatArray array) {
        super(array);
        this.array = array;
    }

    @Override
    public final float get(long idx) {
        return array.get(idx);
    }

    @Override
    public final void set(long idx, float val) {
        array.set(idx, val);
    }

    @Override
    public Float GET(long idx) {
        return get(idx);
    }

    @Override
    public void SET(long idx, Float val) {
        set(idx, val);
    }

    @Override
    public final long size() {
        return this.array.length();
    }

    @Override
    public FloatProperty clone() {

        return new FloatProperty(this.array.clone());
    }

    @Override
    public void setAll(long dstFrom, FloatArray src, long srcFrom, long numProps) {
        // Copies numProps floats from src at srcFrom into this property at dstFrom; the argument
        // order differs from copy.
        ArrayUtils.arrayCopySequential(src, srcFrom, array, dstFrom, numProps);
    }

    @Override
    public void copy(long fromIndex, GmProperty<Float> o, long toIndex, long length) {
        // Exact class match is required; any other GmProperty<Float> is rejected with
        // IllegalArgumentException.
        if (o.getClass() != FloatProperty.class) {
            throw new IllegalArgumentException();
        }
        FloatProperty other = (FloatProperty) o;
        ArrayUtils.arrayCopySequential(array, fromIndex, other.array, toIndex, length);
    }

    @Override
    public void fill(Float val, long fromIndex, long toIndex) {
        ArrayUtils.fillSequential(array, val, fromIndex, toIndex);
    }

    public FloatArray getFloatArray() {
        return this.array;
    }

    @Override
    public long getSizeInBytes() {
        // Four bytes per float, counting only the array; for example, 1,000 entries report 4,000
        // bytes.
        return size() * 4;
    }

    @Override public PropertyType getType() {
        return PropertyType.FLOAT;
    }

    @Override
    public void atomicAdd(long idx, float val) {
        // Adding zero cannot change the value, so the loop is skipped.
        if (val == 0) {
            return;
        }
        float oldVal;
        float newVal;

        // Retries until no other thread has changed the slot between the read and compareAndSet.
        // For example, two threads adding 1.0 to 2.0 both read 2.0. One stores 3.0, the other's
        // compareAndSet fails, and it rereads 3.0 and stores 4.0.
        do {
            oldVal = get(idx);
            newVal = oldVal + val;
        } while (!array.compareAndSet(idx, oldVal, newVal));
    }

    @Override
    public void atomicMult(long idx, float val) {
        if (val == 1) {
            return;
        }
        float oldVal;
        float newVal;

        do {
            oldVal = get(idx);
            newVal = oldVal * val;
        } while (!array.compareAndSet(idx, oldVal, newVal));
    }

    @Override
    public void atomicMin(long idx, float val) {
        float oldVal;
        float newVal;
        do {
            oldVal = get(idx);
            newVal = Math.min(oldVal, val);
            // If the slot already holds val or less, there is nothing to write, so it returns
            // without a compareAndSet.
            if (oldVal == newVal) {
                return;
            }
        } while (!array.compareAndSet(idx, oldVal, newVal));
    }

    @Override
    public void atomicMax(long idx, float val) {
        float oldVal;
        float newVal;
        do {
            oldVal = get(idx);
            newVal = Math.max(oldVal, val);
            if (oldVal == newVal) {
                return;
            }
        } while (!array.compareAndSet(idx, oldVal, newVal));
    }

    @Override
    public void add(long idx, float val) {
        // There is no compare-and-set here: a write by another thread between the get and the set
        // is lost. Use the atomic variants where threads share an index.
        float oldVal = get(idx);
        array.set(idx, oldVal + val);
    }

    @Override
    public void min(long idx, float val) {
        float oldVal = get(idx);
        array.set(idx, Float.min(oldVal, val));
    }

    @Override
    public void max(long idx, float val) {
        float oldVal = get(idx);
        array.set(idx, Float.max(oldVal, val));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        FloatProperty that = (FloatProperty) o;

        // Inside a ForkJoinPool worker the arrays are compared sequentially; elsewhere the
        // comparison runs in parallel.
        if (ForkJoinTask.inForkJoinPool()) {
            return ArrayUtils.arrayEqualsSequential(array, that.array);
        } else {
            return ArrayUtils.arrayEqualsParallel(array, that.array);
        }
    }

    @Override
    public int hashCode() {
        // A constant keeps equal properties hashing alike without scanning the array.
        return 42; // may cause linear runtime in hash tables... just make sure to avoid storing arrays in hashsets...
    }
}
