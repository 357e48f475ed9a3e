/*
 * Keeps int-to-long entries in a fastutil open hash map and sets the map's default value as its
 * default return value. Missing keys on get and remove, and new keys on put, then yield that
 * default without inserting anything. Min and max queries look at values, not keys, scanning all
 * entries in one of two private helpers, and return the default key or value when the map is
 * empty. clone delegates to the copy constructor.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongCollection;

import java.util.Iterator;
import java.util.Set;

/**
 * {@link IntegerLongMap}, which uses {@link Int2LongMap} for storing data.
 */
public final class SimpleIntegerLongMap extends IntegerLongMap {
    @SuppressWarnings("squid:S1948")
    private final Int2LongMap data;

    public SimpleIntegerLongMap(int defaultKey, long defaultValue) {
        super(defaultKey, defaultValue);
        data = new Int2LongOpenHashMap();
        // Without this, a get or remove of a missing key, and a put of a new key, would return
        // fastutil's own 0L instead of defaultValue.
        data.defaultReturnValue(defaultValue);
    }

    public SimpleIntegerLongMap(SimpleIntegerLongMap other) {
        super(other.getDefaultKey(), other.getDefaultValue());
        data = new Int2LongOpenHashMap(other.data);
        // fastutil's copy does not carry the default return value over.
        data.defaultReturnValue(other.getDefaultValue());
    }

    @Override
    public long put(int key, long value) {
        return data.put(key, value);
    }

    @Override
    public long get(int key) {
        return data.get(key);
    }

    @Override
    public long remove(int key) {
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
     * Picks by value, not by key: with {5->8L, 6->1L} this returns 5, and getMinKeyPrim returns 6.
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
    public long getMaxValuePrim() {
        if (empty()) {
            return getDefaultValue();
        }
        return getMaxEntry().getLongValue();
    }

    @Override
    public long getMinValuePrim() {
        if (empty()) {
            return getDefaultValue();
        }
        return getMinEntry().getLongValue();
    }

    /**
     * Single pass that keeps the first entry and switches only on a strictly larger value. With
     * {5->8L, 9->8L}, whichever key iteration reaches first is returned. Callers guard with
     * empty() first since iterator.next() throws when there are no entries.
     */
    private Int2LongMap.Entry getMaxEntry() {
        Iterator<Int2LongMap.Entry> iterator = data.int2LongEntrySet().iterator();
        Int2LongMap.Entry max = iterator.next();
        while (iterator.hasNext()) {
            Int2LongMap.Entry next = iterator.next();
            if (max.getLongValue() < next.getLongValue()) {
                max = next;
            }
        }
        return max;
    }

    /**
     * Mirror of getMaxEntry that switches only on a strictly smaller value.
     */
    private Int2LongMap.Entry getMinEntry() {
        Iterator<Int2LongMap.Entry> iterator = data.int2LongEntrySet().iterator();
        Int2LongMap.Entry min = iterator.next();
        while (iterator.hasNext()) {
            Int2LongMap.Entry next = iterator.next();
            if (min.getLongValue() > next.getLongValue()) {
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
    public LongCollection values() {
        return data.values();
    }

    @Override
    protected Set<? extends Int2LongMap.Entry> entrySetPrim() {
        return data.int2LongEntrySet();
    }

    @Override
    public int size() {
        return data.size();
    }

    /**
     * Estimates 48 bytes per entry; for example, 100 entries give 4800.
     */
    @Override
    public long getSizeInBytes() {
        return 48L * data.size();
    }

    @Override
    public SimpleIntegerLongMap clone() {
        return new SimpleIntegerLongMap(this);
    }
}
