/*
 * Declares one allocation family per element type: plain and nullable arrays of a given length,
 * each with an overload taking an Initialize mode. Multi-byte arrays also take a bytes-per-value
 * width. It adds sequential and parallel clones for the primitive array types, converters from
 * Java values into its array types, and generic-array allocation by element Class. Callers
 * allocate every array through one factory, so the implementation chosen, such as the on-heap or
 * off-heap factory, decides which array classes they get back.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.UnsafeResource;
import oracle.pgx.runtime.util.UnsafeUtils;

/**
 * Memory allocation and basic operations for arrays.
 */
public interface DataStructureFactory {

    /**
     * Each type has a form without Initialize and one with it; the shorter form leaves the choice
     * of initial contents to the implementation.
     */
    ShortArray allocateShortArray(long length);

    NullableShortArray allocateNullableShortArray(long length);

    ShortArray allocateShortArray(long length, Initialize initialize);

    NullableShortArray allocateNullableShortArray(long length, Initialize initialize);

    IntArray allocateIntArray(long length);

    NullableIntArray allocateNullableIntArray(long length);

    IntArray allocateIntArray(long length, Initialize initialize);

    NullableIntArray allocateNullableIntArray(long length, Initialize initialize);

    DoubleArray allocateDoubleArray(long length);

    NullableDoubleArray allocateNullableDoubleArray(long length);

    DoubleArray allocateDoubleArray(long length, Initialize initialize);

    NullableDoubleArray allocateNullableDoubleArray(long length, Initialize initialize);

    FloatArray allocateFloatArray(long length);

    NullableFloatArray allocateNullableFloatArray(long length);

    FloatArray allocateFloatArray(long length, Initialize initialize);

    NullableFloatArray allocateNullableFloatArray(long length, Initialize initialize);

    LongArray allocateLongArray(long length);

    NullableLongArray allocateNullableLongArray(long length);

    LongArray allocateLongArray(long length, Initialize initialize);

    NullableLongArray allocateNullableLongArray(long length, Initialize initialize);

    BooleanArray allocateBooleanArray(long length);

    NullableBooleanArray allocateNullableBooleanArray(long length);

    BooleanArray allocateBooleanArray(long length, Initialize initialize);

    NullableBooleanArray allocateNullableBooleanArray(long length, Initialize initialize);

    ByteArray allocateByteArray(long length);

    NullableByteArray allocateNullableByteArray(long length);

    ByteArray allocateByteArray(long length, Initialize initialize);

    NullableByteArray allocateNullableByteArray(long length, Initialize initialize);

    /**
     * bytesPerValue sets how many bytes each of the length elements occupies.
     */
    MultiByteArray allocateMultiByteArray(long length, int bytesPerValue);

    NullableMultiByteArray allocateNullableMultiByteArray(long length, int bytesPerValue);

    MultiByteArray allocateMultiByteArray(long length, int bytesPerValue, Initialize initialize);

    NullableMultiByteArray allocateNullableMultiByteArray(long length, int bytesPerValue, Initialize initialize);

    /**
     * Each primitive type has a plain clone and a Parallel variant; both take an existing array
     * and return an array of the same interface type.
     */
    ShortArray cloneShortArray(ShortArray array);

    ShortArray cloneShortArrayParallel(ShortArray array);

    IntArray cloneIntArray(IntArray array);

    IntArray cloneIntArrayParallel(IntArray array);

    DoubleArray cloneDoubleArray(DoubleArray array);

    DoubleArray cloneDoubleArrayParallel(DoubleArray array);

    FloatArray cloneFloatArray(FloatArray array);

    FloatArray cloneFloatArrayParallel(FloatArray array);

    LongArray cloneLongArray(LongArray array);

    LongArray cloneLongArrayParallel(LongArray array);

    BooleanArray cloneBooleanArray(BooleanArray array);

    BooleanArray cloneBooleanArrayParallel(BooleanArray array);

    ByteArray cloneByteArray(ByteArray array);

    ByteArray cloneByteArrayParallel(ByteArray array);

    /**
     * Each convert overload turns Java values, given as varargs or an array, into the matching
     * array type of this factory.
     */
    ShortArray convert(short... input);

    IntArray convert(int... input);

    DoubleArray convert(double... input);

    FloatArray convert(float... input);

    LongArray convert(long... input);

    BooleanArray convert(boolean... input);

    ByteArray convert(byte... input);

    <E> GenericArray<E> allocateGenericArray(final long length, final Class<E> genericClass);

    <E> GenericArray<E> allocateGenericArray(final long length, final Class<E> genericClass, Initialize initialize);

    /**
     * The default ignores resource and calls UnsafeUtils.allocateMemory with bytes and the
     * initialize flag, returning its long result unchanged. Implementations can override it to
     * make use of resource.
     */
    default long allocateMemory(long bytes, boolean initialize, UnsafeResource resource) {
        return UnsafeUtils.allocateMemory(bytes, initialize);
    }

    <E> GenericArray<E> convert(final E[] input);
}
