/*
 * Provides a long-to-double map whose entries are also arranged as a binary heap on their values,
 * so the entry valueCompare ranks first sits at the root and can be read or removed. dataMap
 * resolves keys, while keyVector and valueVector store the heap as parallel lists indexed by slot.
 * The slot of each entry is held in a MutableInteger shared between its MapValue and HeapValue and
 * updated on every heap move. Thanks to that, put can locate an existing entry's slot from its key
 * and resift it when its value changes. Subclasses set the order through valueCompare, and only
 * the root leaves, through removeSmallest.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleCollection;
import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.MutableInteger;

abstract class PriorityLongDoubleMap extends LongDoubleMap {

  /**
   * Key to current value plus the shared slot holder; its size is the entry count.
   */
  protected final Long2ObjectMap<MapValue> dataMap;
  /**
   * Heap keys, moved in step with valueVector by insertToHeap, swapVectors and removeSmallest, so
   * equal slots refer to one entry.
   */
  protected final List<HeapValue> keyVector;
  /**
   * Heap values; slot 0 is the root, slot i has children at 2i+1 and 2i+2.
   */
  protected final DoubleArrayList valueVector;
  

  /*
   * if valueCompare return true, then value1 will be nearer to the root of the heap.
   */
  protected abstract boolean valueCompare(final double value1, final double value2);

  protected PriorityLongDoubleMap(final long defaultKey, final double defaultValue) {
    super(defaultKey, defaultValue);
    this.dataMap = new Long2ObjectOpenHashMap<>();
    this.keyVector = new ArrayList<>();
    this.valueVector = new DoubleArrayList();
  }

  /**
   * Gives a clone new entries for those of o, in the same heap order, so it shares none with o.
   */
  protected final void copyEntries(PriorityLongDoubleMap o) {
    // The holder gets keyVector.size() before the add, which is the slot the new HeapValue
    // occupies, so slots come out 0, 1, 2 in o's order.
    for (HeapValue heapValue : o.keyVector) {
      MutableInteger heapIndex = new MutableInteger();
      heapIndex.set(keyVector.size());
      keyVector.add(new HeapValue(heapValue.key, heapIndex));
      dataMap.put(heapValue.key, new MapValue(heapIndex, o.dataMap.get(heapValue.key).value));
    }
  }

  @Override
  public final double get(final long key) {
    // For a missing key the default value comes back, indistinguishable from a stored default
    // except through hasKey.
    if (hasKey(key)) {
      return dataMap.get(key).value;
    } else {
      return getDefaultValue();
    }
  }

  @Override
  public final double remove(long key) {
    // Key removal throws; entries are taken off only at the root by removeSmallest.
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean hasKey(final long key) {
    return dataMap.containsKey(key);
  }

  @Override
  public final double put(final long key, final double value) {
    if (hasKey(key)) {
      MapValue mapValue = dataMap.get(key);
      final double oldValue = mapValue.value;
      // Equality goes through Double.compare, so NaN written over NaN counts as unchanged, while
      // 0.0 written over -0.0 counts as a change and resifts the entry.
      if (!equal(oldValue, value)) {
        mapValue.value = value;
        int index = mapValue.heapIndex.get();
        adjustHeap(index, value, oldValue);
      }
      return oldValue;
    }

    // insertToHeap appends and sifts the entry up, updating this holder on every swap, so the
    // MapValue built afterwards holds the final slot.
    final MutableInteger indexPlaceHolder = new MutableInteger();
    insertToHeap(key, value, indexPlaceHolder);

    final MapValue mapValue = new MapValue(indexPlaceHolder, value);
    final MapValue old = dataMap.put(key, mapValue);
    // The key was not present, so dataMap.put yields null and the default value is returned.
    return old == null ? getDefaultValue() : old.value;
  }

  @Override
  public final Double remove(Long key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void clear() {
    dataMap.clear();
    keyVector.clear();
    valueVector.clear();
  }

  @Override
  public final LongSet keySet() {
    return dataMap.keySet();
  }

  @Override
  public DoubleCollection values() {
    // Returns the backing heap list itself, ordered by slot rather than by key.
    return valueVector;
  }

  @Override
  public final int size() {
    return dataMap.size();
  }

  @Override
  public final long getSizeInBytes() {
    // Estimate in 8-byte words: six per map entry, three per key slot, one per value; 100 entries
    // give 4800 + 2400 + 800 = 8000 bytes.
    long mapSize = Long.BYTES * 6L * dataMap.size();
    long keyVectorSize = Long.BYTES * 3L * keyVector.size();
    long valueVectorSize = (long) Long.BYTES * valueVector.size();

    return mapSize + keyVectorSize + valueVectorSize;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected final Set<? extends MapEntry> entrySetPrim() {
    // The result holds freshly made immutable snapshots and does not follow later puts.
    final Set<MapEntry> entries = new HashSet<>();

    final Iterator<Long2ObjectMap.Entry<MapValue>> iterator = dataMap.long2ObjectEntrySet().iterator();
    while (iterator.hasNext()) {
      final Long2ObjectMap.Entry<MapValue> entry = iterator.next();
      entries.add(new MapEntry(entry.getLongKey(), entry.getValue().value));
    }

    return entries;
  }

  /**
   * The root's key, whose value valueCompare ranks ahead of all others; an empty map returns the
   * default key.
   */
  protected final long getSmallestValuedKey() {
    if (empty()) {
      return getDefaultKey();
    }

    return keyVector.get(0).key;
  }

  protected final double getSmallestValue() {
    if (empty()) {
      return getDefaultValue();
    }

    return valueVector.getDouble(0);
  }

  protected final void removeSmallest() {
    if (empty()) {
      return;
    }

    // The root's key leaves dataMap before slot 0 is overwritten.
    dataMap.remove(keyVector.get(0).key);
    int index = valueVector.size() - 1;
    // The last entry takes the root's place and its holder becomes 0; with only one entry nothing
    // moves, and heapifyDown finds no children and stops.
    if (index != 0) {
      valueVector.set(0, valueVector.getDouble(index));
      keyVector.set(0, keyVector.get(index));
      keyVector.get(0).heapIndexRef.set(0);
    }

    valueVector.removeDouble(valueVector.size() - 1);
    keyVector.remove(keyVector.size() - 1);

    heapifyDown(0);
  }

  /**
   * Picks the first-ranked of slot i and its two children, swaps i with it when it is a child, and
   * continues from that child; slot 0 has children 1 and 2.
   */
  private void heapifyDown(int i) {
    int left = 2 * i + 1;
    int right = 2 * i + 2;
    int smallest = i;

    if (left < valueVector.size()) {
      final double leftValue = valueVector.getDouble(left);
      final double smallestValue = valueVector.getDouble(smallest);
      if (valueCompare(leftValue, smallestValue)) {
        smallest = left;
      }
    }

    if (right < valueVector.size()) {
      final double rightValue = valueVector.getDouble(right);
      final double smallestValue = valueVector.getDouble(smallest);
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
   * Swaps slot i with its parent at (i - 1) / 2 while valueCompare ranks it ahead, e.g. slot 8
   * compares with slot 3.
   */
  private void heapifyUp(int i) {
    if (i == 0) {
      return;
    }

    int parent = (i - 1) / 2;
    final double currentValue = valueVector.getDouble(i);
    final double parentValue = valueVector.getDouble(parent);

    if (valueCompare(currentValue, parentValue)) {
      swapVectors(i, parent);
      heapifyUp(parent);
    }
  }

  /**
   * Rewriting both holders after the move also updates the MapValue sharing each one, so a key
   * still finds its slot.
   */
  private void swapVectors(int i, int j) {
    final double tmpValue = valueVector.getDouble(i);
    final HeapValue tmpHeapValue = keyVector.get(i);

    valueVector.set(i, valueVector.getDouble(j));
    keyVector.set(i, keyVector.get(j));

    keyVector.get(i).heapIndexRef.set(i);

    valueVector.set(j, tmpValue);
    keyVector.set(j, tmpHeapValue);

    keyVector.get(j).heapIndexRef.set(j);
  }

  /**
   * A value now ranked ahead of its old one moves up, any other change moves down; with a
   * less-based order, 2.5 changed to 9.0 gives valueCompare(9.0, 2.5) false and a sift down.
   */
  private void adjustHeap(final int index, final double newValue, final double oldValue) {
    valueVector.set(index, newValue);

    if (valueCompare(newValue, oldValue)) {
      heapifyUp(index);
    } else {
      heapifyDown(index);
    }
  }

  private void insertToHeap(final long key, final double value, final MutableInteger indexPlaceHolder) {
    indexPlaceHolder.set(keyVector.size());
    final HeapValue heapValue = new HeapValue(key, indexPlaceHolder);
    valueVector.add(value);
    keyVector.add(heapValue);
    heapifyUp(valueVector.size() - 1);
  }

  /**
   * Both go through Double.compare, which ranks -0.0 below 0.0 and NaN above every other value; a
   * valueCompare built as less keeps the minimum at the root, one built as greater the maximum.
   */
  protected static boolean less(final double x, final double y) {
    return compare(x, y) < 0;
  }

  protected static boolean greater(final double x, final double y) {
    return compare(x, y) > 0;
  }

  private static boolean equal(final double x, final double y) {
    return compare(x, y) == 0;
  }

  private static int compare(final double x, final double y) {
    return Double.compare(x, y);
  }

  /**
   * Per-key record; heapIndex is the same object its HeapValue keeps as heapIndexRef.
   */
  private static final class MapValue {
    private final MutableInteger heapIndex;
    private double value;

    private MapValue(final MutableInteger heapIndex, final double value) {
      this.heapIndex = heapIndex;
      this.value = value;
    }
  }

  /**
   * One heap slot: the key and the holder that heap moves keep equal to this slot.
   */
  private static final class HeapValue {
    private final long key;
    private final MutableInteger heapIndexRef;

    private HeapValue(final long key, final MutableInteger heapIndexRef) {
      this.key = key;
      this.heapIndexRef = heapIndexRef;
    }
  }

  /**
   * Immutable entry snapshot produced by entrySetPrim; calling either setValue overload throws.
   */
  protected static final class MapEntry extends GmMap.Entry<Long, Double> implements Long2DoubleMap.Entry {
    private final long key;
    private final double value;

    MapEntry(final long key, final double value) {
      super();
      this.key = key;
      this.value = value;
    }

    @Override
    public double getDoubleValue() {
      return value;
    }

    @Override
    public long getLongKey() {
      return key;
    }

    @Override
    @Deprecated
    public Long getKey() {
      return this.getLongKey();
    }

    @Override
    @Deprecated
    public Double getValue() {
      return this.getDoubleValue();
    }

    @Override
    public Double setValue(Double arg0) {
      throw new UnsupportedOperationException();
    }

    public double setValue(double arg0) {
      throw new UnsupportedOperationException();
    }
  }
}
