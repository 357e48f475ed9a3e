/*
 * Implements the array factory contract with plain Java heap arrays, so every element count must
 * fit in an int. Plain allocations pass the requested long length through toIntExact before
 * building the typed wrapper. Each nullable variant pairs such a value array with an
 * AtomicLongBitSet of the same length, built with this factory. Overloads taking an Initialize
 * argument ignore it and delegate to the matching overload without it. Clone methods size a new
 * Java array from the source's length and copy into it sequentially or in parallel through
 * ArrayUtils, while convert methods wrap arrays the caller supplies.
 */
package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.ByteArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;
import oracle.pgx.runtime.util.arrays.NullableMultiByteArray;
import oracle.pgx.runtime.util.arrays.ShortArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

import org.apache.commons.lang3.NotImplementedException;

/**
 * DataStructureFactory implementation based on Java primitive arrays.
 */
public class JavaDataStructureFactory implements DataStructureFactory {

    /**
     * Narrows a length to int and rejects any value outside the int range. For example,
     * 3_000_000_000L casts to -1294967296, which differs from the input, so an
     * IllegalArgumentException with the INDEX_OVERFLOW message is thrown instead of an array of
     * the wrong size being allocated. A negative length inside the int range passes through
     * unchanged.
     */
    private static int toIntExact(final long index) {
        final int intIndex = (int) index;
        // The comparison widens intIndex back to long, and only values already in the int range
        // survive that round trip unchanged.
        if (intIndex != index) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("INDEX_OVERFLOW", new Object[] {"JavaDataStructureFactory"}));
        }
        return intIndex;
    }

    /**
     * Routing the length through toIntExact makes a length above Integer.MAX_VALUE fail with the
     * overflow message instead of being truncated.
     */
    @Override
    public JavaShortArray allocateShortArray(final long length) {
        return new JavaShortArray(toIntExact(length));
    }

    /**
     * Both the bit set and the value array from allocateShortArray receive the same length. The
     * bit set is built first, with the raw long length and this factory.
     */
    @Override
    public JavaNullableShortArray allocateNullableShortArray(final long length) {
        final AtomicLongBitSet bitSet = new AtomicLongBitSet(length, this);
        return new JavaNullableShortArray(allocateShortArray(length), bitSet);
    }

    @Override
    public JavaShortArray allocateShortArray(final long length, final Initialize initialize) {
        // Java primitive arrays are always 0-initialized
        return allocateShortArray(length);
    }

    /**
     * The Initialize argument is never consulted, so the result is built exactly as by the
     * one-argument overload.
     */
    @Override
    public JavaNullableShortArray allocateNullableShortArray(final long length, final Initialize initialize) {
        return allocateNullableShortArray(length);
    }

    /**
     * A length of 0 is accepted and yields an empty JavaIntArray whose length() returns 0.
     */
    @Override
    public JavaIntArray allocateIntArray(final long length) {
        return new JavaIntArray(toIntExact(length));
    }

    @Override
    public JavaNullableIntArray allocateNullableIntArray(final long length) {
        final AtomicLongBitSet bitSet = new AtomicLongBitSet(length, this);
        return new JavaNullableIntArray(allocateIntArray(length), bitSet);
    }

    @Override
    public JavaIntArray allocateIntArray(final long length, final Initialize initialize) {
        // Java primitive arrays are always 0-initialized
        return allocateIntArray(length);
    }

    @Override
    public JavaNullableIntArray allocateNullableIntArray(final long length, final Initialize initialize) {
        return allocateNullableIntArray(length);
    }

    @Override
    public JavaDoubleArray allocateDoubleArray(final long length) {
        return new JavaDoubleArray(toIntExact(length));
    }

    /**
     * A nullable allocation builds two structures, so its footprint is the double array plus the
     * bit set created through this factory.
     */
    @Override
    public JavaNullableDoubleArray allocateNullableDoubleArray(final long length) {
        final AtomicLongBitSet bitSet = new AtomicLongBitSet(length, this);
        return new JavaNullableDoubleArray(allocateDoubleArray(length), bitSet);
    }

    @Override
    public JavaDoubleArray allocateDoubleArray(final long length, final Initialize initialize) {
        // Java primitive arrays are always 0-initialized
        return allocateDoubleArray(length);
    }

    @Override
    public JavaNullableDoubleArray allocateNullableDoubleArray(final long length, final Initialize initialize) {
        return allocateNullableDoubleArray(length);
    }

    @Override
    public JavaFloatArray allocateFloatArray(final long length) {
        return new JavaFloatArray(toIntExact(length));
    }

    @Override
    public JavaNullableFloatArray allocateNullableFloatArray(final long length) {
        final AtomicLongBitSet bitSet = new AtomicLongBitSet(length, this);
        return new JavaNullableFloatArray(allocateFloatArray(length), bitSet);
    }

    @Override
    public JavaFloatArray allocateFloatArray(final long length, final Initialize initialize) {
        // Java primitive arrays are always 0-initialized
        return allocateFloatArray(length);
    }

    @Override
    public JavaNullableFloatArray allocateNullableFloatArray(final long length, final Initialize initialize) {
        return allocateNullableFloatArray(length);
    }

    /**
     * The elements are longs, but the element count is still capped at Integer.MAX_VALUE by
     * toIntExact.
     */
    @Override
    public JavaLongArray allocateLongArray(final long length) {
        return new JavaLongArray(toIntExact(length));
    }

    @Override
    public JavaNullableLongArray allocateNullableLongArray(final long length) {
        final AtomicLongBitSet bitSet = new AtomicLongBitSet(length, this);
        return new JavaNullableLongArray(allocateLongArray(length), bitSet);
    }

    @Override
    public JavaLongArray allocateLongArray(final long length, final Initialize initialize) {
        // Java primitive arrays are always 0-initialized
        return allocateLongArray(length);
    }

    @Override
    public JavaNullableLongArray allocateNullableLongArray(final long length, final Initialize initialize) {
        return allocateNullableLongArray(length);
    }

    @Override
    public JavaBooleanArray allocateBooleanArray(final long length) {
        return new JavaBooleanArray(toIntExact(length));
    }

    @Override
    public JavaNullableBooleanArray allocateNullableBooleanArray(final long length) {
        final AtomicLongBitSet bitSet = new AtomicLongBitSet(length, this);
        return new JavaNullableBooleanArray(allocateBooleanArray(length), bitSet);
    }

    @Override
    public JavaBooleanArray allocateBooleanArray(final long length, final Initialize initialize) {
        // Java primitive arrays are always 0-initialized
        return allocateBooleanArray(length);
    }

    @Override
    public JavaNullableBooleanArray allocateNullableBooleanArray(final long length, final Initialize initialize) {
        return allocateNullableBooleanArray(length);
    }

    /**
     * compareAndSet on the returned JavaByteArray works directly on the backing byte[] through
     * UnsafeUtils, at BYTE_ARRAY_OFFSET plus idx times the byte size.
     */
    @Override
    public JavaByteArray allocateByteArray(final long length) {
        return new JavaByteArray(toIntExact(length));
    }

    @Override
    public JavaNullableByteArray allocateNullableByteArray(final long length) {
        final AtomicLongBitSet bitSet = new AtomicLongBitSet(length, this);
        return new JavaNullableByteArray(allocateByteArray(length), bitSet);
    }

    @Override
    public JavaByteArray allocateByteArray(final long length, final Initialize initialize) {
        // Java primitive arrays are always 0-initialized
        return allocateByteArray(length);
    }

    @Override
    public JavaNullableByteArray allocateNullableByteArray(final long length, final Initialize initialize) {
        return allocateNullableByteArray(length);
    }

    @Override
    public MultiByteArray allocateMultiByteArray(final long length, final int typeSize) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public NullableMultiByteArray allocateNullableMultiByteArray(final long length, final int typeSize) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public MultiByteArray allocateMultiByteArray(final long length, final int typeSize, final Initialize initialize) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public NullableMultiByteArray allocateNullableMultiByteArray(final long length, final int typeSize,
            Initialize initialize) {
        throw new NotImplementedException("not implemented");
    }

    /**
     * The copy's length is read from the source, and ArrayUtils.arrayCopySequential copies the
     * elements into it. The result is a Java-heap array whatever ShortArray implementation the
     * source uses.
     */
    @Override
    public JavaShortArray cloneShortArray(final ShortArray source) {
        final JavaShortArray newArray = new JavaShortArray(source.length());
        ArrayUtils.arrayCopySequential(source, newArray);
        return newArray;
    }

    /**
     * Differs from cloneShortArray only in copying through ArrayUtils.arrayCopyParallel instead of
     * the sequential copy.
     */
    @Override
    public JavaShortArray cloneShortArrayParallel(final ShortArray source) {
        final JavaShortArray newArray = new JavaShortArray(source.length());
        ArrayUtils.arrayCopyParallel(source, newArray);
        return newArray;
    }

    @Override
    public JavaIntArray cloneIntArray(final IntArray source) {
        final JavaIntArray newArray = new JavaIntArray(source.length());
        ArrayUtils.arrayCopySequential(source, newArray);
        return newArray;
    }

    @Override
    public JavaIntArray cloneIntArrayParallel(final IntArray source) {
        final JavaIntArray newArray = new JavaIntArray(source.length());
        ArrayUtils.arrayCopyParallel(source, newArray);
        return newArray;
    }

    @Override
    public JavaDoubleArray cloneDoubleArray(final DoubleArray source) {
        final JavaDoubleArray newArray = new JavaDoubleArray(source.length());
        ArrayUtils.arrayCopySequential(source, newArray);
        return newArray;
    }

    @Override
    public JavaDoubleArray cloneDoubleArrayParallel(final DoubleArray source) {
        final JavaDoubleArray newArray = new JavaDoubleArray(source.length());
        ArrayUtils.arrayCopyParallel(source, newArray);
        return newArray;
    }

    @Override
    public JavaFloatArray cloneFloatArray(final FloatArray source) {
        final JavaFloatArray newArray = new JavaFloatArray(source.length());
        ArrayUtils.arrayCopySequential(source, newArray);
        return newArray;
    }

    @Override
    public JavaFloatArray cloneFloatArrayParallel(final FloatArray source) {
        final JavaFloatArray newArray = new JavaFloatArray(source.length());
        ArrayUtils.arrayCopyParallel(source, newArray);
        return newArray;
    }

    /**
     * Accepts any LongArray implementation and returns a newly allocated JavaLongArray, so the
     * primitive elements of the clone are independent of the source's storage.
     */
    @Override
    public JavaLongArray cloneLongArray(final LongArray source) {
        final JavaLongArray newArray = new JavaLongArray(source.length());
        ArrayUtils.arrayCopySequential(source, newArray);
        return newArray;
    }

    @Override
    public JavaLongArray cloneLongArrayParallel(final LongArray source) {
        final JavaLongArray newArray = new JavaLongArray(source.length());
        ArrayUtils.arrayCopyParallel(source, newArray);
        return newArray;
    }

    @Override
    public JavaBooleanArray cloneBooleanArray(final BooleanArray source) {
        final JavaBooleanArray newArray = new JavaBooleanArray(source.length());
        ArrayUtils.arrayCopySequential(source, newArray);
        return newArray;
    }

    @Override
    public JavaBooleanArray cloneBooleanArrayParallel(final BooleanArray source) {
        final JavaBooleanArray newArray = new JavaBooleanArray(source.length());
        ArrayUtils.arrayCopyParallel(source, newArray);
        return newArray;
    }

    @Override
    public JavaByteArray cloneByteArray(final ByteArray source) {
        final JavaByteArray newArray = new JavaByteArray(source.length());
        ArrayUtils.arrayCopySequential(source, newArray);
        return newArray;
    }

    @Override
    public JavaByteArray cloneByteArrayParallel(final ByteArray source) {
        final JavaByteArray newArray = new JavaByteArray(source.length());
        ArrayUtils.arrayCopyParallel(source, newArray);
        return newArray;
    }

    /**
     * Wraps the given array as it is. Called with varargs, such as convert((short) 1, (short) 2),
     * the language builds a fresh two-element array, whereas passing an existing short[] hands
     * over that very array.
     */
    @Override
    public JavaShortArray convert(final short... array) {
        return new JavaShortArray(array);
    }

    /**
     * JavaIntArray keeps the passed int[] without copying, so writes through the wrapper and
     * through the caller's reference change the same elements. Closing the wrapper only drops the
     * wrapper's own reference.
     */
    @Override
    public JavaIntArray convert(final int... array) {
        return new JavaIntArray(array);
    }

    @Override
    public JavaDoubleArray convert(final double... array) {
        return new JavaDoubleArray(array);
    }

    @Override
    public JavaFloatArray convert(final float... array) {
        return new JavaFloatArray(array);
    }

    @Override
    public JavaLongArray convert(final long... array) {
        return new JavaLongArray(array);
    }

    @Override
    public JavaBooleanArray convert(final boolean... array) {
        return new JavaBooleanArray(array);
    }

    @Override
    public JavaByteArray convert(final byte... array) {
        return new JavaByteArray(array);
    }

    /**
     * Array.newInstance creates an array whose runtime component type is type, so every element
     * starts as null. Storing an object that is not assignable to type fails with
     * ArrayStoreException.
     */
    @Override
    public <E> JavaGenericArray<E> allocateGenericArray(final long length, final Class<E> type) {
        return new JavaGenericArray<>(toIntExact(length), type);
    }

    @Override
    public <E> JavaGenericArray<E> allocateGenericArray(final long length, final Class<E> type,
            final Initialize initialize) {
        // Java arrays are always default-initialized
        return allocateGenericArray(length, type);
    }

    /**
     * The element type reported later comes from the argument's runtime component type, not from
     * E. An Object[] typed as E[] reports Object.class, while a String[] reports String.class.
     */
    @Override
    public <E> JavaGenericArray<E> convert(final E[] array) {
        return new JavaGenericArray<>(array);
    }

}
