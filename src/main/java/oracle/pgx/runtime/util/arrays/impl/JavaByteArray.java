package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ByteArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDataStructureFactory;

/**
 * Java primitive byte array.
 */
public final class JavaByteArray extends AbstractJavaArray implements JavaArray<byte[]>, ByteArray {
    private byte[] array;

    /**
     * Creates a new JavaByteArray.
     *
     * @param length of the array
     */
    public JavaByteArray(final long length) {
        // The length is narrowed with a plain int cast. The JavaDataStructureFactory allocate
        // methods range-check it first.
        this.array = new byte[(int) length];
    }

    /**
     * Creates a new JavaByteArray. This contructor uses the provided byte array directly and does not copy it.
     *
     * @param array the array to use internally
     */
    public JavaByteArray(final byte[] array) {
        this.array = array;
    }

    @Override
    public final void close() {
        // Close and free only drop the reference. Any later get, set, length, clone or
        // getJavaArray result is null-based.
        this.array = null;
    }

    @Override
    public final void free() {
        this.array = null;
    }

    @Override
    public final byte get(final long idx) {
        // idx is narrowed with a plain int cast, so it must lie within int range.
        return this.array[(int) idx];
    }

    @Override
    public final void set(final long idx, final byte value) {
        this.array[(int) idx] = value;
    }

    @Override
    public final long length() {
        return this.array.length;
    }

    @Override
    public final JavaByteArray clone() {
        return new JavaByteArray(array.clone());
    }

    @Override
    public final boolean compareAndSet(final long idx, final byte oldVal, final byte newVal) {
        // This is the raw byte offset of element idx from the array base. With one-byte elements,
        // idx 5 lies 5 bytes past the base.
        final long offset = UnsafeDataStructureFactory.BYTE_ARRAY_OFFSET + idx * UnsafeUtils.SIZE_OF_Byte;
        return UnsafeUtils.compareAndSet(array, offset, (short) oldVal, (short) newVal);
    }

    @Override
    public byte[] getJavaArray() {
        return this.array;
    }
}
