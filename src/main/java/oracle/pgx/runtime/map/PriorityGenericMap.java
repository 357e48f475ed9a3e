package oracle.pgx.runtime.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import oracle.pgx.common.MutableInteger;

/**
 * A Priority based implementation of generic maps. Every entry of this implementation has an associated priority and the keys are ordered
 * according to them. This Key-Order is determined by the Priority subclasses implement. This not only manages to receive the entry with the
 * highest or lowest priority in O(1), but also provides O(log n) put and removal of the smallest entry.
 *
 * @param <Key>     The type objects this map associates with Values.
 * @param <Value>   The type of Priorities associated with objects. Constraint -> Priorities are comparable.
 *
 */
abstract class PriorityGenericMap<Key, Value extends Comparable<Value>> extends GenericMap<Key, Value> {
  // Central data structures:
  // Map to associate keys with values and their current index in the heap.
  protected final Map<Key, MapValue<Value>> dataMap;

  // A heap to rank each keys priority. Will be updated to match the heap-order of the values.
  protected final List<HeapValue<Key>> keyVector;

  // The heap itself. Manages priorities only.
  protected final List<Value> valueVector;

  protected PriorityGenericMap(Key defaultKey, Supplier<Value> defaultValueSupplier) {
    super(defaultKey, defaultValueSupplier);
    dataMap = new HashMap<>();
    keyVector = new ArrayList<>();
    valueVector = new ArrayList<>();
  }

  protected PriorityGenericMap(Key defaultKey, Value defaultValue) {
    // The supplier returns this same instance on every call, so an entry given the default value
    // shares that object with every other such entry.
    this(defaultKey, () -> defaultValue);
  }

  /**
   * Gives a clone new entries for those of o, in the same heap order, so it shares none with o.
   */
  protected final void copyEntries(PriorityGenericMap<Key, Value> o) {
    for (HeapValue<Key> heapValue : o.keyVector) {
      MutableInteger heapIndex = new MutableInteger();
      heapIndex.set(keyVector.size());
      keyVector.add(new HeapValue<>(heapValue.key, heapIndex));
      dataMap.put(heapValue.key, new MapValue<>(heapIndex, o.dataMap.get(heapValue.key).value));
    }
  }

  /**
   * Provides the comparison of Values, which will determine the order of the keys.
   *
   * @param x the left side value in the comparison
   * @param y the right side value in the comparison
   * @return whether x is ordered before y in the heap
   */
  protected abstract boolean valueCompare(Value x, Value y);

  /**
   * Gets the value associated with a key. An unknown key is first added with the default value.
   *
   * @param key the key the value should be associated with
   * @return the value associated with the key, or a default if the key is unknown
   */
  @Override
  public final Value get(Key key) {
    // Unlike the primitive variants, reading an unknown key inserts it, so a get can grow the map
    // and reorder the heap.
    if (!hasKey(key)) {
      this.put(key, getDefaultValue());
    }
    return dataMap.get(key).value;
  }

  @Override
  public final boolean hasKey(Key key) {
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
  public final Value put(Key key, Value value) {
    if (hasKey(key)) {
      MapValue<Value> mapValue = dataMap.get(key);
      Value oldValue = mapValue.value;

      // Equality follows compareTo rather than equals, so a value that compares as equal leaves
      // both the stored object and the heap unchanged.
      if (!equal(oldValue, value)) {
        mapValue.value = value;
        // The MutableInteger is shared with the HeapValue and is updated by every swap, so it
        // holds the current heap slot.
        int index = mapValue.heapIndex.get();
        adjustHeap(index, value, oldValue);
      }
      return oldValue;
    } else {
      // The index is filled in by insertToHeap and kept current by later swaps, so MapValue and
      // HeapValue must hold this same instance.
      MutableInteger indexPlaceHolder = new MutableInteger();
      insertToHeap(key, value, indexPlaceHolder);
      MapValue<Value> mapValue = new MapValue<>(indexPlaceHolder, value);
      MapValue<Value> old = dataMap.put(key, mapValue);
      // The key was absent, so old is null here and the default value is returned.
      return (old == null) ? getDefaultValue() : old.value;
    }
  }

  /**
   * Removing a single entry is not supported by this map.
   *
   * @param object The key of the entry that should be removed.
   * @return never returns normally.
   * @throws UnsupportedOperationException always
   */
  @Override
  public final Value remove(Key object) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void clear() {
    dataMap.clear();
    keyVector.clear();
    valueVector.clear();
  }

  @Override
  public final Set<Key> keySet() {
    return dataMap.keySet();
  }

  @Override
  public Collection<Value> values() {
    // Returns the live heap list in heap order rather than key order; changing it directly breaks
    // the link with keyVector and dataMap.
    return valueVector;
  }

  @Override
  public final Set<Map.Entry<Key, Value>> entrySet() {
    Set<Map.Entry<Key, Value>> entries = new HashSet<>();
    for (Map.Entry<Key, MapValue<Value>> entry : dataMap.entrySet()) {
      entries.add(new MapEntry<>(entry.getKey(), entry.getValue().value));
    }
    return entries;
  }

  @Override
  public final int size() {
    return dataMap.size();
  }

  @Override
  public final long getSizeInBytes() {
    // Fixed per-entry byte estimates for the hash map, the key vector and the value vector; with
    // 10 entries this gives 480 + 240 + 80 = 800.
    long mapSize = 48L * dataMap.size();
    long keyVectorSize = 24L * keyVector.size();
    long valueVectorSize = 8L * valueVector.size();
    return mapSize + keyVectorSize + valueVectorSize;
  }

  /**
   * Gets the key that corresponds to the smallest value (according to the order) that does still have an associated entry. Such a key is always
   * in index 0 of the heap.
   *
   * @return The key with the smallest (according to the order) value that does still have an associated entry.
   */
  protected final Key getSmallestValuedKey() {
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
  protected final Value getSmallestValue() {
    if (empty()) {
      return getDefaultValue();
    }
    return valueVector.get(0);
  }

  /**
   * Removes the entry which key is associated with the smallest value (according to the order) from the map.
   */
  protected final void removeSmallest() {
    if (empty()) {
      return;
    }
    // The key is removed from dataMap before the heap slot is overwritten, while index 0 still
    // holds it.
    dataMap.remove(keyVector.get(0).key);

    // move data to ensure heap ordering
    int index = valueVector.size() - 1;
    // With a single entry the last slot is the root, so nothing is moved and the removals below
    // empty the heap.
    if (index != 0) {
      valueVector.set(0, valueVector.get(index));
      keyVector.set(0, keyVector.get(index));
      // The moved entry's shared index must point at slot 0, or a later put on that key would
      // adjust the wrong slot.
      keyVector.get(0).heapIndexRef.set(0);
    }

    valueVector.remove(valueVector.size() - 1);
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
      Value leftValue = valueVector.get(left);
      Value smallestValue = valueVector.get(smallest);
      // valueCompare must be a strict order: if equal values returned true, equal children would
      // be swapped down for no gain.
      if (valueCompare(leftValue, smallestValue)) {
        smallest = left;
      }
    }

    if (right < valueVector.size()) {
      Value rightValue = valueVector.get(right);
      Value smallestValue = valueVector.get(smallest);
      if (valueCompare(rightValue, smallestValue)) {
        smallest = right;
      }
    }

    // Recursion depth is bounded by the heap height, about log2 of the size.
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
    // Integer division maps both children to the parent; slots 3 and 4 both give 1.
    int parent = (i - 1) / 2;
    Value currentValue = valueVector.get(i);
    Value parentValue = valueVector.get(parent);
    if (valueCompare(currentValue, parentValue)) {
      swapVectors(i, parent);
      heapifyUp(parent);
    }
  }

  /**
   * Swaps the content of two locations in the heap vectors.
   */
  private void swapVectors(int i, int j) {
    Value tmpValue = valueVector.get(i);
    HeapValue<Key> tmpHeapValue = keyVector.get(i);

    valueVector.set(i, valueVector.get(j));
    keyVector.set(i, keyVector.get(j));
    // The moved entry's shared index is updated here, keeping dataMap's view of the heap slot
    // consistent with the vectors.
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
   *
   */
  private void adjustHeap(int index, Value newValue, Value oldValue) {
    valueVector.set(index, newValue);
    // A value ranked before the old one can only violate order with its parent; otherwise only
    // with its children. One direction is enough.
    if (valueCompare(newValue, oldValue)) {
      heapifyUp(index);
    } else {
      heapifyDown(index);
    }
  }

  /**
   * Inserts a new entry in the heap. The given HeapValue instance afterwards will know its Heap index through {@code indexPlaceHolder}. The
   * values around the given value are being adjusted to ensure the heap property.
   *
   * @param key              the key associated with the entry
   * @param value            the value to be placed at the last index of the valueVector before adjusting the vectors to ensure the heap
   *                         property.
   * @param indexPlaceHolder the index of the entry in the data structures afterwards.
   */
  private void insertToHeap(Key key, Value value, MutableInteger indexPlaceHolder) {
    // The new entry takes the next free slot, which equals the current size before the add.
    indexPlaceHolder.set(keyVector.size());
    HeapValue<Key> heapValue = new HeapValue<>(key, indexPlaceHolder);
    valueVector.add(value);
    keyVector.add(heapValue);
    // The key and value vectors are extended together so that they stay parallel before sifting.
    heapifyUp(valueVector.size() - 1);
  }

  /**
   * @return If x is less than y by natural ordering
   */
  protected static <Value extends Comparable<Value>> boolean less(Value x, Value y) {
    return compare(x, y) < 0;
  }

  /**
   * @return If x is greater than y by natural ordering
   */
  protected static <Value extends Comparable<Value>> boolean greater(Value x, Value y) {
    return compare(x, y) > 0;
  }

  private static <Value extends Comparable<Value>> boolean equal(Value x, Value y) {
    return compare(x, y) == 0;
  }

  private static <Value extends Comparable<Value>> int compare(Value x, Value y) {
    return x.compareTo(y);
  }

  /**
   * {@link PriorityGenericMap#dataMap} associates keys with this class. Every value can be found as an entry of the {@link
   * PriorityGenericMap#valueVector}.
   */
  private static final class MapValue<Value> {
    private final MutableInteger heapIndex;
    private Value value;

    private MapValue(MutableInteger heapIndex, Value value) {
      this.heapIndex = heapIndex;
      this.value = value;
    }
  }

  /**
   * Entry of {@link PriorityGenericMap#keyVector}, parallel to {@link PriorityGenericMap#valueVector}. Holds the key and a reference to its
   * current heap index, shared with the key's {@link MapValue}.
   */
  private static final class HeapValue<Key> {
    private final Key  key;
    private final MutableInteger heapIndexRef;

    private HeapValue(Key key, MutableInteger heapIndexRef) {
      this.key = key;
      this.heapIndexRef = heapIndexRef;
    }
  }

  /**
   * This class associates keys with values and ensures immutability. Entries are obtained by eager copying.
   */
  private static final class MapEntry<Key, Value extends Comparable<Value>> extends GmMap.Entry<Key, Value> {
    private final Key  key;
    private final Value value;

    MapEntry(Key key, Value value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public Key getKey() {
      return key;
    }

    @Override
    public Value getValue() {
      return value;
    }

    @Override
    public Value setValue(Value value) {
      throw new UnsupportedOperationException();
    }
  }
}
