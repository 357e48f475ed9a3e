package oracle.pgx.runtime.util.collections.maps;

import java.util.NoSuchElementException;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Map with integer keys and long values.
 * <p>
 * This is a custom implementation of an open address, linear probing hash map, without special
 * provision for null, that uses {@link IntArray}s, {@link LongArray}s and {@link BooleanArray}s
 * instead of {@link java.lang.reflect.Array Java arrays}.
 */
public class Int2LongHugeHashMap implements MemoryResource, Measurable {

  private static final float LOAD_FACTOR = 0.75f;

  private long defaultRetVal = -1;
  private IntArray keys;
  private LongArray values;
  private BooleanArray used;
  private final float f;
  private long n;
  private long maxFill;
  private long mask;
  private long size;
  private final DataStructureFactory dataStructureFactory;

  /**
   * Creates a hash map.
   *
   * @param expected the expected number of elements that the hash map can hold
   */
  public Int2LongHugeHashMap(DataStructureFactory dataStructureFactory, long expected) {
    f = LOAD_FACTOR;
    n = arraySize64(expected, f);
    mask = n - 1;
    maxFill = maxFill(n, f);
    keys = dataStructureFactory.allocateIntArray(n);
    values = dataStructureFactory.allocateLongArray(n);
    used = dataStructureFactory.allocateBooleanArray(n);
    this.dataStructureFactory = dataStructureFactory;
  }

  /**
   * Sets the default return value in case the key cannot be found.
   *
   * @param rv the return value
   */
  public void defaultReturnValue(final long rv) {
    defaultRetVal = rv;
  }

  /**
   * Returns the default return value.
   *
   * @return the default return value
   * @see #defaultReturnValue(long)
   */
  public long defaultReturnValue() {
    return defaultRetVal;
  }

  /**
   * Returns the number of stored entries.
   *
   * @return the number of stored entries
   */
  public long size() {
    return size;
  }

  /**
   * Stores the specified key-value-pair.
   *
   * @param key   the key
   * @param value the value
   * @return the previous value for the key or the defaultReturnValue if the key was not present
   */
  public long put(final int key, final long value) {
    // Starts at the hashed slot and walks forward, wrapping at the table end, until it finds the
    // key or an unused slot.
    long pos = murmurHash3(key) & mask;
    // locate position to store element
    while (used.get(pos)) {
      if (keys.get(pos) == key) {
        // key already exists, overwrite value
        long oldValue = values.get(pos);
        values.set(pos, value);
        return oldValue;
      }
      // The mask wraps the probe to slot 0 after the last slot; this works only because n is a
      // power of two.
      pos = (pos + 1) & mask;
    }
    used.set(pos, true);
    keys.set(pos, key);
    values.set(pos, value);
    // Growth happens after the insert, so the table is always left with at least one unused slot
    // and every probe loop ends.
    if (++size >= maxFill) {
      // Example: size 12 in a 16-slot table reaches maxFill 12, and arraySize64(13) =
      // nextPowerOfTwo(ceil(13 / 0.75) = 18) = 32.
      rehash(arraySize64(size + 1, f));
    }
    return defaultRetVal;
  }

  public long put(final Object key, final long value) {
    if (!(key instanceof Number)) {
      throw new IllegalArgumentException(ErrorMessages
          .getMessage("UNSUPPORTED_EDGE_KEY_TYPE", key.getClass()));
    }

    // Non-integer numbers are truncated by intValue, so 3.9 and 3 address the same key.
    return put(((Number) key).intValue(), value);
  }

  public long put(Integer key, long value) {
    return put(key.intValue(), value);
  }

  public long get(final int key) {
    long pos = murmurHash3(key) & mask;
    // probe for the key
    while (used.get(pos)) {
      if (keys.get(pos) == key) {
        // key found, return its value
        return values.get(pos);
      }
      pos = (pos + 1) & mask;
    }
    // key not found, return default value
    return defaultRetVal;
  }

  public long get(Object key) {
    if (!(key instanceof Number)) {
      throw new IllegalArgumentException(ErrorMessages
          .getMessage("UNSUPPORTED_EDGE_KEY_TYPE", key.getClass()));
    }

    return get(((Number) key).intValue());
  }

  public long get(Integer key) {
    return get(key.intValue());
  }

  /**
   * Checks whether the hash map contains the specified key.
   *
   * @param key the key
   * @return whether the hash map contains the specified key
   */
  public boolean containsKey(int key) {
    long pos = murmurHash3(key) & mask;
    // probe for the key
    while (used.get(pos)) {
      if (keys.get(pos) == key) {
        return true;
      }
      pos = (pos + 1) & mask;
    }
    // key not found
    return false;
  }

  public boolean containsKey(Object key) {
    if (!(key instanceof Number)) {
      throw new IllegalArgumentException(ErrorMessages
          .getMessage("UNSUPPORTED_EDGE_KEY_TYPE", key.getClass()));
    }
    return containsKey(((Number) key).intValue());
  }

  public boolean containsKey(Integer key) {
    return containsKey(key.intValue());
  }

  /**
   * Clears the map.
   * <p>
   * Note that this operation is currently <b>O</b>(<i>n</i>), where <i>n</i> is the table size.
   * TODO: optimize this operation
   */
  public void clear() {
    // An empty map returns here without touching the table; otherwise every used flag is reset,
    // while keys and values keep their stale contents.
    if (size == 0) {
      return;
    }
    ArrayUtils.fillSequential(used, false, 0, n);
    size = 0;
  }

  /**
   * Returns an iterator that traverses the keys stored in the map.
   */
  public KeyIterator iterator() {
    // The iterator reads size and the used flags when it is created; changing the map during
    // iteration leaves its count and position out of step.
    return new KeyIterator();
  }

  public long getSize() {
    return size;
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(new MemoryResource[] {keys, values, used});
  }

  /**
   * The old arrays are read until every entry has been copied, and they are closed only after the
   * new arrays are fully filled.
   */
  private void rehash(long newN) {
    long i = 0;
    final BooleanArray used = this.used;
    final IntArray keys = this.keys;
    final LongArray values = this.values;
    long pos;
    final long newMask = newN - 1;
    final IntArray newKeys = dataStructureFactory.allocateIntArray(newN);
    final LongArray newValues = dataStructureFactory.allocateLongArray(newN);
    final BooleanArray newUsed = dataStructureFactory.allocateBooleanArray(newN);

    // Exactly size used slots are copied, skipping unused slots in increasing order.
    for (long j = size; j-- != 0; ) {
      while (!used.get(i)) {
        i++;
      }
      int k = keys.get(i);
      // Positions are recomputed with the new mask, because a key's slot depends on the table
      // size.
      pos = murmurHash3(k) & newMask;
      while (newUsed.get(pos)) {
        pos = (pos + 1) & newMask;
      }
      newUsed.set(pos, true);
      newKeys.set(pos, k);
      newValues.set(pos, values.get(i));
      i++;
    }

    this.n = newN;
    this.mask = newMask;
    this.maxFill = maxFill(n, f);

    AutoCloseableHelper.closeAll(new MemoryResource[] {this.keys, this.values, this.used});
    this.keys = newKeys;
    this.values = newValues;
    this.used = newUsed;
  }

  /**
   * Rehashes this map if the table is too large.
   * <p>
   * Let <var>N</var> be the smallest table size that can hold <code>size()</code> entries,
   * still satisfying the load factor. If the current table size is smaller than or equal to
   * <var>N</var>, this method does nothing. Otherwise, it rehashes this map in a table of size
   * <var>N</var>.
   * <p>
   * This method is useful when reusing maps. {@linkplain #clear() Clearing a map} leaves the table
   * size untouched. If you are reusing a map many times, you can call this method with a typical
   * size to avoid keeping around a very large table just because of a few large transient maps.
   * </p>
   *
   * @return {@code false} if rehashing ran out of memory, {@code true} otherwise.
   */
  public boolean trim() {
    long l = arraySize64(size, f);
    // A table already at or below the minimum size is left alone, and so is one whose entries
    // would exceed its fill limit.
    if (l >= n || size > maxFill) {
      return true;
    }
    // If allocating the smaller arrays fails, the current arrays are left in place and still
    // valid.
    try {
      rehash(l);
    } catch (OutOfMemoryError cantDoIt) {
      return false;
    }
    return true;
  }

  /**
   * Returns the total number of bytes used for storing the data in this map.
   *
   * @return the total number of bytes used for storing the data in this map
   */
  @Override
  public long getSizeInBytes() {
    return keys.getSizeInBytes() + values.getSizeInBytes() + used.getSizeInBytes();
  }

  /**
   * Iterator to iterate over the keys stored in this map.
   */
  public class KeyIterator {

    /**
     * Walks from the top slot down, so keys come out in decreasing slot order rather than
     * insertion order.
     */
    private long pos = n;
    private long last = -1;
    private long c = size;

    public KeyIterator() {
      final BooleanArray used = Int2LongHugeHashMap.this.used;
      if (c != 0) {
        // Moves pos to the highest used slot; this is only run when c is non-zero, so a used slot
        // exists.
        while (!used.get(--pos)) {
          ;
        }
      }
    }

    public boolean hasNext() {
      return c != 0;
    }

    public int next() {
      return keys.get(nextEntry());
    }

    private long nextEntry() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      --c;
      last = pos;
      if (c != 0) {
        final BooleanArray used = Int2LongHugeHashMap.this.used;
        // Scans down to the next used slot; the c check stops it after the last entry is returned.
        while (pos-- != 0 && !used.get(pos)) {
          ;
        }
      }
      return last;
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    // Walks every slot, including unused ones, and looks each key up again through get.
    for (long i = 0; i < keys.length(); i++) {
      Integer key = keys.get(i);
      sb.append("(").append(key).append(", ").append(get(key)).append("), ");
    }
    // Drops the trailing ", "; the loop adds at least one entry, since n is always at least 1.
    sb.setLength(sb.length() - 2);
    sb.append("]");
    return sb.toString();
  }

  /**
   * Mixes the bits of the key so that nearby keys land in scattered slots once the value is
   * masked.
   */
  public static int murmurHash3(int x) {
    x ^= x >>> 16;
    x *= 0x85ebca6b;
    x ^= x >>> 13;
    x *= 0xc2b2ae35;
    x ^= x >>> 16;
    return x;
  }

  private static long arraySize64(final long expected, final float f) {
    // Example: expected 100 gives ceil(100 / 0.75) = 134, which rounds up to 256 slots.
    long s = nextPowerOfTwo((long) Math.ceil(expected / f));
    // Table size is capped at 2^30 slots.
    if (s > (1 << 30)) {
      throw new IllegalArgumentException(
          "Too large (" + expected + " expected elements with load factor " + f + ")");
    }
    return s;
  }

  /**
   * Rounds up to a power of two by setting every bit below the highest set bit and then adding 1;
   * 0 maps to 1.
   */
  private static long nextPowerOfTwo(long x) {
    if (x == 0) {
      return 1;
    }
    x--;
    x |= x >> 1;
    x |= x >> 2;
    x |= x >> 4;
    x |= x >> 8;
    x |= x >> 16;
    return (x | (x >> 32)) + 1;
  }

  private static long maxFill(long n, float f) {
    // Example: 16 slots at 0.75 gives a fill limit of 12.
    return (long) Math.ceil(n * f);
  }
}
