/*
 * Keeps long-to-double entries in a fastutil open hash map whose default return value is this
 * map's default value. As a result, absent keys on get and remove, and new keys on put, return
 * that default and add nothing. The min and max accessors rank entries by their double value, not
 * their key, through two private linear scans. They return the default key or value when the map
 * is empty. clone uses the copy constructor.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.doubles.DoubleCollection;
import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Iterator;
import java.util.Set;

/**
 * {@link LongDoubleMap}, which uses {@link Long2DoubleMap} for storing data.
 */
public final class SimpleLongDoubleMap extends LongDoubleMap {
    @SuppressWarnings("squid:S1948")
    private final Long2DoubleMap data;

    public SimpleLongDoubleMap(long defaultKey, double defaultValue) {
        super(defaultKey, defaultValue);
        data = new Long2DoubleOpenHashMap();
        // Without this, a get or remove of a missing key, and a put of a new key, would return
        // fastutil's own 0.0 instead of defaultValue.
        data.defaultReturnValue(defaultValue);
    }

    public SimpleLongDoubleMap(SimpleLongDoubleMap other) {
        super(other.getDefaultKey(), other.getDefaultValue());
        data = new Long2DoubleOpenHashMap(other.data);
        // fastutil's copy does not carry the default return value over.
        data.defaultReturnValue(other.getDefaultValue());
    }

    @Override
    public double put(long key, double value) {
        return data.put(key, value);
    }

    @Override
    public double get(long key) {
        return data.get(key);
    }

    @Override
    public double remove(long key) {
        return data.remove(key);
    }

    @Override
    public void clear() {
        data.clear();
    }

    @Override
    public boolean hasKey(long key) {
        return data.containsKey(key);
    }

    /**
     * Returns the key that holds the largest value, not the largest key. With {10L->0.25,
     * 20L->0.75} this gives 20, and getMinKeyPrim gives 10.
     */
    @Override
    public long getMaxKeyPrim() {
        if (empty()) {
            return getDefaultKey();
        }
        return getMaxEntry().getLongKey();
    }

    @Override
    public long getMinKeyPrim() {
        if (empty()) {
            return getDefaultKey();
        }
        return getMinEntry().getLongKey();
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
     * Visits every entry once and replaces the first entry only on a strictly larger value, so
     * ties resolve to the earlier entry in iteration order. Because every comparison with NaN is
     * false, a NaN never displaces the candidate, and a NaN first entry is kept. All callers check
     * empty() beforehand, as iterator.next() throws on an empty map.
     */
    private Long2DoubleMap.Entry getMaxEntry() {
        Iterator<Long2DoubleMap.Entry> iterator = data.long2DoubleEntrySet().iterator();
        Long2DoubleMap.Entry max = iterator.next();
        while (iterator.hasNext()) {
            Long2DoubleMap.Entry next = iterator.next();
            if (max.getDoubleValue() < next.getDoubleValue()) {
                max = next;
            }
        }
        return max;
    }

    /**
     * Same scan, replacing the candidate only on a strictly smaller value.
     */
    private Long2DoubleMap.Entry getMinEntry() {
        Iterator<Long2DoubleMap.Entry> iterator = data.long2DoubleEntrySet().iterator();
        Long2DoubleMap.Entry min = iterator.next();
        while (iterator.hasNext()) {
            Long2DoubleMap.Entry next = iterator.next();
            if (min.getDoubleValue() > next.getDoubleValue()) {
                min = next;
            }
        }
        return min;
    }

    @Override
    public LongSet keySet() {
        return data.keySet();
    }

    @Override
    public DoubleCollection values() {
        return data.values();
    }

    @Override
    protected Set<? extends Long2DoubleMap.Entry> entrySetPrim() {
        return data.long2DoubleEntrySet();
    }

    @Override
    public int size() {
        return data.size();
    }

    /**
     * Estimates 48 bytes per entry; for example, 2 entries give 96.
     */
    @Override
    public long getSizeInBytes() {
        return 48L * data.size();
    }

    @Override
    public SimpleLongDoubleMap clone() {
        return new SimpleLongDoubleMap(this);
    }
}
