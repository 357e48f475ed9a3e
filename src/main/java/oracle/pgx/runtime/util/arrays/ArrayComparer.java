package oracle.pgx.runtime.util.arrays;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.impl.JavaArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeArray;

/**
 * Utility for comparing two PGX arrays.
 *
 * @param <TSrc> the type of the source array
 * @param <TDst> the type of the destination array
 */
public interface ArrayComparer<TSrc extends ArrayInterface, TDst extends ArrayInterface> {
    /**
     * Compare two arrays for equality. Some implementations may allow the two arrays to be
     * of different types, as long as the elements they contain are of the same type.
     *
     * @param source the source array
     * @param dest the destination array
     * @param beginIndex the begin index
     * @param length the length of the range to be compared
     * @return {@code true} if the specified array elements are mutually equal; {@code false} otherwise
     */
    boolean arrayRangeEquals(TSrc source, TDst dest, long beginIndex, long length);

    /**
     * Compares two Java-heap arrays by handing the whole range to UnsafeUtils.
     */
    final class JavaToJavaComparer<S extends JavaArray<?>, D extends JavaArray<?>>
            implements
            ArrayComparer<S, D> {

        @Override
        public boolean arrayRangeEquals(S source, D dest, long beginIndex, long length) {
            return UnsafeUtils.arrayRangeEquals(source, dest, beginIndex, length);
        }
    }

    /**
     * Compares two off-heap arrays by handing the whole range to UnsafeUtils.
     */
    final class UnsafeToUnsafeComparer
            implements
            ArrayComparer<UnsafeArray, UnsafeArray> {

        @Override
        public boolean arrayRangeEquals(UnsafeArray source, UnsafeArray dest, long beginIndex, long length) {
            return UnsafeUtils.arrayRangeEquals(source, dest, beginIndex, length);
        }
    }

    /**
     * Compares element by element with Objects.equals, so null strings at the same index count as
     * equal.
     */
    final class StringComparer implements
            ArrayComparer<GenericArray<String>, GenericArray<String>> {

        @Override
        public boolean arrayRangeEquals(GenericArray<String> source, GenericArray<String> dest, long beginIndex,
                long length) {
            // The same indices are read from both arrays. For example, beginIndex 10 and length 3
            // compare indices 10, 11 and 12, and a length of zero or less returns true.
            for (int i = 0; i < length; i++) {
                if (!Objects.equals(source.get(beginIndex + i), dest.get(beginIndex + i))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Handles any array types whose runtime class has a public get(long). The method is looked up
     * by reflection on each array separately, so source and dest may be different classes.
     */
    final class FallbackComparer implements ArrayComparer<ArrayInterface, ArrayInterface> {

        @Override
        public boolean arrayRangeEquals(ArrayInterface source, ArrayInterface dest, long beginIndex, long length) {
            final Class<?> sourceClass = source.getClass();
            final Class<?> destClass = dest.getClass();
            try {
                final Method getter1 = sourceClass.getMethod("get", long.class);
                final Method getter2 = destClass.getMethod("get", long.class);
                for (long i = 0; i < length; i++) {
                    // The boxed results are compared with equals, so matching values from
                    // different array classes count as equal.
                    if (!getter1.invoke(source, beginIndex + i).equals(getter2.invoke(dest, beginIndex + i))) {
                        return false;
                    }
                }

                return true;
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException ex) {
                // Reflection failures, including a missing get(long) or an exception thrown inside
                // get, are rethrown unchecked.
                throw new RuntimeException(ex);
            }
        }
    }

}
