package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterable;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.List;

/**
 * Iteration gives a primitive LongIterator (iterator() or longIterator()). Callers that want to
 * avoid boxing should use its nextLong.
 */
public interface BigLongList extends LongIterable, BigList {
  void set(long index, long element);

  long get(long index);

  void add(long element);

  void addAll(LongCollection collection);

  boolean contains(long element);

  void clear();

  boolean isEmpty();

  long size();

  void reserve(long newCapacity);

  void resize(long newSize, boolean initialize);

  BigLongList clone();

  void close();

  long getSizeInBytes();

  boolean equalsGenericList(List<Long> o);

  /**
   * Returns the primitive iterator of longIterator(); implementations override one of the two.
   */
  @Override
  default LongIterator iterator() {
    return longIterator();
  }
}
