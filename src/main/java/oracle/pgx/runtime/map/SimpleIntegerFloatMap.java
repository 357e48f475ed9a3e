/*
 * Keeps int-to-float entries in a fastutil open hash map and sets its default return value to the
 * map's default. This makes misses on get and remove, and puts of new keys, answer with that
 * default without adding entries. Min and max queries rank entries by their float value through
 * two private scans and return the default key or value when the map is empty. clone builds a new
 * map through the copy constructor.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.floats.FloatCollection;
import it.unimi.dsi.fastutil.ints.Int2FloatMap;
import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Iterator;
import java.util.Set;

/**
 * {@link IntegerFloatMap}, which uses {@link Int2FloatOpenHashMap} for storing data.
 */
public final class SimpleIntegerFloatMap extends IntegerFloatMap {
    @SuppressWarnings("squid:S1948")
    private final Int2FloatMap data;

    public SimpleIntegerFloatMap(int defaultKey, float defaultValue) {
        super(defaultKey, defaultValue);
        data = new Int2FloatOpenHashMap();
        // Without this, a get or remove of a missing key, and a put of a new key, would return
        // fastutil's own 0.0f instead of defaultValue.
        data.defaultReturnValue(defaultValue);
    }

    public SimpleIntegerFloatMap(SimpleIntegerFloatMap other) {
        super(other.getDefaultKey(), other.getDefaultValue());
        data = new Int2FloatOpenHashMap(other.data);
        // fastutil's copy does not carry the default return value over.
        data.defaultReturnValue(other.getDefaultValue());
    }

    @Override
    public float put(int key, float value) {
        return data.put(key, value);
    }

    @Override
    public float get(int key) {
        return data.get(key);
    }

    @Override
    public float remove(int key) {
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
     * Ranks by value, not by key: with {2->1.5f, 9->0.5f} this returns 2, and getMinKeyPrim
     * returns 9.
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
    public float getMaxValuePrim() {
        if (empty()) {
            return getDefaultValue();
        }
        return getMaxEntry().getFloatValue();
    }

    @Override
    public float getMinValuePrim() {
        if (empty()) {
            return getDefaultValue();
        }
        return getMinEntry().getFloatValue();
    }

    /**
     * Scans every entry once, starting from the first and replacing it only on a strictly larger
     * value, so the earliest of equal values in iteration order is kept. A NaN value never
     * replaces the candidate, and a NaN first entry stays. Each caller checks empty() first, since
     * iterator.next() throws when there are no entries.
     */
    private Int2FloatMap.Entry getMaxEntry() {
        Iterator<Int2FloatMap.Entry> iterator = data.int2FloatEntrySet().iterator();
        Int2FloatMap.Entry max = iterator.next();
        while (iterator.hasNext()) {
            Int2FloatMap.Entry next = iterator.next();
            if (max.getFloatValue() < next.getFloatValue()) {
                max = next;
            }
        }
        return max;
    }

    /**
     * The reverse of getMaxEntry: it replaces the candidate only on a strictly smaller value.
     */
    private Int2FloatMap.Entry getMinEntry() {
        Iterator<Int2FloatMap.Entry> iterator = data.int2FloatEntrySet().iterator();
        Int2FloatMap.Entry min = iterator.next();
        while (iterator.hasNext()) {
            Int2FloatMap.Entry next = iterator.next();
            if (min.getFloatValue() > next.getFloatValue()) {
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
    public FloatCollection values() {
        return data.values();
    }

    @Override
    protected Set<? extends Int2FloatMap.Entry> entrySetPrim() {
        return data.int2FloatEntrySet();
    }

    @Override
    public int size() {
        return data.size();
    }

    /**
     * Estimates 48 bytes per entry; for example, 5 entries give 240.
     */
    @Override
    public long getSizeInBytes() {
        return 48L * data.size();
    }

    @Override
    public SimpleIntegerFloatMap clone() {
        return new SimpleIntegerFloatMap(this);
    }
}
