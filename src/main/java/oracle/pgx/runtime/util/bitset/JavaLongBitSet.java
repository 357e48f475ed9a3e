package oracle.pgx.runtime.util.bitset;

/**
 * Non-atomic LongBitSet over JavaLongBitSetImpl; it holds no native memory, so close does nothing.
 */
public final class JavaLongBitSet implements LongBitSet {

  private final JavaLongBitSetImpl bitSet;

  private final long size;

  public JavaLongBitSet(long size) {
    this.bitSet = new JavaLongBitSetImpl();
    this.size = size;
  }

  @Override
  public final boolean set(long n) {
    // Returns false without writing if the bit is already set, as the atomic bit sets do.
    if (bitSet.get(n)) {
      return false;
    }
    bitSet.set(n);
    return true;
  }

  @Override
  public final boolean get(long n) {
    return bitSet.get(n);
  }

  @Override
  public final void clear(long n) {
    bitSet.clear(n);
  }

  @Override
  public final void clearAll() {
    bitSet.clear();
  }

  @Override
  public long length() {
    // Reports the constructor size; indices beyond it are not rejected.
    return size;
  }

  @Override
  public void close() {}
}
