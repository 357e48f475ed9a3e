/*
 * Keeps int-to-double entries in a fastutil open hash map whose default return value is this map's
 * default value. As a result, a get or remove of an absent key, and a put of a new key, return
 * that default and store nothing extra. The min and max accessors choose entries by value, not by
 * key, through two private linear scans. When the map is empty they fall back to the default key
 * or default value. clone goes through the copy constructor.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.doubles.DoubleCollection;
import it.unimi.dsi.fastutil.ints.Int2DoubleMap;
import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Iterator;
import java.util.Set;

/**
 * {@link IntegerDoubleMap}, which uses {@link Int2DoubleOpenHashMap} for storing data.
 */
public final class SimpleIntegerDoubleMap extends IntegerDoubleMap {
    @SuppressWarnings("squid:S1948")
    private final Int2DoubleMap data;

    public SimpleIntegerDoubleMap(int defaultKey, double defaultValue) {
        super(defaultKey, defaultValue);
        data = new Int2DoubleOpenHashMap();
        // Without this, a get or remove of a missing key, and a put of a new key, would return
        // fastutil's own 0.0 instead of defaultValue.
        data.defaultReturnValue(defaultValue);
    }

    public SimpleIntegerDoubleMap(SimpleIntegerDoubleMap other) {
        super(other.getDefaultKey(), other.getDefaultValue());
        data = new Int2DoubleOpenHashMap(other.data);
        // fastutil's copy does not carry the default return value over.
        data.defaultReturnValue(other.getDefaultValue());
    }

    @Override
    public double put(int key, double value) {
        return data.put(key, value);
    }

    @Override
    public double get(int key) {
        return data.get(key);
    }

    @Override
    public double remove(int key) {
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
     * Returns the key holding the largest value, not the largest key. With {1->5.0, 7->2.0} this
     * gives 1, while getMinKeyPrim gives 7.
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
    public double getMaxValuePrim() {
        if (empty()) {
            return getDefaultValue();
        }
        return getMaxEntry().getDoubleValue();
    }

    @Override
    public double getMinValuePrim() {
        if (empty()) {
            return getDefaultValue();
        }
        return getMinEntry().getDoubleValue();
    }

    /**
     * Scans every entry once and replaces the first entry only on a strictly larger value, so
     * among ties the earlier entry in iteration order wins. Every comparison with NaN is false, so
     * a NaN value never replaces the candidate, and a NaN first entry is kept. All callers check
     * empty() first because iterator.next() throws on an empty map.
     */
    private Int2DoubleMap.Entry getMaxEntry() {
        Iterator<Int2DoubleMap.Entry> iterator = data.int2DoubleEntrySet().iterator();
        Int2DoubleMap.Entry max = iterator.next();
        while (iterator.hasNext()) {
            Int2DoubleMap.Entry next = iterator.next();
            if (max.getDoubleValue() < next.getDoubleValue()) {
                max = next;
            }
        }
        return max;
    }

    /**
     * Same scan with the comparison reversed; replacement happens only on a strictly smaller
     * value.
     */
    private Int2DoubleMap.Entry getMinEntry() {
        Iterator<Int2DoubleMap.Entry> iterator = data.int2DoubleEntrySet().iterator();
        Int2DoubleMap.Entry min = iterator.next();
        while (iterator.hasNext()) {
            Int2DoubleMap.Entry next = iterator.next();
            if (min.getDoubleValue() > next.getDoubleValue()) {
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
    public DoubleCollection values() {
        return data.values();
    }

    @Override
    protected Set<? extends Int2DoubleMap.Entry> entrySetPrim() {
        return data.int2DoubleEntrySet();
    }

    @Override
    public int size() {
        return data.size();
    }

    /**
     * Estimates 48 bytes per stored entry; for example, 1000 entries give 48000.
     */
    @Override
    public long getSizeInBytes() {
        return 48L * data.size();
    }

    @Override
    public SimpleIntegerDoubleMap clone() {
        return new SimpleIntegerDoubleMap(this);
    }
}
