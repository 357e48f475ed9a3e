/*
 * Fixed-length bit set packed into an AtomicIntegerArray. An index picks a word (idx divided by
 * the bits per word) and a bit inside it (idx modulo that). set and clear change one bit with a
 * compareAndSet retry loop, so concurrent writers to the same word do not lose each other's bits.
 * clearAll zeroes the words one at a time, not as one atomic step over the whole set.
 */
package oracle.pgx.runtime.util.bitset;

import java.util.concurrent.atomic.AtomicIntegerArray;

import oracle.pgx.runtime.util.UnsafeUtils;

public final class AtomicIntBitSet implements IntBitSet {
  private static final long ARRAY_TYPE_SIZE_IN_BYTES = UnsafeUtils.SIZE_OF_Int;
  private static final long ARRAY_TYPE_SIZE_IN_BITS = ARRAY_TYPE_SIZE_IN_BYTES * Byte.SIZE;

  /**
   * Rounds up, using long arithmetic so that size plus the width cannot overflow int. With 32-bit
   * words, size 70 gives (70 + 31) / 32 = 3 words.
   */
  private static int getNeededArraySize(int size) {
    return Math.toIntExact((size + ARRAY_TYPE_SIZE_IN_BITS - 1) / ARRAY_TYPE_SIZE_IN_BITS);
  }

  private static int getArrayPosition(int idx) {
    return Math.toIntExact(idx / ARRAY_TYPE_SIZE_IN_BITS);
  }

  private static int getBitPosition(int idx) {
    assert ARRAY_TYPE_SIZE_IN_BITS <= Integer.MAX_VALUE : ARRAY_TYPE_SIZE_IN_BITS;
    return Math.toIntExact(idx % ARRAY_TYPE_SIZE_IN_BITS);
  }

  private static boolean isBitSet(int value, int bitPosition) {
    return ((value >> bitPosition) & 1) == 1;
  }

  private static int setBit(int oldValue, int bitPosition) {
    return (1 << bitPosition) | oldValue;
  }

  private static int clearBit(int oldValue, int bitPosition) {
    return ~(1 << bitPosition) & oldValue;
  }

  private final AtomicIntegerArray array;
  private final int size;

  public AtomicIntBitSet(int size) {
    int arraySize = getNeededArraySize(size);
    assert arraySize >= 0 && arraySize < Integer.MAX_VALUE : arraySize;
    this.size = size;
    this.array = new AtomicIntegerArray(arraySize);
  }

  @Override
  public final boolean set(int idx) {
    int arrayPos = getArrayPosition(idx);
    int bitPos = getBitPosition(idx);

    // Returns true only to the caller whose compareAndSet turned the bit on. A failed
    // compareAndSet means the word changed, so it is read again; if a racing thread set this bit
    // meanwhile, the result is false.
    for (;;) {
      int oldVal = array.get(arrayPos);
      if (isBitSet(oldVal, bitPos)) {
        return false;
      }
      int newVal = setBit(oldVal, bitPos);
      if (array.compareAndSet(arrayPos, oldVal, newVal)) {
        return true;
      }
    }
  }

  @Override
  public final void clear(int idx) {
    int arrayPos = getArrayPosition(idx);
    int bitPos = getBitPosition(idx);

    for (;;) {
      int oldVal = array.get(arrayPos);
      if (!isBitSet(oldVal, bitPos)) {
        return;
      }
      int newVal = clearBit(oldVal, bitPos);
      if (array.compareAndSet(arrayPos, oldVal, newVal)) {
        return;
      }
    }
  }

  @Override
  public final boolean get(int idx) {
    int arrayPos = getArrayPosition(idx);
    int bitPos = getBitPosition(idx);
    return isBitSet(array.get(arrayPos), bitPos);
  }

  @Override
  public void clearAll() {
    for (int i = 0; i < array.length(); i++) {
      array.set(i, 0);
    }
  }

  @Override
  public int length() {
    return size;
  }
}
