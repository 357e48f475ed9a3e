/*
 * Stores one fixed-dimension int vector per index in a single int array from a
 * DataStructureFactory, with row i taking dimension consecutive ints. The long-based get and set
 * work on raw row addresses and copy whole rows with IntVectors.copyFrom. GET and SET adapt the
 * rows to the Vect interface. The base address is captured once at construction, so row addresses
 * stay tied to that array until doFree closes it.
 */
package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;

import sun.misc.Unsafe;

public final class IntVectProperty extends AbstractSynchronizedMemoryResource implements GmProperty<Vect<Integer>> {
    private static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Int;
    private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

    private final DataStructureFactory dataStructureFactory;

    private final IntArray backingArray;
    private final long size;
    private final int dimension;
    private final long address;

    public IntVectProperty(long size, int dimension) {
        this(DataStructureFactoryUtils.OFF_HEAP_FACTORY, size, dimension);
    }

    public IntVectProperty(DataStructureFactory dataStructureFactory, long size, int dimension) {
        assert dimension > 0;
        this.dataStructureFactory = dataStructureFactory;
        // The array holds size * dimension ints and is not initialised, so a row holds no defined
        // values until it is set or filled.
        this.backingArray = dataStructureFactory.allocateIntArray(size * dimension, Initialize.NO_INIT);
        this.dimension = dimension;
        this.size = size;
        this.address = backingArray.getAddressOf(0);
    }

    public IntArray getBackingArray() {
        return backingArray;
    }

    public long getAddress() {
        return address;
    }

    public long get(long index) {
        assert index >= 0;
        assert index < size;
        // A row starts index * dimension * TYPE_SIZE bytes past the base address. For example,
        // with dimension 3 and 4-byte ints, row 2 starts 24 bytes in.
        return address + index * (dimension * TYPE_SIZE);
    }

    public void set(long index, long vectorAddress) {
        assert index >= 0;
        assert index < size;
        // Copies dimension ints from vectorAddress into the row, and the source address is not
        // checked.
        IntVectors.copyFrom(vectorAddress, get(index), dimension);
    }

    public void fill(long vectorAddress, long fromIndex, long toIndex) {
        assert fromIndex >= 0;
        assert toIndex >= 0;
        // fromIndex is inclusive and toIndex exclusive, so an empty or reversed range writes
        // nothing.
        for (long i = fromIndex; i < toIndex; ++i) {
            set(i, vectorAddress);
        }
    }

    @Override
    public int getDimension() {
        return dimension;
    }

    @Override
    public Vect<Integer> GET(long index) {
        assert index >= 0;
        assert index < size;
        // return a view instead of a copy
        return new IntVect(get(index), dimension);
    }

    @Override
    public void SET(long index, Vect<Integer> value) {
        assert index >= 0;
        assert index < size;

        if (dimension != value.getDimension()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("VECTOR_DIMENSIONS_MISMATCH"));
        }

        long vector = get(index);
        for (int i = 0; i < dimension; ++i) {
            // Each coordinate is read and unboxed separately, so any Vect implementation can be
            // the source.
            IntVectors.setValue(vector, i, value.get(i));
        }
    }

    @Override
    public void fill(Vect<Integer> value, long fromIndex, long toIndex) {
        assert fromIndex >= 0;
        assert toIndex >= 0;
        for (long i = fromIndex; i < toIndex; ++i) {
            SET(i, value);
        }
    }

    @Override
    public final long size() {
        return this.size;
    }

    @Override
    public IntVectProperty clone() {
        // The clone allocates from the same factory, then copies each row from this property's row
        // address into its own row.
        IntVectProperty propertyClone = new IntVectProperty(dataStructureFactory, size, dimension);
        for (long i = 0; i < size; ++i) {
            propertyClone.set(i, get(i));
        }
        return propertyClone;
    }

    @Override
    public void copy(long fromIndex, GmProperty<Vect<Integer>> o, long toIndex, long length) {
        // The exact class is required because rows are copied by raw address through the target's
        // set.
        if (o.getClass() != IntVectProperty.class) {
            throw new IllegalArgumentException();
        }
        IntVectProperty other = (IntVectProperty) o;
        for (long i = 0; i < length; ++i) {
            other.set(toIndex + i, this.get(fromIndex + i));
        }
    }

    @Override
    public PropertyType getType() {
        return PropertyType.INTEGER;
    }

    @Override
    public long getSizeInBytes() {
        return size * dimension * TYPE_SIZE;
    }

    @Override
    protected void doFree() {
        AutoCloseableHelper.closeAll(new MemoryResource[]{backingArray});
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IntVectProperty that = (IntVectProperty) o;
        // Two properties are equal when their backing arrays are equal.
        return ArrayUtils.arrayEquals(this.backingArray, that.backingArray);
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with the content-based equals, though every instance
        // then hashes alike.
        return 42;
    }

}
