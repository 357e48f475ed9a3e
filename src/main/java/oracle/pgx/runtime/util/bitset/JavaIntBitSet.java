package oracle.pgx.runtime.util.bitset;

import java.util.BitSet;

/**
 * Non-atomic IntBitSet backed by java.util.BitSet; not for concurrent writers.
 */
public final class JavaIntBitSet implements IntBitSet {

  private final BitSet bitSet;

  private final int size;

  public JavaIntBitSet(int size) {
    this.bitSet = new BitSet(size);
    this.size = size;
  }

  @Override
  public final boolean set(int n) {
    // Returns false without writing if the bit is already set, as the atomic bit sets do.
    if (bitSet.get(n)) {
      return false;
    }
    bitSet.set(n);
    return true;
  }

  @Override
  public final boolean get(int n) {
    return bitSet.get(n);
  }

  @Override
  public final void clear(int n) {
    bitSet.clear(n);
  }

  @Override
  public final void clearAll() {
    bitSet.clear();
  }

  @Override
  public int length() {
    // Returns the size given at construction, not the BitSet's own length.
    return size;
  }
}
