/*
 * Pairs a JavaBooleanArray of values with an AtomicLongBitSet, both handed to the superclass;
 * getJavaArray casts the inherited array back and returns its boolean[].
 */
package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.arrays.AbstractNullableBooleanArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public final class JavaNullableBooleanArray extends AbstractNullableBooleanArray implements JavaArray<boolean[]> {

  JavaNullableBooleanArray(JavaBooleanArray array, AtomicLongBitSet bitSet) {
    super(array, bitSet);
  }

  @Override
  public boolean[] getJavaArray() {
    return ((JavaBooleanArray) this.array).getJavaArray();
  }
}
