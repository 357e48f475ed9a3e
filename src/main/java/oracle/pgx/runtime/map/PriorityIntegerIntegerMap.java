/*
 * Keeps an int-to-int map whose entries also sit in a binary heap ordered by value, so the entry
 * that valueCompare ranks first can be read or taken off at any time. dataMap finds an entry by
 * key, while keyVector and valueVector hold the heap as two parallel arrays indexed by slot. Each
 * entry's slot number lives in one MutableInteger that its MapValue and HeapValue both hold, and
 * every heap move rewrites it. That lets put find an existing entry's slot directly and resift it
 * after a value change. Subclasses fix the order by implementing valueCompare, and entries leave
 * only from the root through removeSmallest.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.MutableInteger;

abstract class PriorityIntegerIntegerMap extends IntegerIntegerMap {

  /**
   * Maps each key to its current value and its slot holder; its size is the map's size.
   */
  protected final Int2ObjectMap<MapValue> dataMap;
  /**
   * Heap of keys, kept in step with valueVector by insertToHeap, swapVectors and removeSmallest,
   * so the same slot in both names one entry.
   */
  protected final List<HeapValue> keyVector;
  /**
   * Heap of values; slot 0 is the root and the children of slot i are at 2i+1 and 2i+2.
   */
  protected final IntArrayList valueVector;

  /*
   * if valueCompare return true, then value1 will be nearer to the root of the heap.
   */
  protected abstract boolean valueCompare(final int value1, final int value2);

  protected PriorityIntegerIntegerMap(final int defaultKey, final int defaultValue) {
    super(defaultKey, defaultValue);
    this.dataMap = new Int2ObjectOpenHashMap<>();
    this.keyVector = new ArrayList<>();
    this.valueVector = new IntArrayList();
  }

  /**
   * Gives a clone new entries for those of o, in the same heap order, so it shares none with o.
   */
  protected final void copyEntries(PriorityIntegerIntegerMap o) {
    // Each holder is set to keyVector.size() before the add, which is the slot the new HeapValue
    // lands in, so slots follow o's as 0, 1, 2 and so on.
    for (HeapValue heapValue : o.keyVector) {
      MutableInteger heapIndex = new MutableInteger();
      heapIndex.set(keyVector.size());
      keyVector.add(new HeapValue(heapValue.key, heapIndex));
      dataMap.put(heapValue.key, new MapValue(heapIndex, o.dataMap.get(heapValue.key).value));
    }
  }

  @Override
  public final int get(final int key) {
    // An absent key yields the default value, so only hasKey tells it apart from a stored default.
    if (hasKey(key)) {
      return dataMap.get(key).value;
    } else {
      return getDefaultValue();
    }
  }

  @Override
  public final int remove(int key) {
    // Removal by key throws; entries leave only through removeSmallest.
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean hasKey(final int key) {
    return dataMap.containsKey(key);
  }

  @Override
  public final int put(final int key, final int value) {
    if (hasKey(key)) {
      MapValue mapValue = dataMap.get(key);
      final int oldValue = mapValue.value;
      // An equal value leaves the heap as it is; otherwise the entry is resifted from the slot
      // read through its shared holder.
      if (!equal(oldValue, value)) {
        mapValue.value = value;
        int index = mapValue.heapIndex.get();
        adjustHeap(index, value, oldValue);
      }
      return oldValue;
    }

    // insertToHeap appends the new key at the end and sifts it up; swaps along the way update this
    // same holder, so the MapValue built next points at the final slot.
    final MutableInteger indexPlaceHolder = new MutableInteger();
    insertToHeap(key, value, indexPlaceHolder);

    final MapValue mapValue = new MapValue(indexPlaceHolder, value);
    final MapValue old = dataMap.put(key, mapValue);
    // The key was absent, so dataMap.put returns null here and the default value is returned.
    return old == null ? getDefaultValue() : old.value;
  }

  @Override
  public final Integer remove(Integer key) {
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
  public IntCollection values() {
    // Returns the heap's backing list itself, in heap order rather than key order.
    return valueVector;
  }

  @Override
  public final int size() {
    return dataMap.size();
  }

  @Override
  public final long getSizeInBytes() {
    // Estimate in 8-byte words: six per map entry, three per key slot, one per value; 10 entries
    // give 480 + 240 + 80 = 800 bytes.
    long mapSize = Long.BYTES * 6L * dataMap.size();
    long keyVectorSize = Long.BYTES * 3L * keyVector.size();
    long valueVectorSize = (long) Long.BYTES * valueVector.size();

    return mapSize + keyVectorSize + valueVectorSize;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected final Set<? extends MapEntry> entrySetPrim() {
    // The set holds new immutable snapshots, so later puts do not show up in it.
    final Set<MapEntry> entries = new HashSet<>();

    final Iterator<Int2ObjectMap.Entry<MapValue>> iterator = dataMap.int2ObjectEntrySet().iterator();
    while (iterator.hasNext()) {
      final Int2ObjectMap.Entry<MapValue> entry = iterator.next();
      entries.add(new MapEntry(entry.getIntKey(), entry.getValue().value));
    }

    return entries;
  }

  /**
   * "Smallest" means the root, the value valueCompare ranks first; an empty map yields the default
   * key.
   */
  protected final int getSmallestValuedKey() {
    if (empty()) {
      return getDefaultKey();
    }

    return keyVector.get(0).key;
  }

  protected final int getSmallestValue() {
    if (empty()) {
      return getDefaultValue();
    }

    return valueVector.getInt(0);
  }

  protected final void removeSmallest() {
    if (empty()) {
      return;
    }

    // The root's key must leave dataMap before slot 0 is overwritten below.
    dataMap.remove(keyVector.get(0).key);
    int index = valueVector.size() - 1;
    // The last entry moves into the root and its holder is set to 0; with a single entry there is
    // nothing to move, and heapifyDown then finds no children and stops.
    if (index != 0) {
      valueVector.set(0, valueVector.getInt(index));
      keyVector.set(0, keyVector.get(index));
      keyVector.get(0).heapIndexRef.set(0);
    }

    valueVector.removeInt(valueVector.size() - 1);
    keyVector.remove(keyVector.size() - 1);

    heapifyDown(0);
  }

  /**
   * Swaps slot i with whichever child valueCompare ranks ahead of it and the other child, then
   * recurses from there; from slot 1 the children are 3 and 4.
   */
  private void heapifyDown(int i) {
    int left = 2 * i + 1;
    int right = 2 * i + 2;
    int smallest = i;

    if (left < valueVector.size()) {
      final int leftValue = valueVector.getInt(left);
      final int smallestValue = valueVector.getInt(smallest);
      if (valueCompare(leftValue, smallestValue)) {
        smallest = left;
      }
    }

    if (right < valueVector.size()) {
      final int rightValue = valueVector.getInt(right);
      final int smallestValue = valueVector.getInt(smallest);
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
   * Climbs while valueCompare ranks slot i ahead of its parent at (i - 1) / 2, e.g. slots 5 and 6
   * both compare with slot 2.
   */
  private void heapifyUp(int i) {
    if (i == 0) {
      return;
    }

    int parent = (i - 1) / 2;
    final int currentValue = valueVector.getInt(i);
    final int parentValue = valueVector.getInt(parent);

    if (valueCompare(currentValue, parentValue)) {
      swapVectors(i, parent);
      heapifyUp(parent);
    }
  }

  /**
   * Both holders are rewritten after the move, so each MapValue.heapIndex, the same object as the
   * heapIndexRef, keeps naming its entry's slot.
   */
  private void swapVectors(int i, int j) {
    final int tmpValue = valueVector.getInt(i);
    final HeapValue tmpHeapValue = keyVector.get(i);

    valueVector.set(i, valueVector.getInt(j));
    keyVector.set(i, keyVector.get(j));

    keyVector.get(i).heapIndexRef.set(i);

    valueVector.set(j, tmpValue);
    keyVector.set(j, tmpHeapValue);

    keyVector.get(j).heapIndexRef.set(j);
  }

  /**
   * A new value ranked ahead of the old one can only move toward the root, else toward the leaves;
   * with a less-based order, 7 changed to 3 gives valueCompare(3, 7) true and a sift up.
   */
  private void adjustHeap(final int index, final int newValue, final int oldValue) {
    valueVector.set(index, newValue);

    if (valueCompare(newValue, oldValue)) {
      heapifyUp(index);
    } else {
      heapifyDown(index);
    }
  }

  private void insertToHeap(final int key, final int value, final MutableInteger indexPlaceHolder) {
    indexPlaceHolder.set(keyVector.size());
    final HeapValue heapValue = new HeapValue(key, indexPlaceHolder);
    valueVector.add(value);
    keyVector.add(heapValue);
    heapifyUp(valueVector.size() - 1);
  }

  /**
   * A valueCompare built as less puts the minimum at the root, one built as greater the maximum.
   */
  protected static boolean less(final int x, final int y) {
    return compare(x, y) < 0;
  }

  protected static boolean greater(final int x, final int y) {
    return compare(x, y) > 0;
  }

  private static boolean equal(final int x, final int y) {
    return compare(x, y) == 0;
  }

  private static int compare(final int x, final int y) {
    return Integer.compare(x, y);
  }

  /**
   * Per-key record in dataMap; heapIndex is the same object as its HeapValue's heapIndexRef.
   */
  private static final class MapValue {
    private final MutableInteger heapIndex;
    private int value;

    private MapValue(final MutableInteger heapIndex, final int value) {
      this.heapIndex = heapIndex;
      this.value = value;
    }
  }

  /**
   * Content of one heap slot: the key and the holder that moves keep equal to this slot.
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
   * Immutable key-value snapshot handed out by entrySetPrim; both setValue overloads throw.
   */
  protected static final class MapEntry extends GmMap.Entry<Integer, Integer> implements Int2IntMap.Entry {
    private final int key;
    private final int value;

    MapEntry(final int key, final int value) {
      super();
      this.key = key;
      this.value = value;
    }

    @Override
    public int getIntValue() {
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
    public Integer getValue() {
      return this.getIntValue();
    }

    @Override
    public Integer setValue(Integer arg0) {
      throw new UnsupportedOperationException();
    }

    public int setValue(int arg0) {
      throw new UnsupportedOperationException();
    }
  }
}
