/*
 * Stores size vectors of dimension doubles each, back to back, in one backing array that the
 * DataStructureFactory allocates (the off-heap factory by default). Each slot is found by pointer
 * arithmetic on the address of position 0, which is read once at construction. The long-based get,
 * set and fill work on raw addresses and copy memory in bulk. GET and SET work through the Vect
 * interface: GET returns a live view of a slot, and SET copies values one at a time.
 */
package oracle.pgx.runtime.util.vectors;

import static oracle.pgx.common.util.ErrorMessages.getMessage;
import static oracle.pgx.runtime.util.arrays.ArrayUtils.arrayEquals;
import static oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils.OFF_HEAP_FACTORY;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.Initialize;

import sun.misc.Unsafe;

public final class DoubleVectProperty extends AbstractSynchronizedMemoryResource implements GmProperty<Vect<Double>> {

  private static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Double;
  private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

  /**
   * Kept so that clone allocates its copy through the same factory.
   */
  private final DataStructureFactory dataStructureFactory;

  /**
   * Holds size * dimension doubles, so slot i fills positions i * dimension up to i * dimension +
   * dimension - 1.
   */
  private final DoubleArray backingArray;

  private final long size;
  private final int dimension;
  private final long address;

  public DoubleVectProperty(long size, int dimension) {
    this(OFF_HEAP_FACTORY, size, dimension);
  }

  public DoubleVectProperty(DataStructureFactory dataStructureFactory, long size, int dimension) {
    super();
    assert dimension > 0;
    this.dataStructureFactory = dataStructureFactory;
    // Because of NO_INIT, slot contents are undefined until set, SET, fill or copy writes them.
    backingArray = dataStructureFactory.allocateDoubleArray(size * dimension, Initialize.NO_INIT);
    this.dimension = dimension;
    this.size = size;
    address = backingArray.getAddressOf(0L);
  }

  public DoubleArray getBackingArray() {
    return backingArray;
  }

  public long getAddress() {
    return address;
  }

  /**
   * Returns the slot's address, not its values: with dimension 3, index 2 starts 6 * TYPE_SIZE
   * bytes past address.
   */
  public long get(long index) {
    assert index >= 0;
    assert index < size;

    return address + index * dimension * TYPE_SIZE;
  }

  public void set(long index, long vectorAddress) {
    assert index >= 0;
    assert index < size;

    // Copies dimension doubles, so vectorAddress must point to at least that many readable values.
    DoubleVectors.copyFrom(vectorAddress, get(index), dimension);
  }

  public void fill(long vectorAddress, long fromIndex, long toIndex) {
    assert fromIndex >= 0;
    assert toIndex >= 0;

    // The range is half-open, so fill(v, 2, 5) writes slots 2, 3 and 4, and toIndex <= fromIndex
    // writes nothing.
    for (long i = fromIndex; i < toIndex; i++) {
      set(i, vectorAddress);
    }
  }

  @Override
  public int getDimension() {
    return dimension;
  }

  @Override
  public Vect<Double> GET(long index) {
    assert index >= 0;
    assert index < size;

    // Returns a view rather than a copy: writes through it change this property, and since the
    // address constructor does not set ownsVector, freeing the view frees nothing.
    return new DoubleVect(get(index), dimension);
  }

  @Override
  public void SET(long index, Vect<Double> value) {
    assert index >= 0;
    assert index < size;

    // The dimension check throws even when assertions are off, unlike the index bounds checks.
    if (dimension != value.getDimension()) {
      throw new IllegalArgumentException(getMessage("VECTOR_DIMENSIONS_MISMATCH"));
    }

    long vector = get(index);

    for (int i = 0; i < dimension; i++) {
      // Unboxes each element, so a null coordinate throws NullPointerException after the earlier
      // coordinates are already written.
      DoubleVectors.setValue(vector, i, value.get(i));
    }
  }

  @Override
  public void fill(Vect<Double> value, long fromIndex, long toIndex) {
    assert fromIndex >= 0;
    assert toIndex >= 0;

    for (long i = fromIndex; i < toIndex; i++) {
      SET(i, value);
    }
  }

  @Override
  public final long size() {
    return size;
  }

  @Override
  public DoubleVectProperty clone() {
    // The clone gets its own backing array and copies every slot, so later writes to either
    // property do not affect the other.
    DoubleVectProperty propertyClone = new DoubleVectProperty(dataStructureFactory, size, dimension);

    for (long i = 0; i < size; i++) {
      propertyClone.set(i, get(i));
    }

    return propertyClone;
  }

  @Override
  public void copy(long fromIndex, GmProperty<Vect<Double>> o, long toIndex, long length) {
    // Only the exact class is accepted, because slots are copied by raw address through the other
    // property's set.
    if (o.getClass() != DoubleVectProperty.class) {
      throw new IllegalArgumentException();
    }

    DoubleVectProperty other = (DoubleVectProperty) o;

    // Copies length slots in ascending order, from fromIndex onward in this property to toIndex
    // onward in other; a length of 0 copies nothing.
    for (long i = 0; i < length; i++) {
      other.set(toIndex + i, get(fromIndex + i));
    }
  }

  @Override
  public PropertyType getType() {
    return PropertyType.DOUBLE;
  }

  @Override
  public long getSizeInBytes() {
    return size * dimension * TYPE_SIZE;
  }

  @Override
  protected void doFree() {
    // Closing the backing array releases the memory that all slot addresses and GET views point
    // into.
    AutoCloseableHelper.closeAll(backingArray);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DoubleVectProperty that = (DoubleVectProperty) o;
    // Equality depends only on the backing arrays as compared by arrayEquals.
    return arrayEquals(backingArray, that.backingArray);
  }

  @Override
  public int hashCode() {
    // constant hash code, consistent with equals
    return 42;
  }
}
