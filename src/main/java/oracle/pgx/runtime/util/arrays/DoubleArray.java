/*
 * Declares a double array indexed by long, with compare-and-set and clone, that reports
 * double.class as its element type. getValueAt and setValueAt forward to get and set.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;

public interface DoubleArray extends ArrayInterface, SynchronizedMemoryResource {

    Class<?> ELEMENT_TYPE = double.class;

    double get(final long index);

    void set(final long index, final double value);

    boolean compareAndSet(final long index, final double expect, final double newValue);

    DoubleArray clone();

    @Override
    boolean isAllocated();

    @Override
    default Class<?> getElementType() {
        return ELEMENT_TYPE;
    }

    default double getValueAt(final long index) {
        return get(index);
    }

    default void setValueAt(final long index, final double value) {
        set(index, value);
    }

    @Override
    default long getSizeInBytes() {
        // Counts element storage only: length times UnsafeUtils.SIZE_OF_Double.
        return length() * UnsafeUtils.SIZE_OF_Double;
    }
}
