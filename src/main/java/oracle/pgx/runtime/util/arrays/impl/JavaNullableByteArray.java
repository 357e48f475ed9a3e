/*
 * Pairs a JavaByteArray of values with an AtomicLongBitSet, both handed to the superclass;
 * getJavaArray casts the inherited array back and returns its byte[].
 */
package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.arrays.AbstractNullableByteArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public final class JavaNullableByteArray extends AbstractNullableByteArray implements JavaArray<byte[]> {

  JavaNullableByteArray(JavaByteArray array, AtomicLongBitSet bitSet) {
    super(array, bitSet);
  }

  @Override
  public byte[] getJavaArray() {
    return ((JavaByteArray) this.array).getJavaArray();
  }

}
