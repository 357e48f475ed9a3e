package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.floats.FloatCollection;
import it.unimi.dsi.fastutil.ints.Int2FloatMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.MutableInteger;

/**
 * A Priority based implementation of primitive maps. Extended for int Key and float Value types. Every entry of this
 * implementation has an associated priority and the keys are ordered according to them. This Key-Order is determined by the Priority subclasses
 * implement. This not only manages to receive the entry with the highest or lowest priority in O(1), but also provides put and removal of the
 * smallest entry in O(log n).
 */
abstract class PriorityIntegerFloatMap extends IntegerFloatMap {

  // Central data structures:
  // Map to associate keys with values and their current index in the heap.
  protected final Int2ObjectMap<MapValue> dataMap;

  // A heap to rank each keys priority. Will be updated to match the heap-order of the values. Associates keys with their heap index.
  protected final List<HeapValue> keyVector;

  // The heap itself. Manages priorities only.
  protected final FloatArrayList valueVector;

  /**
   * Both heap vectors start empty; dataMap and the two vectors stay equal in size.
   */
  protected PriorityIntegerFloatMap(int defaultKey, float defaultValue) {
    super(defaultKey, defaultValue);
    dataMap = new Int2ObjectOpenHashMap<>();
    keyVector = new ArrayList<>();
    valueVector = new FloatArrayList();
  }

  /**
   * Gives a clone new entries for those of o, in the same heap order, so it shares none with o.
   */
  protected final void copyEntries(PriorityIntegerFloatMap o) {
    for (HeapValue heapValue : o.keyVector) {
      MutableInteger heapIndex = new MutableInteger();
      heapIndex.set(keyVector.size());
      keyVector.add(new HeapValue(heapValue.key, heapIndex));
      dataMap.put(heapValue.key, new MapValue(heapIndex, o.dataMap.get(heapValue.key).value));
    }
  }

  /**
   * Provides the comparison of Values, which will determine the order of the keys.
   *
   * @param x the left side value in the comparison
   * @param y the right side value in the comparison
   * @return whether x is ordered before y in the heap
   */
  protected abstract boolean valueCompare(float x, float y);

  /**
   * Gets the value associated with a key, or the default value if the key is unknown.
   *
   * @param key the key the value should be associated with
   * @return the value associated with the key, or a default if the key is unknown
   */
  @Override
  public final float get(int key) {
    // Reading an unknown key returns the default without inserting it.
    if (hasKey(key)) {
      return dataMap.get(key).value;
    } else {
      return getDefaultValue();
    }
  }

  /**
   * Removing a single entry is not supported by this map.
   *
   * @param key The key of the entry that should be removed.
   * @return never returns normally.
   * @throws UnsupportedOperationException always
   */
  @Override
  public final float remove(int key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean hasKey(int key) {
    return dataMap.containsKey(key);
  }

  /**
   * Associates the value with a key and overwrites exiting values.
   *
   * @param key   the key to be associated with the value.
   * @param value the value to be associated with the key.
   * @return the old value associated with the key.
   */
  @Override
  public final float put(int key, float value) {
    if (hasKey(key)) {
      MapValue mapValue = dataMap.get(key);
      float oldValue = mapValue.value;

      // Equality uses Float.compare, so 0.0f and -0.0f differ and NaN equals NaN; only a change by
      // that rule reorders the heap.
      if (!equal(oldValue, value)) {
        mapValue.value = value;
        // This index is shared with the HeapValue and kept current by every swap.
        int index = mapValue.heapIndex.get();
        adjustHeap(index, value, oldValue);
      }
      return oldValue;
    } else {
      // The index is filled in by insertToHeap; MapValue and HeapValue must share this instance.
      MutableInteger indexPlaceHolder = new MutableInteger();
      insertToHeap(key, value, indexPlaceHolder);
      MapValue mapValue = new MapValue(indexPlaceHolder, value);
      MapValue old = dataMap.put(key, mapValue);
      // The key was absent, so old is null and the default value is returned.
      return (old == null) ? getDefaultValue() : old.value;
    }
  }

  @Override
  public final Float remove(Integer object) {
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
  public FloatCollection values() {
    // Returns the live heap list in heap order; changing it directly breaks the parallel link with
    // keyVector.
    return valueVector;
  }

  @Override
  public final int size() {
    return dataMap.size();
  }

  @Override
  public final long getSizeInBytes() {
    // Each float slot is estimated at 8 bytes, as in the double variant; 10 entries give 480 + 240
    // + 80 = 800.
    long mapSize = 48L * dataMap.size();
    long keyVectorSize = 24L * keyVector.size();
    long valueVectorSize = 8L * valueVector.size();
    return mapSize + keyVectorSize + valueVectorSize;
  }

  @Override
  protected final Set<? extends MapEntry> entrySetPrim() {
    Set<MapEntry> entries = new HashSet<>();
    for (Iterator<Int2ObjectMap.Entry<PriorityIntegerFloatMap.MapValue>> iterator =
             dataMap.int2ObjectEntrySet().iterator(); iterator.hasNext(); ) {
      Int2ObjectMap.Entry<MapValue> entry = iterator.next();
      entries.add(new MapEntry(entry.getIntKey(), entry.getValue().value));
    }
    return entries;
  }

  /**
   * Gets the key that corresponds to the smallest value (according to the order) that does still have an associated entry. Such a key is always in
   * index 0 of the heap.
   *
   * @return The key with the smallest (according to the order) value that does still have an associated entry.
   */
  protected final int getSmallestValuedKey() {
    if (empty()) {
      return getDefaultKey();
    }
    return keyVector.get(0).key;
  }

  /**
   * Gets the smallest (according to the order) value that does still have an associated entry. Such a value is always in index 0 of the heap.
   *
   * @return The smallest (according to the order) value that does still have an associated entry.
   */
  protected final float getSmallestValue() {
    if (empty()) {
      return getDefaultValue();
    }
    return valueVector.getFloat(0);
  }

  /**
   * Removes the entry which key is associated with the smallest value (according to the order) from the map.
   */
  protected final void removeSmallest() {
    if (empty()) {
      return;
    }
    // The key is removed before slot 0 is overwritten by the last entry.
    dataMap.remove(keyVector.get(0).key);

    // move data to ensure heap ordering
    int index = valueVector.size() - 1;
    // With one entry the root is the last slot, so the removals below empty the heap with no move.
    if (index != 0) {
      valueVector.set(0, valueVector.getFloat(index));
      keyVector.set(0, keyVector.get(index));
      // The moved entry's shared index must point at slot 0.
      keyVector.get(0).heapIndexRef.set(0);
    }

    valueVector.removeFloat(valueVector.size() - 1);
    keyVector.remove(keyVector.size() - 1);

    // On an empty heap both child indices are out of range, so this returns at once.
    heapifyDown(0);
  }

  /**
   * Restores the heap property below index i. Recursively compares the value at i with its two children and swaps it, using swapVectors, with
   * the child that valueCompare ranks first, if that child is ranked before it.
   */
  private void heapifyDown(int i) {
    int left = 2 * i + 1;
    int right = 2 * i + 2;
    int smallest = i;

    if (left < valueVector.size()) {
      float leftValue = valueVector.getFloat(left);
      float smallestValue = valueVector.getFloat(smallest);
      // valueCompare should be strict so that equal children are not swapped.
      if (valueCompare(leftValue, smallestValue)) {
        smallest = left;
      }
    }

    if (right < valueVector.size()) {
      float rightValue = valueVector.getFloat(right);
      float smallestValue = valueVector.getFloat(smallest);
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
   * Restores the heap property above index i. Recursively compares the value at i with its parent and swaps them, using swapVectors, if
   * valueCompare ranks the value before its parent.
   */
  private void heapifyUp(int i) {
    if (i == 0) {
      return;
    }
    // Slots 3 and 4 both have parent 1 by integer division.
    int parent = (i - 1) / 2;
    float currentValue = valueVector.getFloat(i);
    float parentValue = valueVector.getFloat(parent);
    if (valueCompare(currentValue, parentValue)) {
      swapVectors(i, parent);
      heapifyUp(parent);
    }
  }

  /**
   * Swaps the content of two locations in the heap vectors.
   */
  private void swapVectors(int i, int j) {
    float tmpValue = valueVector.getFloat(i);
    HeapValue tmpHeapValue = keyVector.get(i);

    valueVector.set(i, valueVector.getFloat(j));
    keyVector.set(i, keyVector.get(j));
    // Index references are rewritten after each move so that dataMap stays consistent with the
    // vectors.
    keyVector.get(i).heapIndexRef.set(i);

    valueVector.set(j, tmpValue);
    keyVector.set(j, tmpHeapValue);
    keyVector.get(j).heapIndexRef.set(j);
  }

  /**
   * Assigns the new Value of an entry in the heap at a given index after the value has changed. Ensures the values are sill ordered by adjusting
   * the values around the new assigned value.
   *
   * @param index    The index of the changed value in the valueVector
   * @param newValue The new value that was assigned
   * @param oldValue The value before the assignment.
   */
  private void adjustHeap(int index, float newValue, float oldValue) {
    valueVector.set(index, newValue);
    // A single changed value can break order in only one direction, so one sift is enough.
    if (valueCompare(newValue, oldValue)) {
      heapifyUp(index);
    } else {
      heapifyDown(index);
    }
  }

  /**
   * Inserts a new entry in the heap. The given HeapValue instance afterwards will know its Heap index through {@code indexPlaceHolder}. The values
   * around the given value are being adjusted to ensure the heap property.
   *
   * @param key              the key associated with the entry
   * @param value            the value to be placed at the last index of the valueVector before adjusting the vectors to ensure the heap
   *                         property.
   * @param indexPlaceHolder the index of the entry in the data structures afterwards.
   */
  private void insertToHeap(int key, float value, MutableInteger indexPlaceHolder) {
    // The next free slot equals the size before the add.
    indexPlaceHolder.set(keyVector.size());
    HeapValue heapValue = new HeapValue(key, indexPlaceHolder);
    valueVector.add(value);
    keyVector.add(heapValue);
    heapifyUp(valueVector.size() - 1);
  }

  /**
   * @return If x is less than y according to {@link Float#compare}
   */
  protected static boolean less(float x, float y) {
    return compare(x, y) < 0;
  }


  /**
   * @return If x is greater than y according to {@link Float#compare}
   */
  protected static boolean greater(float x, float y) {
    return compare(x, y) > 0;
  }

  private static boolean equal(float x, float y) {
    return compare(x, y) == 0;
  }

  private static int compare(float x, float y) {
    // Float.compare orders NaN above every other value and -0.0f below 0.0f.
    return Float.compare(x, y);
  }

  /**
   * {@link PriorityIntegerFloatMap#dataMap} associates keys with this class. Every value can be found as an entry of the {@link
   * PriorityIntegerFloatMap#valueVector}.
   */
  private static final class MapValue {
    private final MutableInteger heapIndex;
    private       float value;

    private MapValue(MutableInteger heapIndex, float value) {
      this.heapIndex = heapIndex;
      this.value = value;
    }
  }

  /**
   * Entry of {@link PriorityIntegerFloatMap#keyVector}, parallel to {@link PriorityIntegerFloatMap#valueVector}. Holds the key and a reference
   * to its current heap index, shared with the key's {@link MapValue}.
   */
  private static final class HeapValue {
    private final int            key;
    private final MutableInteger heapIndexRef;

    private HeapValue(int key, MutableInteger heapIndexRef) {
      this.key = key;
      this.heapIndexRef = heapIndexRef;
    }
  }

  /**
   * This class associates keys with values and ensures immutability. Entries are obtained by eager copying.
   */
  protected final static class MapEntry extends GmMap.Entry<Integer, Float> implements Int2FloatMap.Entry {
    private final int key;
    private final float value;

    MapEntry(int key, float value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public float getFloatValue() {
      return value;
    }

    @Override
    public int getIntKey() {
      return key;
    }

    @Deprecated
    @Override
    public Integer getKey() {
      return getIntKey();
    }

    @Deprecated
    @Override
    public Float getValue() {
      return getFloatValue();
    }

    @Override
    public Float setValue(Float arg0) {
      throw new UnsupportedOperationException();
    }

    public float setValue(float arg0) {
      throw new UnsupportedOperationException();
    }
  }
}
