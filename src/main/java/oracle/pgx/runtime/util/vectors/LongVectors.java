/*
 * Static helpers that treat a long as the base address of dimension consecutive long components in
 * raw memory reached through Unsafe. createVector and copy allocate such blocks, and destroyVector
 * frees one using the same dimension * TYPE_SIZE byte count, so callers must pass the dimension
 * used at allocation. The other methods read or write components in place, stepping TYPE_SIZE
 * bytes per component. No method records a vector's dimension; every caller supplies it.
 */
package oracle.pgx.runtime.util.vectors;

import oracle.pgx.runtime.util.UnsafeUtils;

import sun.misc.Unsafe;

public final class LongVectors {

  private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
  private static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Long;

  private LongVectors() {
  }

  public static long createVector(int dimension) {
    assert dimension > 0;

    return UnsafeUtils.allocateMemory(dimension * TYPE_SIZE);
  }

  public static void destroyVector(long vector, int dimension) {
    assert dimension > 0;

    UnsafeUtils.freeMemory(vector, dimension * TYPE_SIZE);
  }

  public static void setValue(long vector, int n, long value) {
    assert n >= 0;

    // Component n lies n * TYPE_SIZE bytes after the base, and no upper bound is checked.
    long address = vector + n * TYPE_SIZE;
    UNSAFE.putLong(address, value);
  }

  public static long getValue(long vector, int n) {
    assert n >= 0;

    long address = vector + n * TYPE_SIZE;
    return UNSAFE.getLong(address);
  }

  public static long copy(long vector, int dimension) {
    assert dimension > 0;

    final long newVector = UnsafeUtils.allocateMemory(dimension * TYPE_SIZE);
    // The new block is not freed here; the caller owns it and releases it with destroyVector.
    UNSAFE.copyMemory(vector, newVector, dimension * TYPE_SIZE);
    return newVector;
  }

  public static void copyFrom(long src, long dst, int dimension) {
    assert dimension > 0;

    // Source and destination must each span dimension components.
    UNSAFE.copyMemory(src, dst, dimension * TYPE_SIZE);
  }

  public static void setAll(long vector, int dimension, long value) {
    assert dimension > 0;

    for (int i = 0; i < dimension; i++) {
      UNSAFE.putLong(vector, value);
      vector += TYPE_SIZE;
    }
  }

  public static void scale(long vector, int dimension, long factor) {
    assert dimension > 0;

    for (int i = 0; i < dimension; i++) {
      long value = UNSAFE.getLong(vector);
      // The product follows Java long arithmetic and wraps on overflow.
      UNSAFE.putLong(vector, value * factor);
      vector += TYPE_SIZE;
    }
  }

  @SuppressWarnings("unused")
  public static boolean vectorEquals(long vectorA, long vectorB, int dimension) {
    assert dimension > 0;

    for (int i = 0; i < dimension; i++) {
      long valueA = UNSAFE.getLong(vectorA);
      long valueB = UNSAFE.getLong(vectorB);
      if (valueA != valueB) {
        return false;
      }
      vectorA += TYPE_SIZE;
      vectorB += TYPE_SIZE;
    }

    return true;
  }

  public static long innerProduct(long vector1, long vector2, int dimension) {
    assert dimension > 0;
    long product = 0;

    for (int i = 0; i < dimension; i++) {
      long value1 = UNSAFE.getLong(vector1);
      long value2 = UNSAFE.getLong(vector2);

      // Each product and the running sum wrap on long overflow; for [1, 2] and [3, 4] the result
      // is 1 * 3 + 2 * 4 = 11.
      product += value1 * value2;
      vector1 += TYPE_SIZE;
      vector2 += TYPE_SIZE;
    }

    return product;
  }

  @SuppressWarnings("unused")
  public static double norm(long vector, int dimension) {
    assert dimension > 0;
    double norm = 0.0;

    // Components are divided by the largest absolute value before squaring, and the root is scaled
    // back: for [3, 4] max is 4, the scaled squares sum to 0.5625 + 1 = 1.5625, and sqrt(1.5625) *
    // 4 = 5.
    final double max = maxValue(vector, dimension);
    // An all-zero vector would divide by zero below, so 0 is returned at once.
    if (max == 0.0) {
      return 0.0;
    }

    for (int i = 0; i < dimension; i++) {
      double value = UNSAFE.getLong(vector);
      value /= max; // prevent overflow

      norm += value * value;
      vector += TYPE_SIZE;
    }

    return Math.sqrt(norm) * max;
  }

  public static String toString(long vector, int dimension) {
    StringBuilder builder = new StringBuilder("[");

    for (int i = 0; i < dimension; i++) {

      builder.append(LongVectors.getValue(vector, i));
      if (i < dimension - 1) {
        builder.append(", ");
      }
    }

    builder.append("]");

    return builder.toString();
  }

  // largest absolute component value, used to scale the norm computation
  private static double maxValue(long vector, int dimension) {
    // Starts below any absolute value, so the first component always replaces it; norm, its only
    // caller here, asserts dimension is positive.
    double max = Double.NEGATIVE_INFINITY;

    for (int i = 0; i < dimension; i++) {
      final double value = Math.abs((double) UNSAFE.getLong(vector));
      if (value > max) {
        max = value;
      }
      vector += TYPE_SIZE;
    }

    return max;
  }

}
