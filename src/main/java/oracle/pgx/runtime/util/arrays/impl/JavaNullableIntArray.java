/*
 * Pairs a JavaIntArray of values with an AtomicLongBitSet, both handed to the superclass;
 * getJavaArray casts the inherited array back and returns its int[].
 */
package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.arrays.AbstractNullableIntArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public final class JavaNullableIntArray extends AbstractNullableIntArray implements JavaArray<int[]> {

  JavaNullableIntArray(JavaIntArray array, AtomicLongBitSet bitSet) {
    super(array, bitSet);
  }

  @Override
  public int[] getJavaArray() {
    return ((JavaIntArray) this.array).getJavaArray();
  }
}
