/*
 * Builds off-heap arrays for each primitive type, plus nullable variants, clones and conversions
 * from Java arrays, and registers each array it builds directly with the AllocationTracker that
 * the instance holds. Each nullable variant pairs a value array, made by the matching allocate
 * method, with an AtomicLongBitSet of the same length that is given this factory. For generic
 * arrays, the exact type Date gets an UnsafeDateArray, whose backing long array is the part that
 * gets registered. Any other element type falls back to an array backed by Java arrays, which is
 * not registered. The fallback picks a flat or 2D form by comparing the length with a static
 * threshold that init copies from a RuntimeConfig.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import java.util.Date;

import javax.inject.Inject;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.ByteArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.ShortArray;
import oracle.pgx.runtime.util.arrays.array2d.JavaGenericArray2D;
import oracle.pgx.runtime.util.arrays.impl.JavaGenericArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

/**
 * A factory for creating various data structures based on {@link sun.misc.Unsafe} (off-heap memory).
 */
public final class UnsafeDataStructureFactory implements DataStructureFactory {
    private static final Logger LOG = LoggerFactory.getLogger(UnsafeDataStructureFactory.class);
    /**
     * Static, so one value is shared by every factory instance. It holds the config field's
     * default until init runs, and it is read only when choosing the fallback array form.
     */
    private static int largeArrayThreshold = (int) RuntimeConfig.Field.LARGE_ARRAY_THRESHOLD.getDefaultVal();
    /**
     * Receives every array this instance builds directly. The wrapper objects returned by the
     * nullable methods are not passed to it, but their value arrays are, because those come from
     * the non-nullable allocate methods.
     */
    private final AllocationTracker allocationTracker;

    /**
     * Sets the large array threshold from the given configuration.
     * <p>
     * Should be called upon system initialization. Can safely be called twice.
     * @param config the runtime configuration
     */
    @Inject
    public static void init(RuntimeConfig config) {
        // Overwrites the shared static field, so the last call wins and later fallback allocations
        // in every instance use the new value; arrays already built keep their form.
        largeArrayThreshold = config.getLargeArrayThreshold();
    }

    /**
     * Obtained once, when the class is loaded, and shared by all instances.
     */
    static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
    /**
     * Each constant is the byte offset of element 0 inside a Java array object of that class, as
     * reported by the running JVM. Adding index times element size to it addresses an on-heap
     * array element through Unsafe.
     */
    public static final int BOOLEAN_ARRAY_OFFSET = UNSAFE.arrayBaseOffset(boolean[].class);
    public static final int INT_ARRAY_OFFSET = UNSAFE.arrayBaseOffset(int[].class);
    public static final int LONG_ARRAY_OFFSET = UNSAFE.arrayBaseOffset(long[].class);
    public static final int DOUBLE_ARRAY_OFFSET = UNSAFE.arrayBaseOffset(double[].class);
    public static final int FLOAT_ARRAY_OFFSET = UNSAFE.arrayBaseOffset(float[].class);
    public static final int BYTE_ARRAY_OFFSET = UNSAFE.arrayBaseOffset(byte[].class);
    public static final int SHORT_ARRAY_OFFSET = UNSAFE.arrayBaseOffset(short[].class);
    public static final int CHAR_ARRAY_OFFSET = UNSAFE.arrayBaseOffset(char[].class);

    /**
     * Construct a new factory using the default allocation tracker.
     */
    public UnsafeDataStructureFactory() {
        // Uses the tracker returned by AllocationTracker.get(), so factories built this way report
        // to that tracker rather than to a private one.
        this(AllocationTracker.get());
    }

    /**
     * Construct a new factory with custom allocation tracker
     *
     * @param allocationTracker allocation tracker
     */
    public UnsafeDataStructureFactory(AllocationTracker allocationTracker) {
        this.allocationTracker = allocationTracker;
    }

    /**
     * @return the allocation tracker
     */
    public AllocationTracker getAllocationTracker() {
        return allocationTracker;
    }

    /**
     * Allocate a new GenericArray backed by Java arrays mainly used as a fallback if there is no
     * dedicated class extending {@link UnsafeArray}
     *
     * @param length the length of the array
     * @param type class object representing the array's element class
     * @param <E> the array's element type
     * @return the newly allocated generic array
     */
    private static <E> GenericArray<E> allocateFallbackArray(long length, Class<E> type) {
        // The comparison is strict, so a length equal to the threshold already takes the 2D form.
        // For example, with a threshold of 1000, a length of 999 gives a JavaGenericArray and a
        // length of 1000 gives a JavaGenericArray2D.
        if (length < largeArrayThreshold) {
            LOG.debug("No unsafe array implementation for {}. Using fallback java array.", type);
            return new JavaGenericArray<>(length, type);
        } else {
            LOG.debug("No unsafe array implementation for {}. Using fallback java 2d array.", type);
            return new JavaGenericArray2D<>(length, type);
        }
    }

    /**
     * Allocate a new GenericArray backed by Java arrays mainly used as a fallback if there is no
     * dedicated class extending {@link UnsafeArray}
     *
     * @param data data to copy to the GenericArray
     * @param <E> the array's element type
     * @return the newly allocated generic array
     */
    private static <E> GenericArray<E> allocateFallbackArray(E[] data) {
        // Uses the runtime array class rather than E, so a String[] passed in as Object[] reports
        // String. The class and its component type serve only the debug messages.
        Class<? extends Object[]> arrayClass = (Class<? extends Object[]>) data.getClass();
        Class<?> componentType = arrayClass.getComponentType();
        // The same strict rule as the length-based overload, applied to the number of elements
        // being copied.
        if (data.length < largeArrayThreshold) {
            LOG.debug("No unsafe array implementation for {} in array class: {}. Using fallback java array.",
                    componentType, arrayClass);
            return new JavaGenericArray<>(data);
        } else {
            LOG.debug("No unsafe array implementation for {} in array class: {}. Using fallback java 2d array.",
                    componentType, arrayClass);
            return new JavaGenericArray2D<>(data);
        }
    }

    @Override
    public UnsafeShortArray allocateShortArray(long length) {
        // Zero-initialization is the default for this overload and for each other overload below
        // that omits Initialize.
        return allocateShortArray(length, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeShortArray allocateShortArray(long length, Initialize initialize) {
        // The array is registered only after its constructor returns, so a constructor that throws
        // leaves nothing registered.
        UnsafeShortArray res = new UnsafeShortArray(length, initialize, this);
        allocationTracker.registerResource(res);
        return res;
    }

    @Override
    public UnsafeNullableShortArray allocateNullableShortArray(long length) {
        return allocateNullableShortArray(length, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeNullableShortArray allocateNullableShortArray(long length, Initialize initialize) {
        // The null map is sized to the same length as the value array, so index i of one matches
        // index i of the other. It is created before the value array.
        AtomicLongBitSet nullMap = new AtomicLongBitSet(length, this);
        // Routing through allocateShortArray registers the value array with the tracker; the
        // returned nullable wrapper itself is not registered.
        return new UnsafeNullableShortArray(allocateShortArray(length, initialize), nullMap);
    }

    @Override
    public UnsafeIntArray allocateIntArray(long length) {
        return allocateIntArray(length, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeIntArray allocateIntArray(long length, Initialize initialize) {
        // Same pattern as the short array: construct with this factory, then register before
        // handing out.
        UnsafeIntArray result = new UnsafeIntArray(length, initialize, this);
        allocationTracker.registerResource(result);
        return result;
    }

    @Override
    public UnsafeNullableIntArray allocateNullableIntArray(long length) {
        return allocateNullableIntArray(length, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeNullableIntArray allocateNullableIntArray(long length, Initialize initialize) {
        // Same pairing as the nullable short array: a bitset of equal length plus a registered int
        // value array.
        AtomicLongBitSet nullMap = new AtomicLongBitSet(length, this);
        return new UnsafeNullableIntArray(allocateIntArray(length, initialize), nullMap);
    }

    @Override
    public UnsafeDoubleArray allocateDoubleArray(long length) {
        return allocateDoubleArray(length, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeDoubleArray allocateDoubleArray(long length, Initialize initialize) {
        UnsafeDoubleArray result = new UnsafeDoubleArray(length, initialize, this);
        allocationTracker.registerResource(result);
        return result;
    }

    @Override
    public UnsafeNullableDoubleArray allocateNullableDoubleArray(long length) {
        return allocateNullableDoubleArray(length, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeNullableDoubleArray allocateNullableDoubleArray(long length, Initialize initialize) {
        // Same pairing for doubles.
        AtomicLongBitSet nullMap = new AtomicLongBitSet(length, this);
        return new UnsafeNullableDoubleArray(allocateDoubleArray(length, initialize), nullMap);
    }

    @Override
    public UnsafeFloatArray allocateFloatArray(long length) {
        return allocateFloatArray(length, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeFloatArray allocateFloatArray(long length, Initialize initialize) {
        UnsafeFloatArray result = new UnsafeFloatArray(length, initialize, this);
        allocationTracker.registerResource(result);
        return result;
    }

    @Override
    public UnsafeNullableFloatArray allocateNullableFloatArray(long length) {
        return allocateNullableFloatArray(length, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeNullableFloatArray allocateNullableFloatArray(long length, Initialize initialize) {
        // Same pairing for floats.
        AtomicLongBitSet nullMap = new AtomicLongBitSet(length, this);
        return new UnsafeNullableFloatArray(allocateFloatArray(length, initialize), nullMap);
    }

    @Override
    public UnsafeLongArray allocateLongArray(long length) {
        return allocateLongArray(length, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeLongArray allocateLongArray(long length, Initialize initialize) {
        UnsafeLongArray result = new UnsafeLongArray(length, initialize, this);
        allocationTracker.registerResource(result);
        return result;
    }

    @Override
    public UnsafeNullableLongArray allocateNullableLongArray(long length) {
        return allocateNullableLongArray(length, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeNullableLongArray allocateNullableLongArray(long length, Initialize initialize) {
        // Same pairing for longs.
        AtomicLongBitSet nullMap = new AtomicLongBitSet(length, this);
        return new UnsafeNullableLongArray(allocateLongArray(length, initialize), nullMap);
    }

    @Override
    public UnsafeBooleanArray allocateBooleanArray(long length) {
        return allocateBooleanArray(length, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeBooleanArray allocateBooleanArray(long length, Initialize initialize) {
        UnsafeBooleanArray result = new UnsafeBooleanArray(length, initialize, this);
        allocationTracker.registerResource(result);
        return result;
    }

    @Override
    public UnsafeNullableBooleanArray allocateNullableBooleanArray(long length) {
        return allocateNullableBooleanArray(length, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeNullableBooleanArray allocateNullableBooleanArray(long length, Initialize initialize) {
        // Same pairing for booleans.
        AtomicLongBitSet nullMap = new AtomicLongBitSet(length, this);
        return new UnsafeNullableBooleanArray(allocateBooleanArray(length, initialize), nullMap);
    }

    @Override
    public UnsafeByteArray allocateByteArray(long length) {
        return allocateByteArray(length, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeByteArray allocateByteArray(long length, Initialize initialize) {
        UnsafeByteArray result = new UnsafeByteArray(length, initialize, this);
        allocationTracker.registerResource(result);
        return result;
    }

    @Override
    public UnsafeNullableByteArray allocateNullableByteArray(long length) {
        return allocateNullableByteArray(length, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeNullableByteArray allocateNullableByteArray(long length, Initialize initialize) {
        // Same pairing for bytes.
        AtomicLongBitSet nullMap = new AtomicLongBitSet(length, this);
        return new UnsafeNullableByteArray(allocateByteArray(length, initialize), nullMap);
    }

    @Override
    public UnsafeMultiByteArray allocateMultiByteArray(long length, int typeSize) {
        return allocateMultiByteArray(length, typeSize, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeMultiByteArray allocateMultiByteArray(long length, int typeSize, Initialize initialize) {
        // typeSize is passed through unchecked to UnsafeMultiByteArray, which defines the byte
        // width of each element.
        UnsafeMultiByteArray result = new UnsafeMultiByteArray(length, typeSize, initialize, this);
        allocationTracker.registerResource(result);
        return result;
    }

    @Override
    public UnsafeNullableMultiByteArray allocateNullableMultiByteArray(long length, int typeSize) {
        return allocateNullableMultiByteArray(length, typeSize, Initialize.ZERO_INIT);
    }

    @Override
    public UnsafeNullableMultiByteArray allocateNullableMultiByteArray(long length, int typeSize, Initialize initialize) {
        // The bitset has one entry per element, not per byte, because it is sized by length alone.
        AtomicLongBitSet nullMap = new AtomicLongBitSet(length, this);
        return new UnsafeNullableMultiByteArray(allocateMultiByteArray(length, typeSize, initialize), nullMap);
    }

    @Override
    public UnsafeShortArray cloneShortArray(ShortArray org) {
        // The copy is zero-initialized and registered by allocateShortArray, then filled from org
        // over org.length() elements in a single thread. The result is always an unsafe array,
        // whatever implementation org uses.
        UnsafeShortArray newNullableArr = allocateShortArray(org.length());
        ArrayUtils.arrayCopySequential(org, newNullableArr);
        return newNullableArr;
    }

    @Override
    public UnsafeShortArray cloneShortArrayParallel(ShortArray org) {
        // Same as the sequential clone, except that the copy is done by
        // ArrayUtils.arrayCopyParallel.
        UnsafeShortArray newNullableArr = allocateShortArray(org.length());
        ArrayUtils.arrayCopyParallel(org, newNullableArr);
        return newNullableArr;
    }

    @Override
    public UnsafeIntArray cloneIntArray(IntArray org) {
        // Sequential clone for ints; zeroing before the full copy means every slot ends up
        // overwritten anyway.
        UnsafeIntArray newNullableArr = allocateIntArray(org.length());
        ArrayUtils.arrayCopySequential(org, newNullableArr);
        return newNullableArr;
    }

    @Override
    public UnsafeIntArray cloneIntArrayParallel(IntArray org) {
        // Parallel clone for ints.
        UnsafeIntArray newNullableArr = allocateIntArray(org.length());
        ArrayUtils.arrayCopyParallel(org, newNullableArr);
        return newNullableArr;
    }

    @Override
    public UnsafeDoubleArray cloneDoubleArray(DoubleArray org) {
        // Sequential clone for doubles.
        UnsafeDoubleArray newNullableArr = allocateDoubleArray(org.length());
        ArrayUtils.arrayCopySequential(org, newNullableArr);
        return newNullableArr;
    }

    @Override
    public UnsafeDoubleArray cloneDoubleArrayParallel(DoubleArray org) {
        // Parallel clone for doubles.
        UnsafeDoubleArray newNullableArr = allocateDoubleArray(org.length());
        ArrayUtils.arrayCopyParallel(org, newNullableArr);
        return newNullableArr;
    }

    @Override
    public UnsafeFloatArray cloneFloatArray(FloatArray org) {
        // Sequential clone for floats.
        UnsafeFloatArray newNullableArr = allocateFloatArray(org.length());
        ArrayUtils.arrayCopySequential(org, newNullableArr);
        return newNullableArr;
    }

    @Override
    public UnsafeFloatArray cloneFloatArrayParallel(FloatArray org) {
        // Parallel clone for floats.
        UnsafeFloatArray newNullableArr = allocateFloatArray(org.length());
        ArrayUtils.arrayCopyParallel(org, newNullableArr);
        return newNullableArr;
    }

    @Override
    public UnsafeLongArray cloneLongArray(LongArray org) {
        // Sequential clone for longs.
        UnsafeLongArray newNullableArr = allocateLongArray(org.length());
        ArrayUtils.arrayCopySequential(org, newNullableArr);
        return newNullableArr;
    }

    @Override
    public UnsafeLongArray cloneLongArrayParallel(LongArray org) {
        // Parallel clone for longs.
        UnsafeLongArray newNullableArr = allocateLongArray(org.length());
        ArrayUtils.arrayCopyParallel(org, newNullableArr);
        return newNullableArr;
    }

    @Override
    public UnsafeBooleanArray cloneBooleanArray(BooleanArray org) {
        // Sequential clone for booleans.
        UnsafeBooleanArray newNullableArr = allocateBooleanArray(org.length());
        ArrayUtils.arrayCopySequential(org, newNullableArr);
        return newNullableArr;
    }

    @Override
    public UnsafeBooleanArray cloneBooleanArrayParallel(BooleanArray org) {
        // Parallel clone for booleans.
        UnsafeBooleanArray newNullableArr = allocateBooleanArray(org.length());
        ArrayUtils.arrayCopyParallel(org, newNullableArr);
        return newNullableArr;
    }

    @Override
    public UnsafeByteArray cloneByteArray(ByteArray org) {
        // Sequential clone for bytes.
        UnsafeByteArray newNullableArr = allocateByteArray(org.length());
        ArrayUtils.arrayCopySequential(org, newNullableArr);
        return newNullableArr;
    }

    @Override
    public UnsafeByteArray cloneByteArrayParallel(ByteArray org) {
        // Parallel clone for bytes.
        UnsafeByteArray newNullableArr = allocateByteArray(org.length());
        ArrayUtils.arrayCopyParallel(org, newNullableArr);
        return newNullableArr;
    }

    @Override
    public UnsafeShortArray convert(short... data) {
        // The length and content come from the given Java array, and the result is registered just
        // like a freshly allocated array. The same holds for each primitive convert below.
        UnsafeShortArray result = new UnsafeShortArray(data, this);
        allocationTracker.registerResource(result);
        return result;
    }

    @Override
    public UnsafeIntArray convert(int... data) {
        UnsafeIntArray result = new UnsafeIntArray(data, this);
        allocationTracker.registerResource(result);
        return result;
    }

    @Override
    public UnsafeDoubleArray convert(double... data) {
        UnsafeDoubleArray result = new UnsafeDoubleArray(data, this);
        allocationTracker.registerResource(result);
        return result;
    }

    @Override
    public UnsafeFloatArray convert(float... data) {
        UnsafeFloatArray result = new UnsafeFloatArray(data, this);
        allocationTracker.registerResource(result);
        return result;
    }

    @Override
    public UnsafeLongArray convert(long... data) {
        UnsafeLongArray result = new UnsafeLongArray(data, this);
        allocationTracker.registerResource(result);
        return result;
    }

    @Override
    public UnsafeBooleanArray convert(boolean... data) {
        UnsafeBooleanArray result = new UnsafeBooleanArray(data, this);
        allocationTracker.registerResource(result);
        return result;
    }

    @Override
    public UnsafeByteArray convert(byte... data) {
        UnsafeByteArray result = new UnsafeByteArray(data, this);
        allocationTracker.registerResource(result);
        return result;
    }

    @Override
    public <E> GenericArray<E> allocateGenericArray(long length, Class<E> type) {
        // Defaults to zero-initialization. For a Date array that means every slot reads back as
        // the Date for time value 0.
        return allocateGenericArray(length, type, Initialize.ZERO_INIT);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> GenericArray<E> allocateGenericArray(long length, Class<E> type, Initialize initialize) {
        // The check compares Class objects by identity, so only exactly Date matches. Subclasses
        // such as java.sql.Timestamp take the fallback path.
        if (type == Date.class) {
            UnsafeDateArray result = new UnsafeDateArray(length, initialize, this);
            // Only the backing long array is registered, not the UnsafeDateArray wrapper that is
            // returned.
            allocationTracker.registerResource(result.getBackingArray());
            // type is Date.class on this branch, so E is Date and the cast matches. Every other
            // type, String included, falls through to the Java-backed fallback.
            return (GenericArray<E>) result;
        } else if (type == String.class) {
            // no dedicated unsafe array for strings, handled by the fallback below
        }
        // did not find a dedicated unsafe array for the type, return GenericArray backed by a java array
        return allocateFallbackArray(length, type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> GenericArray<E> convert(E[] data) {
        // The component type comes from the runtime array class, not from E. A Date[] typed as
        // Object[] still takes the Date path, while an Object[] that merely holds Dates falls
        // back.
        Class<E> type = (Class<E>) data.getClass().getComponentType();
        if (type == Date.class) {
            // Null elements are stored as 0, so after conversion they read back as the Date for
            // time value 0 rather than null.
            UnsafeDateArray result = new UnsafeDateArray((Date[]) data, this);
            // As with allocation, the backing long array is what the tracker sees.
            allocationTracker.registerResource(result.getBackingArray());
            return (GenericArray<E>) result;
        } else if (type == String.class) {
            // no dedicated unsafe array for strings, handled by the fallback below
        }
        // did not find a dedicated unsafe array for the type, return GenericArray backed by a java array
        return allocateFallbackArray(data);
    }
}
