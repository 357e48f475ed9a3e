/*
 * Bit set over long indexes that is also a MemoryResource, so it can be closed to release its
 * storage.
 */
package oracle.pgx.runtime.util.bitset;

import oracle.pgx.common.util.MemoryResource;

public interface LongBitSet extends MemoryResource {
  boolean set(long idx);

  boolean get(long idx);

  void clear(long idx);

  void clearAll();

  long length();
}
