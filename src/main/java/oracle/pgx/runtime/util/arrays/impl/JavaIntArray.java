package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDataStructureFactory;

/**
 * Java primitive int array.
 */
public final class JavaIntArray extends AbstractJavaArray implements JavaArray<int[]>, IntArray {
    private int[] array;

    /**
     * Creates a new JavaIntArray.
     *
     * @param length of the array
     */
    public JavaIntArray(final long length) {
        // The length is narrowed with a plain int cast. The JavaDataStructureFactory allocate
        // methods range-check it first.
        this.array = new int[(int) length];
    }

    /**
     * Creates a new JavaIntArray. This contructor uses the provided int array directly and does not copy it.
     *
     * @param array the array to use internally
     */
    public JavaIntArray(final int[] array) {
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
    public final int get(final long idx) {
        // idx is narrowed with a plain int cast, so it must lie within int range.
        return this.array[(int) idx];
    }

    @Override
    public final void set(final long idx, final int value) {
        this.array[(int) idx] = value;
    }

    @Override
    public final long length() {
        return this.array.length;
    }

    @Override
    public final JavaIntArray clone() {
        return new JavaIntArray(array.clone());
    }

    @Override
    public final boolean compareAndSet(final long idx, final int oldVal, final int newVal) {
        // This is the raw byte offset of element idx. With 4-byte ints, idx 3 lies 12 bytes past
        // the array base.
        final long offset = UnsafeDataStructureFactory.INT_ARRAY_OFFSET + idx * UnsafeUtils.SIZE_OF_Int;
        return UnsafeUtils.compareAndSet(array, offset, oldVal, newVal);
    }

    @Override
    public int[] getJavaArray() {
        return this.array;
    }

}
