/*
 * Stores a fixed number of long vectors, all of one dimension, in a single LongArray laid out row
 * after row: vector i takes components i * dimension through i * dimension + dimension - 1. The
 * raw address of component 0 is read once at construction. get turns an index into the address of
 * that vector's first component. set, fill, clone and copy move whole vectors with
 * LongVectors.copyFrom between such addresses, while GET, SET and the Vect-based fill serve the
 * GmProperty interface. doFree closes the backing array that every address is computed from.
 */
package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

import sun.misc.Unsafe;

public final class LongVectProperty extends AbstractSynchronizedMemoryResource implements GmProperty<Vect<Long>> {

  private static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Long;
  private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

  private final DataStructureFactory dataStructureFactory;
  private final LongArray backingArray;
  /**
   * Number of vectors, not of longs; the backing array holds size * dimension longs.
   */
  private final long size;
  private final int dimension;
  /**
   * Address of component 0 of backingArray, taken once so that get is pure arithmetic.
   */
  private final long address;

  public LongVectProperty(long size, int dimension) {
    this(DataStructureFactoryUtils.OFF_HEAP_FACTORY, size, dimension);
  }

  public LongVectProperty(DataStructureFactory dataStructureFactory, long size, int dimension) {
    assert dimension > 0;

    this.dataStructureFactory = dataStructureFactory;
    // One flat array of size * dimension longs; the constructor writes nothing into it, so slots
    // hold what the factory returned until set, SET or fill writes them.
    this.backingArray = dataStructureFactory.allocateLongArray(size * dimension, Initialize.NO_INIT);
    this.dimension = dimension;
    this.size = size;
    this.address = backingArray.getAddressOf(0);
  }

  public LongArray getBackingArray() {
    return this.backingArray;
  }

  public long getAddress() {
    return this.address;
  }

  public long get(long index) {
    assert index >= 0;
    assert index < size;

    // For index 2 and dimension 3 this skips 6 components, that is 6 * TYPE_SIZE bytes past
    // address.
    return this.address + index * this.dimension * TYPE_SIZE;
  }

  public void set(long index, long vectorAddress) {
    assert index >= 0;
    assert index < size;

    // Copies dimension longs starting at vectorAddress, so the source must span at least that
    // many.
    LongVectors.copyFrom(vectorAddress, this.get(index), this.dimension);
  }

  /**
   * Fills all indices of the specific range with the value of the specified vector address.
   *
   * @param vectorAddress the value to be filled with.
   * @param fromIndex the start index, inclusive.
   * @param toIndex the end index, exclusive.
   */
  public void fill(long vectorAddress, long fromIndex, long toIndex) {
    assert fromIndex >= 0;
    assert toIndex >= 0;

    // Bounds above size are caught only by the asserts inside set.
    for (long i = fromIndex; i < toIndex; i++) {
      this.set(i, vectorAddress);
    }
  }

  @Override
  public int getDimension() {
    return this.dimension;
  }

  @Override
  public Vect<Long> GET(long index) {
    assert index >= 0;
    assert index < size;

    // The returned LongVect is built from the slot's address; no copy of its values is made here.
    return new LongVect(this.get(index), this.dimension);
  }

  @Override
  public void SET(long index, Vect<Long> value) {
    assert index >= 0;
    assert index < size;

    // Checked before any write, so a vector of the wrong dimension leaves the slot untouched.
    if (this.dimension != value.getDimension()) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("VECTOR_DIMENSIONS_MISMATCH"));
    }

    final long vector = this.get(index);

    for (int i = 0; i < this.dimension; ++i) {
      LongVectors.setValue(vector, i, value.get(i));
    }
  }

  @Override
  public void fill(Vect<Long> value, long fromIndex, long toIndex) {
    assert fromIndex >= 0;
    assert toIndex >= 0;

    for (long i = fromIndex; i < toIndex; i++) {
      this.SET(i, value);
    }
  }

  @Override
  public final long size() {
    return size;
  }

  @Override
  public LongVectProperty clone() {
    LongVectProperty propertyClone =
        new LongVectProperty(this.dataStructureFactory, this.size, this.dimension);

    // The clone comes from the same factory and receives each vector by a raw memory copy, one
    // slot at a time.
    for (long i = 0; i < this.size; i++) {
      propertyClone.set(i, this.get(i));
    }

    return propertyClone;
  }

  @Override
  public void copy(long fromIndex, GmProperty<Vect<Long>> o, long toIndex, long length) {
    // Only an exact LongVectProperty is accepted, because the copy works on raw addresses on both
    // sides.
    if (o.getClass() != LongVectProperty.class) {
      throw new IllegalArgumentException();
    }

    LongVectProperty that = (LongVectProperty) o;
    for (long i = 0; i < length; i++) {
      // Vector fromIndex + i of this property goes to slot toIndex + i of that one, and each set
      // asserts its own bounds.
      that.set(toIndex + i, this.get(fromIndex + i));
    }
  }

  @Override
  public PropertyType getType() {
    return PropertyType.LONG;
  }

  @Override
  public long getSizeInBytes() {
    // Counts only vector data: 1000 vectors of dimension 4 give 4000 * TYPE_SIZE bytes.
    return size * dimension * TYPE_SIZE;
  }

  @Override
  protected void doFree() {
    AutoCloseableHelper.closeAll(this.backingArray);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || this.getClass() != o.getClass()) {
      return false;
    }

    LongVectProperty that = (LongVectProperty) o;

    // Compares the two backing arrays through ArrayUtils.arrayEquals, so size and dimension count
    // only through the arrays' contents.
    return ArrayUtils.arrayEquals(this.backingArray, that.backingArray);
  }

  @Override
  public int hashCode() {
    // A constant hash gives equal properties equal hashes without reading the off-heap contents.
    return 42;
  }
}
