/*
 * Keeps int-to-int entries in a fastutil open hash map whose default return value equals this
 * map's default value. A get or remove that misses, and a put of a new key, therefore return that
 * default and leave no extra entry behind. The min and max accessors select entries by value
 * through two private single-pass scans and return the default key or value when the map is empty.
 * clone relies on the copy constructor.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Iterator;
import java.util.Set;

/**
 * {@link IntegerIntegerMap}, which uses {@link Int2IntMap} for storing data.
 */
public final class SimpleIntegerIntegerMap extends IntegerIntegerMap {
    @SuppressWarnings("squid:S1948")
    private final Int2IntMap data;

    public SimpleIntegerIntegerMap(int defaultKey, int defaultValue) {
        super(defaultKey, defaultValue);
        data = new Int2IntOpenHashMap();
        // Without this, a get or remove of a missing key, and a put of a new key, would return
        // fastutil's own 0 instead of defaultValue.
        data.defaultReturnValue(defaultValue);
    }

    public SimpleIntegerIntegerMap(SimpleIntegerIntegerMap other) {
        super(other.getDefaultKey(), other.getDefaultValue());
        data = new Int2IntOpenHashMap(other.data);
        // fastutil's copy does not carry the default return value over.
        data.defaultReturnValue(other.getDefaultValue());
    }

    @Override
    public int put(int key, int value) {
        return data.put(key, value);
    }

    @Override
    public int get(int key) {
        return data.get(key);
    }

    @Override
    public int remove(int key) {
        return data.remove(key);
    }

    @Override
    public void clear() {
        data.clear();
    }

    @Override
    public boolean hasKey(int key) {
        return data.containsKey(key);
    }

    /**
     * Returns the key of the largest value, not the largest key. With {3->10, 4->-2} this gives 3;
     * getMinKeyPrim gives 4, and getMinValuePrim gives -2.
     */
    @Override
    public int getMaxKeyPrim() {
        if (empty()) {
            return getDefaultKey();
        }
        return getMaxEntry().getIntKey();
    }

    @Override
    public int getMinKeyPrim() {
        if (empty()) {
            return getDefaultKey();
        }
        return getMinEntry().getIntKey();
    }

    @Override
    public int getMaxValuePrim() {
        if (empty()) {
            return getDefaultValue();
        }
        return getMaxEntry().getIntValue();
    }

    @Override
    public int getMinValuePrim() {
        if (empty()) {
            return getDefaultValue();
        }
        return getMinEntry().getIntValue();
    }

    /**
     * Keeps the first entry and replaces it only when a later value is strictly larger, so among
     * equal values the one met first in iteration order is returned. Each caller checks empty()
     * first because iterator.next() throws on an empty map.
     */
    private Int2IntMap.Entry getMaxEntry() {
        Iterator<Int2IntMap.Entry> iterator = data.int2IntEntrySet().iterator();
        Int2IntMap.Entry max = iterator.next();
        while (iterator.hasNext()) {
            Int2IntMap.Entry next = iterator.next();
            if (max.getIntValue() < next.getIntValue()) {
                max = next;
            }
        }
        return max;
    }

    /**
     * Same pass with the comparison reversed; a strictly smaller value is needed to replace the
     * candidate.
     */
    private Int2IntMap.Entry getMinEntry() {
        Iterator<Int2IntMap.Entry> iterator = data.int2IntEntrySet().iterator();
        Int2IntMap.Entry min = iterator.next();
        while (iterator.hasNext()) {
            Int2IntMap.Entry next = iterator.next();
            if (min.getIntValue() > next.getIntValue()) {
                min = next;
            }
        }
        return min;
    }

    @Override
    public IntSet keySet() {
        return data.keySet();
    }

    @Override
    public IntCollection values() {
        return data.values();
    }

    @Override
    protected Set<? extends Int2IntMap.Entry> entrySetPrim() {
        return data.int2IntEntrySet();
    }

    @Override
    public int size() {
        return data.size();
    }

    /**
     * Estimates 48 bytes per entry; for example, 3 entries give 144.
     */
    @Override
    public long getSizeInBytes() {
        return 48L * data.size();
    }

    @Override
    public SimpleIntegerIntegerMap clone() {
        return new SimpleIntegerIntegerMap(this);
    }
}
