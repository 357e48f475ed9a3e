/*
 * Pairs a JavaDoubleArray of values with an AtomicLongBitSet, both handed to the superclass;
 * getJavaArray casts the inherited array back and returns its double[].
 */
package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.arrays.AbstractNullableDoubleArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public final class JavaNullableDoubleArray extends AbstractNullableDoubleArray implements JavaArray<double[]> {

  JavaNullableDoubleArray(JavaDoubleArray array, AtomicLongBitSet bitSet) {
    super(array, bitSet);
  }

  @Override
  public double[] getJavaArray() {
    return ((JavaDoubleArray) this.array).getJavaArray();
  }
}
