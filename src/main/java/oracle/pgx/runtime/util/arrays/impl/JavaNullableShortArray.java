/*
 * Pairs a JavaShortArray of values with an AtomicLongBitSet, both handed to the superclass;
 * getJavaArray casts the inherited array back and returns its short[].
 */
package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.arrays.AbstractNullableShortArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public final class JavaNullableShortArray extends AbstractNullableShortArray implements JavaArray<short[]> {

  JavaNullableShortArray(JavaShortArray array, AtomicLongBitSet bitSet) {
    super(array, bitSet);
  }

  @Override
  public short[] getJavaArray() {
    return ((JavaShortArray) this.array).getJavaArray();
  }
}
