/*
 * Exposes a plain heap long[] as an IntArray: reads narrow each long to int, writes widen the int,
 * and close or free drop the reference to the heap array.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.impl.AbstractJavaArray;
import oracle.pgx.runtime.util.arrays.impl.JavaArray;

public final class JavaLongToIntArray extends AbstractJavaArray implements JavaArray<int[]>, IntArray {
    private long[] array;

    public JavaLongToIntArray(long[] array) {
        this.array = array;
    }

    @Override
    public final void close() {
        // After close or free the field is null, so any later access throws NullPointerException.
        array = null;
    }

    @Override
    public final void free() {
        array = null;
    }

    @Override
    public long length() {
        return array.length;
    }

    @Override
    public Class<?> getElementType() {
        return ELEMENT_TYPE;
    }

    @Override
    public int get(long idx) {
        // The cast keeps the low 32 bits, so a stored 4294967297L reads as 1.
        return (int) array[(int) idx];
    }

    @Override
    public void set(long idx, int value) {
        array[(int) idx] = value;
    }

    @Override
    public IntArray clone() {
        return new JavaLongToIntArray(array.clone());
    }

    @Override
    public boolean compareAndSet(long idx, int oldVal, int newVal) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] getJavaArray() {
        // Builds a new int[] copy on each call; writes to it do not reach the backing long[].
        int[] array = new int[(int) length()];
        for (int i = 0; i < array.length; i++) {
            array[i] = get(i);
        }
        return array;
    }

    @Override
    public long getSizeInBytes() {
        // Counts long-sized elements because the backing storage is a long[].
        return length() * UnsafeUtils.SIZE_OF_Long;
    }
}
