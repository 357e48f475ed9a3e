/*
 * Routes copy, range-equality and hash requests on ArrayInterface values to a strategy object
 * chosen by storage kind and by element interface, then hands that strategy to an abstract hook.
 * Storage kind means on-heap JavaArray, off-heap UnsafeArray or GenericArray. How the hooks run
 * the work is left to two subclasses, one sequential and one parallel. The final methods first
 * check that any off-heap array is allocated and that each range fits, so the hooks receive
 * checked input. Subclasses implement fill with getFillerFor and the same checks.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.impl.JavaArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class ArrayUtilsHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ArrayUtilsHelper.class);

    /**
     * One instance of each is created when the class loads, and every call to sequential() or
     * parallel() returns it.
     */
    private static final ArrayUtilsHelper SEQUENTIAL = new SequentialArrayUtilsHelper();
    private static final ArrayUtilsHelper PARALLEL = new ParallelArrayUtilsHelper();

    static ArrayUtilsHelper sequential() { return SEQUENTIAL; }

    static ArrayUtilsHelper parallel() { return PARALLEL; }

    /**
     * Each fill overload writes value into sizeToBeFilled slots beginning at startPos; the
     * sequential and parallel subclasses supply the loop.
     */
    abstract void fill(IntArray array, int value, long sizeToBeFilled, long startPos);

    abstract void fill(BooleanArray array, boolean value, long sizeToBeFilled, long startPos);

    abstract void fill(LongArray array, long value, long sizeToBeFilled, long startPos);

    abstract void fill(ShortArray array, short value, long sizeToBeFilled, long startPos);

    abstract void fill(FloatArray array, float value, long sizeToBeFilled, long startPos);

    abstract void fill(DoubleArray array, double value, long sizeToBeFilled, long startPos);

    abstract <E> void fill(GenericArray<E> array, E value, long sizeToBeFilled, long startPos);

    /**
     * Receives the copier picked by arrayCopy, which passes the source and destination start
     * indices in the sourceSize and destSize positions and the element count as numElements.
     */
    abstract <TSrc extends ArrayInterface, TDst extends ArrayInterface> void copy(
            ArrayCopier<TSrc, TDst> copier, TSrc s, long sourceSize, TDst d, long destSize, long numElements);

    /**
     * Called by arrayEquals with one startPos that applies to both arrays and a comparer matched
     * to their kind.
     */
    abstract <T extends ArrayInterface> boolean arrayRangeEquals(ArrayComparer<T,T> comparer,
                                               T source, T dest, long startPos, long sizeToBeCompared);

    /**
     * Called by the final hash(ArrayInterface) with a hasher matched to the array's kind.
     */
    abstract <T extends ArrayInterface> int hash(ArrayHasher<T> hasher, T sourceArray);

    /**
     * The first test that matches decides: on-heap JavaArray, then off-heap UnsafeArray, then any
     * other array whose element type is primitive. Everything else gets the fallback filler and a
     * logged warning. Each call creates a new filler.
     */
    protected static ArrayFiller getFillerFor(final ArrayInterface array) {
        if (array instanceof JavaArray) {
            return new ArrayFiller.JavaArrayFiller();
        } else if (array instanceof UnsafeArray) {
            return new ArrayFiller.UnsafeArrayFiller();
        } else if (isPrimTypeArray(array)) {
            return new ArrayFiller.PrimTypeArrayFiller();
        } else {
            LOG.warn("Using fallback filler");
            return new ArrayFiller.FallbackFiller();
        }
    }

    /**
     * An array whose getElementType throws UnsupportedOperationException or returns null counts as
     * non-primitive, so it lands in the fallback branch.
     */
    private static boolean isPrimTypeArray(final ArrayInterface sourceArray) {
        try {
            final Class<?> type = sourceArray.getElementType();
            return type != null && type.isPrimitive();
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }

    /**
     * Only UnsafeArray instances are checked; any other array passes. The name goes into the
     * message, e.g. "source array is not allocated".
     */
    protected static void assertArrayIsAllocated(final ArrayInterface array, final String arrayName) {
        if (array instanceof UnsafeArray && !(((UnsafeArray)array).isAllocated())) {
            throw new IllegalStateException(arrayName + " array is not allocated");
        }
    }

    /**
     * Rejects a negative start or a range that runs past the end. The test is written as length
     * minus start, so a large size cannot overflow a sum. With length 10 and start 8, 10 - 8 = 2:
     * a size of 2 passes and a size of 3 throws.
     */
    protected static void checkBoundaries(final ArrayInterface array, final long startIdx, final long sizeToBeFilled) {
        if (startIdx < 0 || array.length() - startIdx < sizeToBeFilled) {
            throw new IndexOutOfBoundsException();
        }
    }

    final int hash(final ArrayInterface sourceArray) {
        assertArrayIsAllocated(sourceArray, "array");
        // GenericArray is tested before the storage kinds, so a generic array that is also a
        // JavaArray or UnsafeArray gets the generic hasher. On-heap and off-heap arrays both use
        // UnsafeUtils::hashArray, and anything else goes to the fallback hasher.
        if (sourceArray instanceof GenericArray<?>) {
            return hash(ArrayHasher.getGenericHasher(), (GenericArray<?>) sourceArray);
        } else if (sourceArray instanceof UnsafeArray) {
            return hash(UnsafeUtils::hashArray, (UnsafeArray) sourceArray);
        } else if (sourceArray instanceof JavaArray<?>) {
            return hash(UnsafeUtils::hashArray, (JavaArray<?>) sourceArray);
        } else {
            return hash(ArrayHasher.FALLBACK_HASHER, sourceArray);
        }
    }

    final void arrayCopy(final ArrayInterface source,
                         final long sourceStartIdx,
                         final ArrayInterface dest,
                         final long destStartIdx,
                         final long sizeToBeCopied) {

        assertArrayIsAllocated(source, "source");
        assertArrayIsAllocated(dest, "dest");

        checkBoundaries(source, sourceStartIdx, sizeToBeCopied);
        checkBoundaries(dest, destStartIdx, sizeToBeCopied);

        // A generic array can only be copied to another generic array whose getGenericClass is the
        // same Class object. Mixing a generic with a non-generic array, or two element classes,
        // throws IllegalArgumentException before any element moves.
        if (source instanceof GenericArray || dest instanceof GenericArray) {
            if (!(source instanceof GenericArray && dest instanceof GenericArray)) {
                throw new IllegalArgumentException("Incompatible array types: " +
                        source.getClass() + " and " + dest.getClass());
            }
            GenericArray<Object> gs = (GenericArray<Object>) source;
            GenericArray<Object> gd = (GenericArray<Object>) dest;

            if (gs.getGenericClass() != gd.getGenericClass()) {
                throw new IllegalArgumentException("Incompatible array generic types: " +
                        gs.getGenericClass() + " and " + gd.getGenericClass());
            }

            copy(new ArrayCopier.GenericCopier<>(), gs, sourceStartIdx, gd, destStartIdx, sizeToBeCopied);
        } else if (source instanceof JavaArray && dest instanceof JavaArray) {
            copy(new ArrayCopier.JavaToJavaCopier<>(), (JavaArray<?>) source, sourceStartIdx,
                    (JavaArray<?>) dest, destStartIdx, sizeToBeCopied);
        } else if (source instanceof JavaArray && dest instanceof UnsafeArray) {
            copy(new ArrayCopier.JavaToUnsafeCopier<>(), (JavaArray<?>) source, sourceStartIdx,
                    (UnsafeArray) dest, destStartIdx, sizeToBeCopied);
        } else if (source instanceof UnsafeArray && dest instanceof JavaArray) {
            copy(new ArrayCopier.UnsafeToJavaCopier<>(), (UnsafeArray) source, sourceStartIdx,
                    (JavaArray<?>) dest, destStartIdx, sizeToBeCopied);
        } else if (source instanceof UnsafeArray && dest instanceof UnsafeArray) {
            copy(new ArrayCopier.UnsafeToUnsafeCopier(), (UnsafeArray) source, sourceStartIdx,
                    (UnsafeArray) dest, destStartIdx, sizeToBeCopied);
        } else if (source instanceof IntArray && dest instanceof IntArray) {
            copy(new ArrayCopier.IntArrayCopier(), (IntArray) source, sourceStartIdx,
                    (IntArray) dest, destStartIdx, sizeToBeCopied);
        } else if (source instanceof LongArray && dest instanceof LongArray) {
            copy(new ArrayCopier.LongArrayCopier(), (LongArray) source, sourceStartIdx,
                    (LongArray) dest, destStartIdx, sizeToBeCopied);
        } else if (source instanceof FloatArray && dest instanceof FloatArray) {
            copy(new ArrayCopier.FloatArrayCopier(), (FloatArray) source, sourceStartIdx,
                    (FloatArray) dest, destStartIdx, sizeToBeCopied);
        } else if (source instanceof DoubleArray && dest instanceof DoubleArray) {
            copy(new ArrayCopier.DoubleArrayCopier(), (DoubleArray) source, sourceStartIdx,
                    (DoubleArray) dest, destStartIdx, sizeToBeCopied);
        } else if (source instanceof ShortArray && dest instanceof ShortArray) {
            copy(new ArrayCopier.ShortArrayCopier(), (ShortArray) source, sourceStartIdx,
                    (ShortArray) dest, destStartIdx, sizeToBeCopied);
        } else if (source instanceof BooleanArray && dest instanceof BooleanArray) {
            copy(new ArrayCopier.BooleanArrayCopier(), (BooleanArray) source, sourceStartIdx,
                    (BooleanArray) dest, destStartIdx, sizeToBeCopied);
        } else {
            // No pair matched, for example two arrays with different element interfaces outside
            // the storage-kind pairs.
            LOG.warn("Using fallback copier");
            copy(new ArrayCopier.FallbackCopier(), source, sourceStartIdx,
                    dest, destStartIdx, sizeToBeCopied);
        }
    }

    final boolean arrayEquals(final ArrayInterface source,
                              final ArrayInterface dest,
                              final long startIdx,
                              final long sizeToBeCompared) {
        assertArrayIsAllocated(source, "source");
        assertArrayIsAllocated(dest, "dest");
        // Bounds are checked on both arrays before their lengths are compared, so a range past
        // either end throws even where the answer would be false.
        checkBoundaries(source, startIdx, sizeToBeCompared);
        checkBoundaries(dest, startIdx, sizeToBeCompared);
        // Two empty arrays are equal when the size is 0, since any larger size already failed the
        // bound checks. Arrays of different length are unequal whatever the range, so only
        // same-length arrays reach a comparer.
        if (source.length() == 0 && dest.length() == 0) {
            return true;
        } else if (source.length() != dest.length()) {
            return false;
        } else if (source.getElementType() == String.class && dest.getElementType() == String.class) {
            return arrayRangeEquals(new ArrayComparer.StringComparer(), (GenericArray<String>) source, (GenericArray<String>) dest, startIdx, sizeToBeCompared);
        } else  if (source instanceof JavaArray && dest instanceof JavaArray) {
            return arrayRangeEquals(new ArrayComparer.JavaToJavaComparer<>(), (JavaArray<?>) source, (JavaArray<?>) dest, startIdx, sizeToBeCompared);
        } else if (source instanceof UnsafeArray && dest instanceof UnsafeArray && source.getClass() == dest.getClass()) { // not supporting array of different types
            return arrayRangeEquals(new ArrayComparer.UnsafeToUnsafeComparer(), (UnsafeArray) source, (UnsafeArray) dest, startIdx, sizeToBeCompared);
        } else {
            // A mix of on-heap and off-heap arrays, or off-heap arrays of different concrete
            // classes, ends here.
            LOG.warn("Using fallback comparer");
            return arrayRangeEquals(new ArrayComparer.FallbackComparer(), source, dest, startIdx, sizeToBeCompared);
        }
    }
}
