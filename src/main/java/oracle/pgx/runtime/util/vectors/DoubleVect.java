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
 * Double valued Vect implementation.
 */
public final class DoubleVect extends AbstractSynchronizedMemoryResource
    implements Vect<Double>, Comparable<Vect<Double>>, Mutable<Vect<Double>>, UnsafeResource, Cloneable {

  /**
   * Width in bytes of one coordinate; every address offset and byte count in this class is an
   * index times this value.
   */
  private static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Double;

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
  public DoubleVect(int dimension) {
    // Rejects zero and negative dimensions before any memory is allocated, so no zero-byte or
    // negative-size allocation is ever requested.
    if (dimension <= 0) {
      throw new IllegalArgumentException(getMessage("INVALID_VECTOR_DIMENSION"));
    }

    this.dimension = dimension;
    vector = DoubleVectors.createVector(dimension);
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
  public DoubleVect(long vector, int dimension) {
    // This constructor only wraps memory owned elsewhere, e.g. a row of a DoubleVectProperty; the
    // address is not checked.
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
    // Example: dimension 3 with 8-byte doubles gives 24 bytes.
    return this.dimension * TYPE_SIZE;
  }

  @Override
  public int getDimension() {
    return this.dimension;
  }

  @Override
  public Double[] toArray() {
    Double[] array = new Double[this.dimension];
    for (int i = 0; i < this.dimension; i++) {
      array[i] = this.get(i);
    }
    return array;
  }

  @Override
  public Double get(int index) {
    // Indices outside 0 to dimension - 1 throw instead of reading memory beyond the vector.
    if (0 <= index && index < this.dimension) {
      return DoubleVectors.getValue(this.vector, index);
    } else {
      throw new IllegalArgumentException(getMessage("INVALID_VECTOR_INDEX"));
    }
  }

  @Override
  public void set(int index, Double value) {
    if (0 <= index && index < this.dimension) {
      // The value is unboxed here, so a null value throws NullPointerException before any write.
      DoubleVectors.setValue(this.vector, index, value);
    } else {
      throw new IllegalArgumentException(getMessage("INVALID_VECTOR_INDEX"));
    }
  }

  @Override
  protected void doFree() {
    // Frees by dimension times TYPE_SIZE; a vector made with the address constructor does not own
    // its memory and frees nothing.
    if (ownsVector) {
      DoubleVectors.destroyVector(this.vector, this.dimension);
      allocationTracker.unregisterResource(this);
    }
  }

  @Override
  public void SET(Vect<Double> t) {
    if (this.dimension != t.getDimension()) {
      throw new IllegalArgumentException(getMessage("VECTOR_DIMENSIONS_MISMATCH"));
    }

    // Copies one coordinate at a time, so when the source is another Vect with a different backing
    // layout no raw memory copy is assumed.
    for (int i = 0; i < this.dimension; i++) {
      this.set(i, t.get(i));
    }
  }

  /**
   * @return this vector
   */
  @Override
  public Vect<Double> GET() {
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
  public int compareTo(Vect<Double> v) {
    throw new UnsupportedOperationException(getMessage("INVALID_VECTOR_COMPARISON"));
  }

  @Override
  public boolean equals(Object obj) {
    // Only another DoubleVect can be equal, even if a different Vect holds the same coordinates.
    if (!(obj instanceof DoubleVect)) {
      return false;
    }
    DoubleVect that = (DoubleVect) obj;
    if (this.dimension != that.getDimension()) {
      return false;
    }

    for (int i = 0; i < this.dimension; i++) {
      // Compares boxed values, so NaN equals NaN and 0.0 differs from -0.0, unlike the primitive
      // comparison in DoubleVectors.vectorEquals.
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
      Double e = this.get(i);
      // Same rolling formula as List.hashCode; for coordinates a, b the result is 31 * (31 +
      // hash(a)) + hash(b).
      hashCode = 31 * hashCode + (e == null ? 0 : e.hashCode());
    }
    return hashCode;
  }

  @Override
  public String toString() {
    return VectHelpers.coordinatesToString(this, ';');
  }

  /**
   * Returns the type of the values of this vector, i.e. DOUBLE.
   *
   * @return the double type
   */
  public PropertyType getType() {
    return PropertyType.DOUBLE;
  }

  @Override
  public DoubleVect clone() {
    // The copy always owns freshly allocated, tracked memory, even when this vector only wraps
    // foreign memory.
    DoubleVect clone = new DoubleVect(this.dimension);
    for (int i = 0; i < this.dimension; i++) {
      clone.set(i, this.get(i));
    }
    return clone;
  }
}
