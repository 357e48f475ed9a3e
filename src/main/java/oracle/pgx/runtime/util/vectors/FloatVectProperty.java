/*
 * Keeps size float vectors of dimension entries each in a single backing FloatArray, allocated
 * off-heap unless another DataStructureFactory is given. Slot addresses come from the base address
 * cached at construction plus index * dimension * TYPE_SIZE. Raw-address methods copy whole slots
 * with FloatVectors.copyFrom, while GET and SET bridge to the Vect interface. GET gives a view
 * that shares memory, and SET copies entries one by one.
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
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.Initialize;

import sun.misc.Unsafe;

public final class FloatVectProperty extends AbstractSynchronizedMemoryResource implements GmProperty<Vect<Float>> {

  private static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Float;
  private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

  /**
   * Reused by clone so that the copy lives in the same kind of memory.
   */
  private final DataStructureFactory dataStructureFactory;

  /**
   * Laid out slot after slot: slot i covers positions i * dimension through i * dimension +
   * dimension - 1.
   */
  private final FloatArray backingArray;

  private final long size;
  private final int dimension;
  private final long address;

  public FloatVectProperty(long size, int dimension) {
    this(OFF_HEAP_FACTORY, size, dimension);
  }

  public FloatVectProperty(DataStructureFactory dataStructureFactory, long size, int dimension) {
    super();
    assert dimension > 0;
    this.dataStructureFactory = dataStructureFactory;
    // With NO_INIT the floats are undefined until some slot is written.
    backingArray = dataStructureFactory.allocateFloatArray(size * dimension, Initialize.NO_INIT);
    this.dimension = dimension;
    this.size = size;
    address = backingArray.getAddressOf(0L);
  }

  public FloatArray getBackingArray() {
    return backingArray;
  }

  public long getAddress() {
    return address;
  }

  public long get(long index) {
    assert index >= 0;
    assert index < size;

    // For dimension 4 and index 3, the result is address + 12 * TYPE_SIZE, the first float of slot
    // 3.
    return address + index * dimension * TYPE_SIZE;
  }

  public void set(long index, long vectorAddress) {
    assert index >= 0;
    assert index < size;

    // The source at vectorAddress must hold dimension floats; exactly that many bytes' worth are
    // copied into the slot.
    FloatVectors.copyFrom(vectorAddress, get(index), dimension);
  }

  public void fill(long vectorAddress, long fromIndex, long toIndex) {
    assert fromIndex >= 0;
    assert toIndex >= 0;

    // Writes slots fromIndex up to but not including toIndex, each a full copy of the source
    // vector.
    for (long i = fromIndex; i < toIndex; i++) {
      set(i, vectorAddress);
    }
  }

  @Override
  public int getDimension() {
    return dimension;
  }

  @Override
  public Vect<Float> GET(long index) {
    assert index >= 0;
    assert index < size;

    // The returned FloatVect points into this property's memory and does not own it, so it sees
    // and makes live changes, and freeing it frees nothing.
    return new FloatVect(get(index), dimension);
  }

  @Override
  public void SET(long index, Vect<Float> value) {
    assert index >= 0;
    assert index < size;

    // A dimension mismatch is always rejected, whereas bad indexes are caught only by assertions.
    if (dimension != value.getDimension()) {
      throw new IllegalArgumentException(getMessage("VECTOR_DIMENSIONS_MISMATCH"));
    }

    long vector = get(index);

    for (int i = 0; i < dimension; i++) {
      // value.get(i) is unboxed, so a null entry throws NullPointerException and leaves this slot
      // partly written.
      FloatVectors.setValue(vector, i, value.get(i));
    }
  }

  @Override
  public void fill(Vect<Float> value, long fromIndex, long toIndex) {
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
  public FloatVectProperty clone() {
    // Allocates a fresh array of the same shape and copies every slot into it, so the clone shares
    // no memory with this property.
    FloatVectProperty propertyClone = new FloatVectProperty(dataStructureFactory, size, dimension);

    for (long i = 0; i < size; i++) {
      propertyClone.set(i, get(i));
    }

    return propertyClone;
  }

  @Override
  public void copy(long fromIndex, GmProperty<Vect<Float>> o, long toIndex, long length) {
    // Subclasses and other GmProperty types are refused, since copying goes through
    // FloatVectProperty's address-based set.
    if (o.getClass() != FloatVectProperty.class) {
      throw new IllegalArgumentException();
    }

    FloatVectProperty other = (FloatVectProperty) o;

    // Slot fromIndex + i of this property goes to slot toIndex + i of other, for i from 0 to
    // length - 1.
    for (long i = 0; i < length; i++) {
      other.set(toIndex + i, get(fromIndex + i));
    }
  }

  @Override
  public PropertyType getType() {
    return PropertyType.FLOAT;
  }

  @Override
  public long getSizeInBytes() {
    return size * dimension * TYPE_SIZE;
  }

  @Override
  protected void doFree() {
    // Releases the backing array; addresses from get and views from GET point into this memory.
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

    FloatVectProperty that = (FloatVectProperty) o;
    // Compares the contents of both backing arrays via arrayEquals.
    return arrayEquals(backingArray, that.backingArray);
  }

  @Override
  public int hashCode() {
    // constant hash code, consistent with equals
    return 42;
  }
}
