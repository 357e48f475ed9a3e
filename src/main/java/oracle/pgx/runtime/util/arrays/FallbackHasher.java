/*
 * Hashes a range of any ArrayInterface by calling a public get(long) on its runtime class through
 * reflection. Starting from 1, it folds each element in as 31 * hash + element hash, with null
 * adding 0. A reflection failure, including a missing get(long), is rethrown wrapped in
 * RuntimeException.
 */
package oracle.pgx.runtime.util.arrays;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

final class FallbackHasher implements ArrayHasher<ArrayInterface> {

    @Override
    public int hash(ArrayInterface array, final long startIdx, final long sizeToBeCopied) {
        int hashCode = 1;
        final Class<?> sourceClass = array.getClass();
        final Method getter;
        try {
            getter = sourceClass.getMethod("get", long.class);
            for (long i = 0; i < sizeToBeCopied; i++) {
                final Object object = getter.invoke(array, startIdx + i);
                // Hashes 5 and 7 give 31 * 1 + 5 = 36, then 31 * 36 + 7 = 1123.
                hashCode = 31 * hashCode + (object == null ? 0 : Objects.hashCode(object));
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }

        return hashCode;
    }
}
