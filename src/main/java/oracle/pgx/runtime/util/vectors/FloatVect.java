package oracle.pgx.runtime.util.vectors;

import static oracle.pgx.common.util.ErrorMessages.getMessage;

import oracle.pgx.common.Mutable;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeResource;
import oracle.pgx.runtime.util.UnsafeUtils;

/**
 * Float valued Vect implementation.
 */
public final class FloatVect extends AbstractSynchronizedMemoryResource
    implements Vect<Float>, Comparable<Vect<Float>>, Mutable<Vect<Float>>, UnsafeResource, Cloneable {

  /**
   * Width in bytes of one coordinate; every address offset and byte count in this class is an
   * index times this value.
   */
  private static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Float;

  private final AllocationTracker allocationTracker = AllocationTracker.get();
  private final long vector;
  private final int dimension;
  private boolean ownsVector;

  /**
   * Creates a vector with freshly allocated backing array of given dimension. The allocation will be tracked by the
   * AllocationTracker.
   *
   * @param dimension dimension of the vector
   */
  public FloatVect(int dimension) {
    // Rejects zero and negative dimensions before any memory is allocated.
    if (dimension <= 0) {
      throw new IllegalArgumentException(getMessage("INVALID_VECTOR_DIMENSION"));
    }

    this.dimension = dimension;
    vector = FloatVectors.createVector(dimension);
    ownsVector = true;
    // Registration happens only after allocation succeeds; doFree unregisters, so each tracked
    // vector must be freed exactly once.
    allocationTracker.registerResource(this);
  }

  /**
   * Creates a vector with given dimension and address. Does NOT track the allocation of the vector.
   *
   * @param vector the base address
   * @param dimension the dimension of the vector
   */
  public FloatVect(long vector, int dimension) {
    // This constructor only wraps memory owned elsewhere, such as a row of a FloatVectProperty;
    // the address is not checked.
    if (dimension <= 0) {
      throw new IllegalArgumentException(getMessage("INVALID_VECTOR_DIMENSION"));
    }

    this.dimension = dimension;
    this.vector = vector;
  }

  @Override
  public long getBaseAddress() {
    return vector;
  }

  @Override
  public long getAllocatedBytes() {
    // Example: dimension 3 with 4-byte floats gives 12 bytes.
    return this.dimension * TYPE_SIZE;
  }

  @Override
  public int getDimension() {
    return this.dimension;
  }

  @Override
  public Float[] toArray() {
    Float[] array = new Float[this.dimension];
    for (int i = 0; i < this.dimension; i++) {
      array[i] = this.get(i);
    }
    return array;
  }

  @Override
  public Float get(int index) {
    // Indices outside 0 to dimension - 1 throw instead of reading memory beyond the vector.
    if (0 <= index && index < this.dimension) {
      return FloatVectors.getValue(this.vector, index);
    } else {
      throw new IllegalArgumentException(getMessage("INVALID_VECTOR_INDEX"));
    }
  }

  @Override
  public void set(int index, Float value) {
    if (0 <= index && index < this.dimension) {
      // The value is unboxed here, so null throws NullPointerException before any write.
      FloatVectors.setValue(this.vector, index, value);
    } else {
      throw new IllegalArgumentException(getMessage("INVALID_VECTOR_INDEX"));
    }
  }

  @Override
  protected void doFree() {
    // Frees dimension times TYPE_SIZE bytes, only for vectors allocated by the single-argument
    // constructor.
    if (ownsVector) {
      FloatVectors.destroyVector(this.vector, this.dimension);
      allocationTracker.unregisterResource(this);
    }
  }

  @Override
  public void SET(Vect<Float> t) {
    if (this.dimension != t.getDimension()) {
      throw new IllegalArgumentException(getMessage("VECTOR_DIMENSIONS_MISMATCH"));
    }

    for (int i = 0; i < this.dimension; i++) {
      this.set(i, t.get(i));
    }
  }

  /**
   * @return this vector
   */
  @Override
  public Vect<Float> GET() {
    return this;
  }

  @Override
  public long getSizeInBytes() {
    return this.dimension * TYPE_SIZE;
  }

  /**
   * Not supported.
   *
   * @param v the vector to compare with
   * @throws UnsupportedOperationException always
   */
  @Override
  public int compareTo(Vect<Float> v) {
    throw new UnsupportedOperationException(getMessage("INVALID_VECTOR_COMPARISON"));
  }

  @Override
  public boolean equals(Object obj) {
    // Only another FloatVect can be equal.
    if (!(obj instanceof FloatVect)) {
      return false;
    }
    FloatVect that = (FloatVect) obj;
    if (this.dimension != that.getDimension()) {
      return false;
    }

    for (int i = 0; i < this.dimension; i++) {
      // Boxed comparison: NaN equals NaN and 0.0f differs from -0.0f.
      if (!this.get(i).equals(that.get(i))) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    int hashCode = 1;
    for (int i = 0; i < this.dimension; i++) {
      Float e = this.get(i);
      // Same rolling formula as List.hashCode over the coordinates.
      hashCode = 31 * hashCode + (e == null ? 0 : e.hashCode());
    }
    return hashCode;
  }

  @Override
  public String toString() {
    return VectHelpers.coordinatesToString(this, ';');
  }

  /**
   * Returns the type of the values of this vector, i.e. FLOAT.
   *
   * @return the float type
   */
  public PropertyType getType() {
    return PropertyType.FLOAT;
  }

  @Override
  public FloatVect clone() {
    // The copy always owns new, tracked memory even if this vector wraps foreign memory.
    FloatVect clone = new FloatVect(this.dimension);
    for (int i = 0; i < this.dimension; i++) {
      clone.set(i, this.get(i));
    }
    return clone;
  }

}
