package oracle.pgx.runtime.util.arrays.impl;

import java.lang.reflect.Array;

import oracle.pgx.runtime.util.arrays.GenericArray;

/**
 * Java generic array.
 *
 * @param <E> The element type
 */
public class JavaGenericArray<E> extends AbstractJavaArray implements JavaArray<E[]>, GenericArray<E> {
    private E[] array;
    private final Class<E> genericClass;

    /**
     * Creates a new JavaGenericArray.
     *
     * @param length of the array
     * @param clazz class of the element type of this array
     */
    @SuppressWarnings("unchecked")
    public JavaGenericArray(final long length, final Class<E> clazz) {
        // Array.newInstance creates an array of the real element class, so storing an incompatible
        // object throws ArrayStoreException. A negative length throws NegativeArraySizeException.
        this.array = (E[]) Array.newInstance(clazz, (int) length);
        this.genericClass = clazz;
    }

    /**
     * Creates a new JavaGenericArray. This contructor uses the provided object array directly and does not copy it.
     *
     * @param array the array to use internally
     */
    @SuppressWarnings("unchecked")
    public JavaGenericArray(final E[] array) {
        this.array = array;
        // A null array throws NullPointerException here. The class is the runtime component type,
        // which can be a subtype of E when a covariant array is passed.
        this.genericClass = (Class<E>) array.getClass().getComponentType();
    }

    @Override
    public final void close() {
        // Close and free only drop the reference. Later accesses throw NullPointerException.
        this.array = null;
    }

    @Override
    public final void free() {
        this.array = null;
    }

    @Override
    public E get(final long idx) {
        return this.array[(int) idx];
    }

    @Override
    public E get(final long idx, final Class<E> expectedClass) {
        // Class.cast passes null through and throws ClassCastException for an element of another
        // type.
        return expectedClass.cast(this.array[(int) idx]);
    }

    @Override
    public void set(final long idx, final E value) {
        this.array[(int) idx] = value;
    }

    @Override
    public long length() {
        return this.array.length;
    }

    @Override
    public Class<?> getElementType() {
        return getGenericClass();
    }

    @Override
    public final JavaGenericArray<E> clone() {
        return new JavaGenericArray<>(array.clone());
    }

    @Override
    public E[] getJavaArray() {
        return this.array;
    }

    @Override
    public Class<E> getGenericClass() {
        return this.genericClass;
    }
}
