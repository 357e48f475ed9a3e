package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.arrays.BooleanArray;

/**
 * Java primitive boolean array.
 */
public class JavaBooleanArray extends AbstractJavaArray implements JavaArray<boolean[]>, BooleanArray {
    private boolean[] array;

    /**
     * Creates a new JavaBooleanArray.
     *
     * @param length of the array
     */
    public JavaBooleanArray(final long length) {
        // The length is narrowed with a plain int cast. The JavaDataStructureFactory allocate
        // methods range-check it before calling.
        this.array = new boolean[(int) length];
    }

    /**
     * Creates a new JavaBooleanArray. This contructor uses the provided boolean array directly and does not copy it.
     *
     * @param array the array to use internally
     */
    public JavaBooleanArray(final boolean[] array) {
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
    public boolean get(final long idx) {
        // idx is narrowed with a plain int cast, so it must lie within int range.
        return this.array[(int) idx];
    }

    @Override
    public void set(final long idx, final boolean value) {
        this.array[(int) idx] = value;
    }

    @Override
    public long length() {
        return this.array.length;
    }

    @Override
    public Class<?> getElementType() {
        return ELEMENT_TYPE;
    }

    @Override
    public JavaBooleanArray clone() {
        return new JavaBooleanArray(array.clone());
    }

    @Override
    public boolean[] getJavaArray() {
        return this.array;
    }

}
