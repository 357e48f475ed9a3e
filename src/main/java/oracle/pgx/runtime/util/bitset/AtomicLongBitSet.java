/*
 * Long-indexed bit set with the same word and bit split, and the same compareAndSet retry loops,
 * as the int version. Its words come from a LongArray that a DataStructureFactory allocates
 * zero-filled. The bit set owns that array and releases it in close, so callers close it when
 * done.
 */
package oracle.pgx.runtime.util.bitset;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

public final class AtomicLongBitSet implements LongBitSet {

  private static final long ARRAY_TYPE_SIZE_IN_BYTES = UnsafeUtils.SIZE_OF_Long;
  private static final long ARRAY_TYPE_SIZE_IN_BITS = ARRAY_TYPE_SIZE_IN_BYTES * Byte.SIZE;

  /**
   * Word count, rounded up. With 64-bit words, size 130 gives (130 + 63) / 64 = 3.
   */
  private static long getNeededArraySize(long size) {
    return (size + ARRAY_TYPE_SIZE_IN_BITS - 1) / ARRAY_TYPE_SIZE_IN_BITS;
  }

  private static long getArrayPosition(long idx) {
    return idx / ARRAY_TYPE_SIZE_IN_BITS;
  }

  private static int getBitPosition(long idx) {
    assert ARRAY_TYPE_SIZE_IN_BITS <= Integer.MAX_VALUE : ARRAY_TYPE_SIZE_IN_BITS;
    // The remainder is below the word width, so the cast to int cannot lose bits.
    return (int) (idx % ARRAY_TYPE_SIZE_IN_BITS);
  }

  private static boolean isBitSet(long value, long bitPosition) {
    return ((value >> (int) bitPosition) & 1) == 1;
  }

  private static long setBit(long oldValue, long bitPosition) {
    // 1L keeps the shift in 64 bits. An int 1 shifted by 40 would really be shifted by 40 mod 32 =
    // 8.
    return (1L << (int) bitPosition) | oldValue;
  }

  private static long clearBit(long oldValue, long bitPosition) {
    return ~(1L << (int) bitPosition) & oldValue;
  }

  private final LongArray array;

  private final long size;

  public AtomicLongBitSet(long size, DataStructureFactory dataStructureFactory) {
    final long arraySize = getNeededArraySize(size);
    assert arraySize >= 0 && arraySize < Long.MAX_VALUE : arraySize;
    this.size = size;
    this.array = dataStructureFactory.allocateLongArray(arraySize, Initialize.ZERO_INIT);
  }

  @Override
  public final boolean set(long idx) {
    long arrayPos = getArrayPosition(idx);
    int bitPos = getBitPosition(idx);

    // A failed compareAndSet means another thread changed the word. The loop reads it again and
    // returns false if that thread set this bit.
    for (;;) {
      long oldVal = array.get(arrayPos);
      if (isBitSet(oldVal, bitPos)) {
        return false;
      }
      long newVal = setBit(oldVal, bitPos);
      if (array.compareAndSet(arrayPos, oldVal, newVal)) {
        return true;
      }
    }
  }

  @Override
  public final void clear(long idx) {
    long arrayPos = getArrayPosition(idx);
    int bitPos = getBitPosition(idx);

    for (;;) {
      long oldVal = array.get(arrayPos);
      if (!isBitSet(oldVal, bitPos)) {
        return;
      }
      long newVal = clearBit(oldVal, bitPos);
      if (array.compareAndSet(arrayPos, oldVal, newVal)) {
        return;
      }
    }
  }

  @Override
  public final boolean get(long idx) {
    long arrayPos = getArrayPosition(idx);
    int bitPos = getBitPosition(idx);
    return isBitSet(array.get(arrayPos), bitPos);
  }

  @Override
  public void clearAll() {
    for (int i = 0; i < array.length(); i++) {
      array.set(i, 0L);
    }
  }

  @Override
  public long length() {
    return size;
  }

  @Override
  public void close() {
    array.close();
  }
}
