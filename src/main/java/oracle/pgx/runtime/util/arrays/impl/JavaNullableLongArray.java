/*
 * Pairs a JavaLongArray of values with an AtomicLongBitSet, both handed to the superclass;
 * getJavaArray casts the inherited array back and returns its long[].
 */
package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.arrays.AbstractNullableLongArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public final class JavaNullableLongArray extends AbstractNullableLongArray implements JavaArray<long[]> {

  JavaNullableLongArray(JavaLongArray array, AtomicLongBitSet bitSet) {
    super(array, bitSet);
  }

  @Override
  public long[] getJavaArray() {
    return ((JavaLongArray) this.array).getJavaArray();
  }
}
