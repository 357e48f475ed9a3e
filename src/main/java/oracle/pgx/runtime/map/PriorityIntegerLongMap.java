/*
 * Maintains an int-to-long map whose entries double as a binary heap on their values, so the entry
 * ranked first by valueCompare is always at hand and can be popped. Lookups by key go through
 * dataMap, and the heap itself is two parallel lists, keyVector for keys and valueVector for
 * values, indexed by slot. A MutableInteger per entry, held by both its MapValue and HeapValue,
 * records the entry's current slot and is rewritten on every heap move. Because of that, put can
 * reach an entry's slot straight from the key and resift it after a change. Subclasses choose the
 * order through valueCompare, and entries leave only from the root via removeSmallest.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.MutableInteger;

abstract class PriorityIntegerLongMap extends IntegerLongMap {

  /**
   * Key to current value and slot holder; its size is the number of entries.
   */
  protected final Int2ObjectMap<MapValue> dataMap;
  /**
   * Keys of the heap, moved together with valueVector by insertToHeap, swapVectors and
   * removeSmallest so one slot in both describes one entry.
   */
  protected final List<HeapValue> keyVector;
  /**
   * Values of the heap; slot 0 is the root and slot i has children at 2i+1 and 2i+2.
   */
  protected final LongArrayList valueVector;

  /*
   * if valueCompare return true, then value1 will be nearer to the root of the heap.
   */
  protected abstract boolean valueCompare(final long value1, final long value2);

  protected PriorityIntegerLongMap(final int defaultKey, final long defaultValue) {
    super(defaultKey, defaultValue);
    this.dataMap = new Int2ObjectOpenHashMap<>();
    this.keyVector = new ArrayList<>();
    this.valueVector = new LongArrayList();
  }

  /**
   * Gives a clone new entries for those of o, in the same heap order, so it shares none with o.
   */
  protected final void copyEntries(PriorityIntegerLongMap o) {
    // Setting the holder to keyVector.size() before the add gives exactly the slot the new
    // HeapValue takes, so the copy's slots run 0, 1, 2 like o's.
    for (HeapValue heapValue : o.keyVector) {
      MutableInteger heapIndex = new MutableInteger();
      heapIndex.set(keyVector.size());
      keyVector.add(new HeapValue(heapValue.key, heapIndex));
      dataMap.put(heapValue.key, new MapValue(heapIndex, o.dataMap.get(heapValue.key).value));
    }
  }

  @Override
  public final long get(final int key) {
    // A missing key returns the default value; use hasKey to tell that from a stored default.
    if (hasKey(key)) {
      return dataMap.get(key).value;
    } else {
      return getDefaultValue();
    }
  }

  @Override
  public final long remove(int key) {
    // Removing by key is not supported; only the root can be taken off, via removeSmallest.
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean hasKey(final int key) {
    return dataMap.containsKey(key);
  }

  @Override
  public final long put(final int key, final long value) {
    if (hasKey(key)) {
      MapValue mapValue = dataMap.get(key);
      final long oldValue = mapValue.value;
      // Nothing moves when the value is unchanged; otherwise the entry is resifted from the slot
      // read through its holder.
      if (!equal(oldValue, value)) {
        mapValue.value = value;
        int index = mapValue.heapIndex.get();
        adjustHeap(index, value, oldValue);
      }
      return oldValue;
    }

    // The new key is appended and sifted up; each swap rewrites this holder, so the MapValue
    // created after it already knows the entry's final slot.
    final MutableInteger indexPlaceHolder = new MutableInteger();
    insertToHeap(key, value, indexPlaceHolder);

    final MapValue mapValue = new MapValue(indexPlaceHolder, value);
    final MapValue old = dataMap.put(key, mapValue);
    // Since the key was absent, dataMap.put returns null and the default value comes back.
    return old == null ? getDefaultValue() : old.value;
  }

  @Override
  public final Long remove(Integer key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void clear() {
    dataMap.clear();
    keyVector.clear();
    valueVector.clear();
  }

  @Override
  public final IntSet keySet() {
    return dataMap.keySet();
  }

  @Override
  public LongCollection values() {
    // Hands out the heap's backing list itself, ordered by heap slot, not by key.
    return valueVector;
  }

  @Override
  public final int size() {
    return dataMap.size();
  }

  @Override
  public final long getSizeInBytes() {
    // Estimate in 8-byte words: six per map entry, three per key slot and one per value; 4 entries
    // come to 192 + 96 + 32 = 320 bytes.
    long mapSize = Long.BYTES * 6L * dataMap.size();
    long keyVectorSize = Long.BYTES * 3L * keyVector.size();
    long valueVectorSize = (long) Long.BYTES * valueVector.size();

    return mapSize + keyVectorSize + valueVectorSize;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected final Set<? extends MapEntry> entrySetPrim() {
    // Fills a fresh set with immutable snapshots, so changes made after the call are not seen
    // through it.
    final Set<MapEntry> entries = new HashSet<>();

    final Iterator<Int2ObjectMap.Entry<MapValue>> iterator = dataMap.int2ObjectEntrySet().iterator();
    while (iterator.hasNext()) {
      final Int2ObjectMap.Entry<MapValue> entry = iterator.next();
      entries.add(new MapEntry(entry.getIntKey(), entry.getValue().value));
    }

    return entries;
  }

  /**
   * The root's key, i.e. the one whose value valueCompare ranks first; an empty map gives the
   * default key.
   */
  protected final int getSmallestValuedKey() {
    if (empty()) {
      return getDefaultKey();
    }

    return keyVector.get(0).key;
  }

  protected final long getSmallestValue() {
    if (empty()) {
      return getDefaultValue();
    }

    return valueVector.getLong(0);
  }

  protected final void removeSmallest() {
    if (empty()) {
      return;
    }

    // Drop the root from dataMap while slot 0 still holds its key.
    dataMap.remove(keyVector.get(0).key);
    int index = valueVector.size() - 1;
    // Fill the root with the last entry and point its holder at 0; a single entry needs no move,
    // and heapifyDown then sees no children and returns.
    if (index != 0) {
      valueVector.set(0, valueVector.getLong(index));
      keyVector.set(0, keyVector.get(index));
      keyVector.get(0).heapIndexRef.set(0);
    }

    valueVector.removeLong(valueVector.size() - 1);
    keyVector.remove(keyVector.size() - 1);

    heapifyDown(0);
  }

  /**
   * Compares slot i with its children, swaps it with the one valueCompare ranks first if that is a
   * child, and repeats one level lower; from slot 2 the children are 5 and 6.
   */
  private void heapifyDown(int i) {
    int left = 2 * i + 1;
    int right = 2 * i + 2;
    int smallest = i;

    if (left < valueVector.size()) {
      final long leftValue = valueVector.getLong(left);
      final long smallestValue = valueVector.getLong(smallest);
      if (valueCompare(leftValue, smallestValue)) {
        smallest = left;
      }
    }

    if (right < valueVector.size()) {
      final long rightValue = valueVector.getLong(right);
      final long smallestValue = valueVector.getLong(smallest);
      if (valueCompare(rightValue, smallestValue)) {
        smallest = right;
      }
    }

    if (smallest != i) {
      swapVectors(smallest, i);
      heapifyDown(smallest);
    }
  }

  /**
   * Moves slot i up while valueCompare ranks it ahead of its parent at (i - 1) / 2; slot 4 and
   * slot 3 both have parent 1.
   */
  private void heapifyUp(int i) {
    if (i == 0) {
      return;
    }

    int parent = (i - 1) / 2;
    final long currentValue = valueVector.getLong(i);
    final long parentValue = valueVector.getLong(parent);

    if (valueCompare(currentValue, parentValue)) {
      swapVectors(i, parent);
      heapifyUp(parent);
    }
  }

  /**
   * After each move the slot's holder is rewritten, which also updates the MapValue that shares
   * it, keeping key lookups pointed at the right slot.
   */
  private void swapVectors(int i, int j) {
    final long tmpValue = valueVector.getLong(i);
    final HeapValue tmpHeapValue = keyVector.get(i);

    valueVector.set(i, valueVector.getLong(j));
    keyVector.set(i, keyVector.get(j));

    keyVector.get(i).heapIndexRef.set(i);

    valueVector.set(j, tmpValue);
    keyVector.set(j, tmpHeapValue);

    keyVector.get(j).heapIndexRef.set(j);
  }

  /**
   * Sifts up if the new value ranks ahead of the old one, down otherwise; with a greater-based
   * order, 10 raised to 40 gives valueCompare(40, 10) true and a sift up.
   */
  private void adjustHeap(final int index, final long newValue, final long oldValue) {
    valueVector.set(index, newValue);

    if (valueCompare(newValue, oldValue)) {
      heapifyUp(index);
    } else {
      heapifyDown(index);
    }
  }

  private void insertToHeap(final int key, final long value, final MutableInteger indexPlaceHolder) {
    indexPlaceHolder.set(keyVector.size());
    final HeapValue heapValue = new HeapValue(key, indexPlaceHolder);
    valueVector.add(value);
    keyVector.add(heapValue);
    heapifyUp(valueVector.size() - 1);
  }

  /**
   * Building valueCompare from less gives a root holding the minimum, from greater one holding the
   * maximum.
   */
  protected static boolean less(final long x, final long y) {
    return compare(x, y) < 0;
  }

  protected static boolean greater(final long x, final long y) {
    return compare(x, y) > 0;
  }

  private static boolean equal(final long x, final long y) {
    return compare(x, y) == 0;
  }

  private static int compare(final long x, final long y) {
    return Long.compare(x, y);
  }

  /**
   * Per-key record; heapIndex is the very object held as heapIndexRef by the entry's HeapValue.
   */
  private static final class MapValue {
    private final MutableInteger heapIndex;
    private long value;

    private MapValue(final MutableInteger heapIndex, final long value) {
      this.heapIndex = heapIndex;
      this.value = value;
    }
  }

  /**
   * One heap slot's key and the holder that heap moves keep equal to this slot.
   */
  private static final class HeapValue {
    private final int key;
    private final MutableInteger heapIndexRef;

    private HeapValue(final int key, final MutableInteger heapIndexRef) {
      this.key = key;
      this.heapIndexRef = heapIndexRef;
    }
  }

  /**
   * Read-only snapshot entry from entrySetPrim; either setValue overload throws.
   */
  protected static final class MapEntry extends GmMap.Entry<Integer, Long> implements Int2LongMap.Entry {
    private final int key;
    private final long value;

    MapEntry(final int key, final long value) {
      super();
      this.key = key;
      this.value = value;
    }

    @Override
    public long getLongValue() {
      return value;
    }

    @Override
    public int getIntKey() {
      return key;
    }

    @Override
    @Deprecated
    public Integer getKey() {
      return this.getIntKey();
    }

    @Override
    @Deprecated
    public Long getValue() {
      return this.getLongValue();
    }

    @Override
    public Long setValue(Long arg0) {
      throw new UnsupportedOperationException();
    }

    public long setValue(long arg0) {
      throw new UnsupportedOperationException();
    }
  }
}
