/*
 * Pairs a JavaFloatArray of values with an AtomicLongBitSet, both handed to the superclass;
 * getJavaArray casts the inherited array back and returns its float[].
 */
package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.arrays.AbstractNullableFloatArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public final class JavaNullableFloatArray extends AbstractNullableFloatArray implements JavaArray<float[]> {

  JavaNullableFloatArray(JavaFloatArray array, AtomicLongBitSet bitSet) {
    super(array, bitSet);
  }

  @Override
  public float[] getJavaArray() {
    return ((JavaFloatArray) this.array).getJavaArray();
  }
}
