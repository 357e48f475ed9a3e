package oracle.pgx.runtime.util.vectors;

import oracle.pgx.runtime.util.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * Collection of static methods to work with vectors with {@code double} values.
 *
 * <p>
 * A vector is identified by its base address and dimension and assumed to be stored as consecutive <code>double</code>
 * values in memory. Copy semantics are used.
 * </p>
 *
 */
public final class DoubleVectors {

  private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
  private static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Double;

  private DoubleVectors() {}

  /**
   * Creates a new vector of given dimension on off-heap memory.
   *
   * @param dimension the dimension of this vector
   * @return the base address of the backing data
   */
  public static long createVector(int dimension) {
    assert dimension > 0;
    // Size in bytes is dimension times TYPE_SIZE; the memory is not initialized.
    return UnsafeUtils.allocateMemory(dimension * TYPE_SIZE);
  }

  /**
   * Frees the vector's memory.
   *
   * @param vector the base address
   * @param dimension the dimension
   */
  public static void destroyVector(long vector, int dimension) {
    assert dimension > 0;
    // The byte count must match the one used in createVector or copy.
    UnsafeUtils.freeMemory(vector, dimension * TYPE_SIZE);
  }

  /**
   * Sets the given position of the vector.
   *
   * @param vector the base address of the target vector
   * @param n the offset into the vector
   * @param value the value to set
   */
  public static void setValue(long vector, int n, double value) {
    assert n >= 0;
    // Example: n = 3 with 8-byte doubles reads or writes at vector + 24.
    long address = vector + n * TYPE_SIZE;
    UNSAFE.putDouble(address, value);
  }

  /**
   * Retrieves the value at the given position of the vector.
   *
   * @param vector the base address of the target vector
   * @param n the offset into the target vector
   * @return the value retrieved
   */
  public static double getValue(long vector, int n) {
    assert n >= 0;
    long address = vector + n * TYPE_SIZE;
    return UNSAFE.getDouble(address);
  }

  /**
   * Copies a vector into newly allocated off-heap data.
   *
   * @param vector base address into source vector
   * @param dimension number of {@code double} values to copy
   * @return base address into newly allocated off-heap memory with same values as source vector
   */
  public static long copy(long vector, int dimension) {
    assert dimension > 0;
    long newVector = UnsafeUtils.allocateMemory(dimension * TYPE_SIZE);
    // No overlap can occur because the destination was just allocated.
    UNSAFE.copyMemory(vector, newVector, dimension * TYPE_SIZE);
    return newVector;
  }

  /**
   * Copies a vector into existing off-heap data.
   *
   * @param src base address into source vector
   * @param dst base address into target vector
   * @param dimension number of {@code double} values to copy
   */
  public static void copyFrom(long src, long dst, int dimension) {
    assert dimension > 0;
    // Destination must already hold dimension doubles; no bounds are checked.
    UNSAFE.copyMemory(src, dst, dimension * TYPE_SIZE);
  }

  /**
   * Sets the values of the targeted vector to the given value.
   *
   * @param vector the base address of the target vector
   * @param dimension the dimension of the vector
   * @param value the value to set
   */
  public static void setAll(long vector, int dimension, double value) {
    assert dimension > 0;
    for (int i = 0; i < dimension; i++) {
      // Walks by advancing the address instead of recomputing base plus offset per coordinate.
      UNSAFE.putDouble(vector, value);
      vector += TYPE_SIZE;
    }
  }

  /**
   * Scales the targeted vector with the given factor.
   *
   * @param vector the base address of the target vector
   * @param dimension the dimension of the target vector
   * @param factor the scale factor
   */
  public static void scale(long vector, int dimension, double factor) {
    assert dimension > 0;
    for (int i = 0; i < dimension; i++) {
      double value = UNSAFE.getDouble(vector);
      UNSAFE.putDouble(vector, value * factor);
      vector += TYPE_SIZE;
    }
  }

  /**
   * Checks if the values of the given vectors are equal.
   *
   * @param vectorA the base address of the first vector
   * @param vectorB the base address of the second vector
   * @param dimension the dimension of both vectors
   * @return true if both vectors are equal and false otherwise
   */
  public static boolean vectorEquals(long vectorA, long vectorB, int dimension) {
    assert dimension > 0;
    for (int i = 0; i < dimension; i++) {
      double valueA = UNSAFE.getDouble(vectorA);
      double valueB = UNSAFE.getDouble(vectorB);
      // Primitive comparison: NaN never equals itself and 0.0 equals -0.0.
      if (valueA != valueB) {
        return false;
      }

      vectorA += TYPE_SIZE;
      vectorB += TYPE_SIZE;
    }
    return true;
  }

  /**
   * Calculates the inner (dot) product of the two given vectors.
   *
   * @param vector1 the base address of the first vector
   * @param vector2 the base address of the second vector
   * @param dimension the dimension of both vectors
   * @return the inner (dot) product of both vectors
   */
  public static double innerProduct(long vector1, long vector2, int dimension) {
    assert dimension > 0;
    double product = 0;
    for (int i = 0; i < dimension; i++) {
      double value1 = UNSAFE.getDouble(vector1);
      double value2 = UNSAFE.getDouble(vector2);
      product += value1 * value2;
      vector1 += TYPE_SIZE;
      vector2 += TYPE_SIZE;
    }
    return product;
  }

  /**
   * Calculates the euclidean norm of the targeted vector.
   *
   * @param vector the base address of the target vector
   * @param dimension the dimension of the target vector
   * @return the euclidean norm of the targeted vector
   */
  public static double norm(long vector, int dimension) {
    assert dimension > 0;
    double norm = 0;
    // Scaling by the largest absolute value keeps squares from overflowing or underflowing; for
    // {3e200, 4e200} it sums 0.5625 + 1, takes the root 1.25 and multiplies back to 5e200.
    double max = maxValue(vector, dimension);
    // All-zero vector; returning early also avoids dividing by zero.
    if (max == 0) {
      return 0;
    }
    for (int i = 0; i < dimension; i++) {
      double value = UNSAFE.getDouble(vector);
      value /= max;
      norm += value * value;
      vector += TYPE_SIZE;
    }
    return Math.sqrt(norm) * max;
  }

  /**
   * Converts the given vector to a string representation.
   *
   * <pre>
   * [value1, value2[, …]]
   * </pre>
   *
   * @param vector the base address of the targeted vector
   * @param dimension the dimension of the target vector
   * @return a string representation of the targeted vector
   */
  public static String toString(long vector, int dimension) {
    StringBuilder builder = new StringBuilder("[");
    for (int i = 0; i < dimension; i++) {
      builder.append(getValue(vector, i));
      if (i < dimension - 1) {
        builder.append(", ");
      }
    }
    builder.append("]");
    return builder.toString();
  }

  /**
   * Calculates the maximum absolute value of the targeted vector.
   *
   * @param vector the base address of the target vector
   * @param dimension the dimension of the target vector
   * @return the maximum absolute value in the vector
   */
  private static double maxValue(long vector, int dimension) {
    // Starts below every absolute value, so any value replaces it; a NaN is never greater and is
    // skipped.
    double max = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < dimension; i++) {
      double value = Math.abs(UNSAFE.getDouble(vector));
      if (value > max) {
        max = value;
      }
      vector += TYPE_SIZE;
    }
    return max;
  }
}
