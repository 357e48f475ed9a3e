package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDataStructureFactory;

/**
 * Java primitive double array.
 */
public final class JavaDoubleArray extends AbstractJavaArray implements JavaArray<double[]>, DoubleArray {
    private double[] array;

    /**
     * Creates a new JavaDoubleArray.
     *
     * @param length of the array
     */
    public JavaDoubleArray(final long length) {
        // The length is narrowed with a plain int cast. The JavaDataStructureFactory allocate
        // methods range-check it first.
        this.array = new double[(int) length];
    }

    /**
     * Creates a new JavaDoubleArray. This contructor uses the provided double array directly and does not copy it.
     *
     * @param array the array to use internally
     */
    public JavaDoubleArray(final double[] array) {
        this.array = array;
    }

    @Override
    public final void close() {
        // Close and free only drop the reference. Any later get, set, length or clone throws
        // NullPointerException.
        this.array = null;
    }

    @Override
    public final void free() {
        this.array = null;
    }

    @Override
    public final double get(final long idx) {
        // idx is narrowed with a plain int cast, so it must lie within int range.
        return this.array[(int) idx];
    }

    @Override
    public final void set(final long idx, final double value) {
        this.array[(int) idx] = value;
    }

    @Override
    public final long length() {
        return this.array.length;
    }

    @Override
    public final JavaDoubleArray clone() {
        return new JavaDoubleArray(array.clone());
    }

    @Override
    public final boolean compareAndSet(final long idx, final double oldVal, final double newVal) {
        // This is the raw byte offset of element idx. With 8-byte doubles, idx 3 lies 24 bytes
        // past the array base.
        final long offset = UnsafeDataStructureFactory.DOUBLE_ARRAY_OFFSET + idx * UnsafeUtils.SIZE_OF_Double;
        return UnsafeUtils.compareAndSet(array, offset, oldVal, newVal);
    }

    @Override
    public double[] getJavaArray() {
        return this.array;
    }
}
