package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDataStructureFactory;

/**
 * Java primitive float array.
 */
public final class JavaFloatArray extends AbstractJavaArray implements JavaArray<float[]>, FloatArray {
    private float[] array;

    /**
     * Creates a new JavaFloatArray.
     *
     * @param length of the array
     */
    public JavaFloatArray(final long length) {
        // The length is narrowed with a plain int cast. The JavaDataStructureFactory allocate
        // methods range-check it first.
        this.array = new float[(int) length];
    }

    /**
     * Creates a new JavaFloatArray. This contructor uses the provided float array directly and does not copy it.
     *
     * @param array the array to use internally
     */
    public JavaFloatArray(final float[] array) {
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
    public final float get(final long idx) {
        // idx is narrowed with a plain int cast, so it must lie within int range.
        return this.array[(int) idx];
    }

    @Override
    public final void set(final long idx, final float value) {
        this.array[(int) idx] = value;
    }

    @Override
    public final long length() {
        return this.array.length;
    }

    @Override
    public final JavaFloatArray clone() {
        return new JavaFloatArray(array.clone());
    }

    @Override
    public final boolean compareAndSet(final long idx, final float oldVal, final float newVal) {
        // This is the raw byte offset of element idx. With 4-byte floats, idx 3 lies 12 bytes past
        // the array base.
        final long offset = UnsafeDataStructureFactory.FLOAT_ARRAY_OFFSET + idx * UnsafeUtils.SIZE_OF_Float;
        return UnsafeUtils.compareAndSet(array, offset, oldVal, newVal);
    }

    @Override
    public float[] getJavaArray() {
        return this.array;
    }

}
