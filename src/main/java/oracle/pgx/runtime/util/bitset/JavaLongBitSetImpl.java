/*
 * Sparse long-indexed bit set. It splits an index into a partition number (the high bits) and a
 * position in a java.util.BitSet (the low 23 bits). Each partition's BitSet is created only when a
 * bit in it is first set. get and clear on a partition that was never created return false or do
 * nothing, without allocating.
 */
package oracle.pgx.runtime.util.bitset;

import it.unimi.dsi.fastutil.longs.Long2ObjectArrayMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.BitSet;

public class JavaLongBitSetImpl {
  /**
   * Example: idx 10,000,000 is partition 1, at position 10,000,000 - 8,388,608 = 1,611,392.
   */
  private static final int INDEX_BITS = 23;
  private static final int PARTITION_SIZE = 1 << INDEX_BITS;
  private static final int INDEX_MASK = PARTITION_SIZE - 1;

  private static final long getPartition(long idx) {
    return idx >>> INDEX_BITS;
  }

  private static final int getIndex(long idx) {
    return (int) (idx & INDEX_MASK);
  }

  private final Long2ObjectMap<BitSet> bitsets = new Long2ObjectArrayMap<>();

  public void set(long idx) {
    final long partition = getPartition(idx);
    BitSet bitSet;
    if (!bitsets.containsKey(partition)) {
      bitSet = new BitSet(PARTITION_SIZE);
      bitsets.put(partition, bitSet);
    } else {
      bitSet = bitsets.get(partition);
    }
    bitSet.set(getIndex(idx));
  }

  public void clear(long idx) {
    final long partition = getPartition(idx);
    if (!bitsets.containsKey(partition)) {
      return;
    }

    bitsets.get(partition).clear(getIndex(idx));
  }

  public boolean get(long idx) {
    final long partition = getPartition(idx);
    if (!bitsets.containsKey(partition)) {
      return false;
    }

    return bitsets.get(partition).get(getIndex(idx));
  }

  public void clear() {
    bitsets.clear();
  }
}
