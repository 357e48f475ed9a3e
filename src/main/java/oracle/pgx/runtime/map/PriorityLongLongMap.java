package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.MutableInteger;

/**
 * This class provides a basic infrastructure to implement priority maps (min / max).
 * A hash map maps each key to its value and to an updatable heap index. That index is
 * shared with the corresponding element of the key vector. The key vector and the value
 * vector are kept in parallel and behave as a binary heap ordered by
 * {@link #valueCompare(long, long)}, so the top element can be read in O(1), while a
 * put costs O(log |dataMap|) to restore the heap property.
 * Removing arbitrary keys is not supported.
 */
abstract class PriorityLongLongMap extends LongLongMap {

    /**
     * Each key maps to a MapValue whose heapIndex is the same MutableInteger object as the
     * heapIndexRef of that key's HeapValue, so a swap in the heap updates the index seen from the
     * map without a lookup.
     */
    protected final Long2ObjectMap<MapValue> dataMap = new Long2ObjectOpenHashMap<>();
    /**
     * Entry i of keyVector and entry i of valueVector always describe the same key; every move in
     * the heap must update both lists and the shared index together.
     */
    protected final List<HeapValue> keyVector = new ArrayList<>();
    protected final LongArrayList valueVector = new LongArrayList();

    protected PriorityLongLongMap(long defaultKey, long defaultValue) {
        super(defaultKey, defaultValue);
    }

    /**
     * Gives a clone new entries for those of o, in the same heap order, so it shares none with o.
     */
    protected final void copyEntries(PriorityLongLongMap o) {
        for (HeapValue heapValue : o.keyVector) {
            MutableInteger heapIndex = new MutableInteger();
            heapIndex.set(keyVector.size());
            keyVector.add(new HeapValue(heapValue.key, heapIndex));
            dataMap.put(heapValue.key, new MapValue(heapIndex, o.dataMap.get(heapValue.key).value));
        }
    }

    /**
     * Returns true when x1 must sit above x2 in the heap; strict "less" gives a min-heap and
     * strict "greater" gives a max-heap. Equal values must return false, or sift loops would swap
     * equal elements for no gain.
     */
    protected abstract boolean valueCompare(long x1, long x2);

    @Override
    public final long get(long key) {
        if (hasKey(key)) {
            return dataMap.get(key).value;
        } else {
            return getDefaultValue();
        }
    }

    @Override
    public final long remove(long key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasKey(long key) {
        return dataMap.containsKey(key);
    }

    @Override
    public final long put(long key, long value) {
        if (hasKey(key)) {
            MapValue mapValue = dataMap.get(key);
            long oldValue = mapValue.value;
            if (!equal(oldValue, value)) {
                // value is different --> substitute
                mapValue.value = value;
                int index = mapValue.heapIndex.get();
                // The stored value is updated before the heap is repaired so that get and the heap
                // agree once adjustHeap returns.
                adjustHeap(index, value, oldValue);
            }
            return oldValue;
        } else {
            // The index holder is created first so that insertToHeap can record the slot and keep
            // it current through every swap during the sift-up.
            MutableInteger indexPlaceHolder = new MutableInteger();
            insertToHeap(key, value, indexPlaceHolder);
            MapValue mapValue = new MapValue(indexPlaceHolder, value);
            MapValue old = dataMap.put(key, mapValue);
            // The key was absent, so old is always null here and the default value is returned.
            return old == null ? getDefaultValue() : old.value;
        }
    }

    @Override
    public final Long remove(Long key) {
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
        // we can simply return the key set of the data map as it maps the key directly to the index in
        // the heap
        return dataMap.keySet();
    }

    @Override
    public LongCollection values() {
        // Returns the heap-ordered backing list itself, not a copy; changing it directly breaks
        // the heap property and the pairing with keyVector.
        return valueVector;
    }

    @Override
    public final int size() {
        return dataMap.size();
    }

    @Override
    public final long getSizeInBytes() {
        // Rough estimate only: 48 bytes per map entry, 24 per heap entry, 8 per value, so 10
        // entries come to 800 bytes.
        long mapSize = 48L * dataMap.size(); // approximately 48 bytes per entry for long2Object fastutil map
        long keyVectorSize = 24L * keyVector.size(); // a long value, an index and maybe a long value
        long valueVectorSize = 8L * valueVector.size(); // 8 bytes per value
        return mapSize + keyVectorSize + valueVectorSize;
    }

    @Override
    protected final Set<? extends MapEntry> entrySetPrim() {
        // A fresh snapshot; later puts do not show up in it.
        Set<MapEntry> entries = new HashSet<>();
        for (Long2ObjectMap.Entry<MapValue> entry : dataMap.long2ObjectEntrySet()) {
            entries.add(new MapEntry(entry.getLongKey(), entry.getValue().value));
        }
        return entries;
    }

    /**
     * Returns the key at the heap top, which is the most extreme value under valueCompare; for a
     * max-heap that is the largest value, despite the name. An empty map returns the default key.
     */
    protected final long getSmallestValuedKey() {
        if (empty()) {
            return getDefaultKey();
        } else {
            return keyVector.get(0).key;
        }
    }

    protected final long getSmallestValue() {
        if (empty()) {
            return getDefaultValue();
        } else {
            return valueVector.getLong(0);
        }
    }

    protected final void removeSmallest() {
        if (empty()) {
            return;
        }
        // The map entry is removed first, while index 0 still holds the top key.
        dataMap.remove(keyVector.get(0).key);

        // move last element to the top and repair heap property
        int index = valueVector.size() - 1;
        // With one element the last slot is the top, so no copy is needed; removing the last slot
        // empties both lists.
        if (index != 0) {
            valueVector.set(0, valueVector.getLong(index));
            keyVector.set(0, keyVector.get(index));
            // The moved element's shared index must point to slot 0, or a later put on that key
            // would adjust the wrong slot.
            keyVector.get(0).heapIndexRef.set(0);
        }
        valueVector.removeLong(valueVector.size() - 1);
        keyVector.remove(keyVector.size() - 1);
        // Safe on an empty heap because heapifyDown finds no children and returns.
        heapifyDown(0);
    }

    /**
     * Moves element i down, swapping with its better child, until neither child ranks above it.
     * With size 5 and i = 1, the children are 3 and 4.
     */
    private void heapifyDown(int i) {
        int left = 2 * i + 1;
        int right = 2 * i + 2;
        int smallest = i;
        if (left < valueVector.size()) {
            long leftValue = valueVector.getLong(left);
            long smallestValue = valueVector.getLong(smallest);
            if (valueCompare(leftValue, smallestValue)) {
                smallest = left;
            }
        }
        if (right < valueVector.size()) {
            long rightValue = valueVector.getLong(right);
            long smallestValue = valueVector.getLong(smallest);
            if (valueCompare(rightValue, smallestValue)) {
                smallest = right;
            }
        }
        if (smallest != i) {
            swapVectors(smallest, i);
            heapifyDown(smallest);
        }
    }

    private void heapifyUp(int i) {
        if (i == 0) {
            return;
        } // top of the heap reached

        // Parent of slot i; slots 3 and 4 both have parent 1.
        int parent = (i - 1) / 2;  // integer division truncates to floor

        long currentValue = valueVector.getLong(i);
        long parentValue = valueVector.getLong(parent);

        // swap if value is smaller or larger dependant on valueCompare
        if (valueCompare(currentValue, parentValue)) {
            swapVectors(i, parent);
            heapifyUp(parent);
        }
    }

    /**
     * Swaps both parallel lists and rewrites both shared indices, so each key's MapValue keeps
     * pointing at its new slot.
     */
    private void swapVectors(int i, int j) {
        long tmpValue = valueVector.getLong(i);
        HeapValue tmpHeapValue = keyVector.get(i);

        valueVector.set(i, valueVector.getLong(j));
        keyVector.set(i, keyVector.get(j));
        keyVector.get(i).heapIndexRef.set(i);

        valueVector.set(j, tmpValue);
        keyVector.set(j, tmpHeapValue);
        keyVector.get(j).heapIndexRef.set(j);
    }

    /**
     * If the new value ranks above the old one, the element can only need to rise; otherwise it
     * can only need to sink.
     */
    private void adjustHeap(int index, long newValue, long oldValue) {
        valueVector.set(index, newValue);
        if (valueCompare(newValue, oldValue)) {
            heapifyUp(index);
        } else {
            heapifyDown(index);
        }
    }

    private void insertToHeap(long key, long value, MutableInteger indexPlaceHolder) {
        // The new element goes into the next free slot, so its index is the current size before
        // the add.
        indexPlaceHolder.set(keyVector.size());
        HeapValue heapValue = new HeapValue(key, indexPlaceHolder);
        valueVector.add(value);
        keyVector.add(heapValue);
        heapifyUp(valueVector.size() - 1);
    }

    /**
     * Data class corresponding to a value in the dataMap
     */
    private static final class MapValue {
        private final MutableInteger heapIndex;
        private long value;

        private MapValue(MutableInteger heapIndex, long value) {
            this.heapIndex = heapIndex;
            this.value = value;
        }
    }

    /**
     * Data class corresponding to an entry in the keyVector list
     */
    private static final class HeapValue {
        private final long key;
        private final MutableInteger heapIndexRef;

        private HeapValue(long key, MutableInteger heapIndexRef) {
            this.key = key;
            this.heapIndexRef = heapIndexRef;
        }
    }

    /**
     * Data class for map entry
     */
    protected static final class MapEntry extends GmMap.Entry<Long, Long> implements Long2LongMap.Entry {
        private final long key;
        private final long value;

        MapEntry(long key, long value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public long getLongValue() {
            return value;
        }

        @Override
        public long getLongKey() {
            return key;
        }

        @Override
        @Deprecated
        public Long getKey() {
            return getLongKey();
        }

        @Override
        @Deprecated
        public Long getValue() {
            return getLongValue();
        }

        @Override
        public Long setValue(Long newValue) {
            throw new UnsupportedOperationException();
        }

        public long setValue(long newValue) {
            throw new UnsupportedOperationException();
        }
    }

    protected static boolean less(long x, long y) {
        return compare(x, y) < 0;
    }

    protected static boolean greater(long x, long y) {
        return compare(x, y) > 0;
    }

    private static boolean equal(long x, long y) {
        return compare(x, y) == 0;
    }

    private static int compare(long x, long y) {
        return Long.compare(x, y);
    }

}
