package oracle.pgx.runtime.util.collections.maps;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * Map with integer keys and integer values, used to map vertex keys to vertex ids.
 * <p>
 * Open address, linear probing hash map like {@link Int2LongHugeHashMap}, without special
 * provision for null, that uses {@link IntArray}s and {@link BooleanArray}s instead of
 * {@link java.lang.reflect.Array Java arrays}.
 */
public class Int2IntBigHashMap implements MemoryResource, Measurable {

  /**
   * At most three quarters of the slots fill before the table grows, which keeps linear probe runs
   * short.
   */
  private static final float LOAD_FACTOR = 0.75f;

  /**
   * Returned by get and put for absent keys. A stored value equal to it cannot be told apart from
   * an absent key.
   */
  private int defaultRetVal = -1;
  private IntArray keys;
  private IntArray values;
  private BooleanArray used;
  private final float f;
  /**
   * The slot count is always a power of two, so hash & mask picks a slot; mask is n - 1.
   */
  private long n;
  private long maxFill;
  private long mask;
  private int size;
  private final DataStructureFactory dataStructureFactory;

  /**
   * Creates a hash map.
   *
   * @param expected the expected number of elements that the hash map can hold
   */
  public Int2IntBigHashMap(DataStructureFactory dataStructureFactory, int expected) {
    // For example, expected 10 gives ceil(10 / 0.75) = 14, which rounds up to 16 slots with
    // maxFill 12.
    this(dataStructureFactory, arraySize64(expected, LOAD_FACTOR));
  }

  private Int2IntBigHashMap(DataStructureFactory dataStructureFactory, long n) {
    f = LOAD_FACTOR;
    this.n = n;
    mask = n - 1;
    maxFill = maxFill(n, f);
    keys = dataStructureFactory.allocateIntArray(n);
    values = dataStructureFactory.allocateIntArray(n);
    used = dataStructureFactory.allocateBooleanArray(n);
    this.dataStructureFactory = dataStructureFactory;
  }

  /**
   * Sets the default return value in case the key cannot be found.
   *
   * @param rv the return value
   */
  public void defaultReturnValue(final int rv) {
    defaultRetVal = rv;
  }

  /**
   * Returns the number of stored entries.
   *
   * @return the number of stored entries
   */
  public int size() {
    return size;
  }

  /**
   * Stores the specified key-value-pair.
   *
   * @param key   the key
   * @param value the value
   * @return the previous value for the key or the defaultReturnValue if the key was not present
   */
  public int put(final int key, final int value) {
    // Probes from the hashed slot until it finds the key or the first unused slot. Entries are
    // never removed, so an unused slot ends the search.
    long pos = Int2LongHugeHashMap.murmurHash3(key) & mask;
    while (used.get(pos)) {
      if (keys.get(pos) == key) {
        int oldValue = values.get(pos);
        values.set(pos, value);
        return oldValue;
      }
      pos = (pos + 1) & mask;
    }
    used.set(pos, true);
    keys.set(pos, key);
    values.set(pos, value);
    // Growth happens after the insert, so at least one slot stays unused and every probe ends.
    if (++size >= maxFill) {
      // With 16 slots, the 12th entry triggers this: ceil(13 / 0.75) = 18, which rounds up to 32
      // slots.
      rehash(arraySize64(size + 1, f));
    }
    return defaultRetVal;
  }

  /**
   * Returns the value stored for the key, or the default return value if the key is absent.
   */
  public int get(final int key) {
    long pos = Int2LongHugeHashMap.murmurHash3(key) & mask;
    while (used.get(pos)) {
      if (keys.get(pos) == key) {
        return values.get(pos);
      }
      pos = (pos + 1) & mask;
    }
    return defaultRetVal;
  }

  /**
   * Returns a snapshot of the entries, in slot order.
   */
  public Set<Map.Entry<Integer, Integer>> entrySet() {
    // The LinkedHashSet keeps slot order. The entries are copies, so later puts do not change the
    // returned set.
    Set<Map.Entry<Integer, Integer>> entries = new LinkedHashSet<>();
    for (long i = 0; i < n; i++) {
      if (used.get(i)) {
        entries.add(new AbstractMap.SimpleImmutableEntry<>(keys.get(i), values.get(i)));
      }
    }
    return entries;
  }

  /**
   * Creates a copy of this map whose arrays are allocated by the given factory.
   */
  public Int2IntBigHashMap clone(DataStructureFactory dataStructureFactory) {
    // Same slot count, so the copy's mask and maxFill match this map's.
    Int2IntBigHashMap copy = new Int2IntBigHashMap(dataStructureFactory, n);
    // Same table size and hash function, so every entry keeps its slot.
    ArrayUtils.arrayCopy(keys, copy.keys);
    ArrayUtils.arrayCopy(values, copy.values);
    ArrayUtils.arrayCopy(used, copy.used);
    copy.size = size;
    copy.defaultRetVal = defaultRetVal;
    return copy;
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(new MemoryResource[] {keys, values, used});
  }

  /**
   * The new arrays are allocated before any field changes, so an OutOfMemoryError leaves the map
   * as it was. Trim relies on this.
   */
  private void rehash(long newN) {
    long i = 0;
    long pos;
    final long newMask = newN - 1;
    final IntArray newKeys = dataStructureFactory.allocateIntArray(newN);
    final IntArray newValues = dataStructureFactory.allocateIntArray(newN);
    final BooleanArray newUsed = dataStructureFactory.allocateBooleanArray(newN);

    // Visits exactly size used slots in slot order and places each by its hash under the new mask.
    for (long j = size; j-- != 0; ) {
      while (!used.get(i)) {
        i++;
      }
      int k = keys.get(i);
      pos = Int2LongHugeHashMap.murmurHash3(k) & newMask;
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

    // The old arrays are released only after every entry has moved.
    AutoCloseableHelper.closeAll(new MemoryResource[] {this.keys, this.values, this.used});
    this.keys = newKeys;
    this.values = newValues;
    this.used = newUsed;
  }

  /**
   * Rehashes this map into the smallest table that holds its entries, if the table is larger.
   *
   * @return {@code false} if rehashing ran out of memory, {@code true} otherwise.
   */
  public boolean trim() {
    // For example, 12 entries need ceil(12 / 0.75) = 16 slots, so a 64-slot table shrinks to 16.
    long l = arraySize64(size, f);
    if (l >= n || size > maxFill) {
      return true;
    }
    try {
      rehash(l);
    } catch (OutOfMemoryError cantDoIt) {
      return false;
    }
    return true;
  }

  @Override
  public long getSizeInBytes() {
    return keys.getSizeInBytes() + values.getSizeInBytes() + used.getSizeInBytes();
  }

  /**
   * Equal when both maps hold the same key-value pairs, whatever their table sizes.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Int2IntBigHashMap)) {
      return false;
    }
    Int2IntBigHashMap that = (Int2IntBigHashMap) obj;
    // Keys are unique within each map. Equal sizes plus every pair of this map being found in the
    // other therefore means the same pairs.
    if (size != that.size) {
      return false;
    }
    for (long i = 0; i < n; i++) {
      if (used.get(i) && !that.containsEntry(keys.get(i), values.get(i))) {
        return false;
      }
    }
    return true;
  }

  private boolean containsEntry(int key, int value) {
    long pos = Int2LongHugeHashMap.murmurHash3(key) & mask;
    while (used.get(pos)) {
      if (keys.get(pos) == key) {
        return values.get(pos) == value;
      }
      pos = (pos + 1) & mask;
    }
    return false;
  }

  /**
   * Sums the hashes of the entries, as java.util.Map does, so it does not depend on the slots.
   */
  @Override
  public int hashCode() {
    int h = 0;
    for (long i = 0; i < n; i++) {
      if (used.get(i)) {
        h += keys.get(i) ^ values.get(i);
      }
    }
    return h;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    for (Map.Entry<Integer, Integer> entry : entrySet()) {
      if (sb.length() > 1) {
        sb.append(", ");
      }
      sb.append("(").append(entry.getKey()).append(", ").append(entry.getValue()).append(")");
    }
    return sb.append("]").toString();
  }

  private static long arraySize64(final long expected, final float f) {
    // Throws IllegalArgumentException beyond 2^30 slots.
    long s = nextPowerOfTwo((long) Math.ceil(expected / f));
    if (s > (1 << 30)) {
      throw new IllegalArgumentException(
          "Too large (" + expected + " expected elements with load factor " + f + ")");
    }
    return s;
  }

  private static long nextPowerOfTwo(long x) {
    // Zero expected entries still get one slot, so mask is 0 and probing stays in range.
    if (x == 0) {
      return 1;
    }
    // Copies the highest set bit of x - 1 into every lower bit, then adds one. For example, 14
    // becomes 13, then 15, then 16, while 16 stays 16.
    x--;
    x |= x >> 1;
    x |= x >> 2;
    x |= x >> 4;
    x |= x >> 8;
    x |= x >> 16;
    return (x | (x >> 32)) + 1;
  }

  private static long maxFill(long n, float f) {
    // For example, 16 slots at 0.75 give 12.
    return (long) Math.ceil(n * f);
  }
}
