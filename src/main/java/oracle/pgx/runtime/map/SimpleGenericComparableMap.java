/*
 * Adds min and max lookup by value to the HashMap-backed generic map. Each of the two protected
 * entry finders scans every entry once and keeps the best candidate found so far, comparing values
 * through MapHelper. In SimpleGenericMap, getMinKey, getMaxValue, removeMin and the other callers
 * run these finders only after checking empty(), because the first iterator.next() fails on an
 * empty map.
 */
package oracle.pgx.runtime.map;

import java.util.Iterator;
import java.util.Map;

/**
 * {@link SimpleGenericMap}, which requires {@link Comparable} values and implements {@link #getMaxEntry()} and
 * {@link #getMinEntry()}.
 */
public final class SimpleGenericComparableMap<Key, Value extends Comparable<Value>> extends SimpleGenericMap<Key, Value> {
    public SimpleGenericComparableMap(Key defaultKey, Value defaultValue) {
        super(defaultKey, defaultValue);
    }

    public SimpleGenericComparableMap(SimpleGenericComparableMap<Key, Value> o) {
        super(o);
    }

    @Override
    public SimpleGenericComparableMap<Key, Value> clone() {
        return new SimpleGenericComparableMap<>(this);
    }

    /**
     * Starts from the first entry in HashMap iteration order and swaps in any later entry whose
     * value MapHelper.greater says the current candidate exceeds.
     */
    @Override
    protected Map.Entry<Key, Value> getMinEntry() {
        Iterator<Map.Entry<Key, Value>> iterator = entrySet().iterator();
        Map.Entry<Key, Value> min = iterator.next();
        while (iterator.hasNext()) {
            Map.Entry<Key, Value> next = iterator.next();
            if (MapHelper.greater(min.getValue(), next.getValue())) {
                min = next;
            }
        }
        return min;
    }

    /**
     * Mirror of getMinEntry: the candidate is replaced when MapHelper.less reports its value below
     * the next entry's value.
     */
    @Override
    protected Map.Entry<Key, Value> getMaxEntry() {
        Iterator<Map.Entry<Key, Value>> iterator = entrySet().iterator();
        Map.Entry<Key, Value> max = iterator.next();
        while (iterator.hasNext()) {
            Map.Entry<Key, Value> next = iterator.next();
            if (MapHelper.less(max.getValue(), next.getValue())) {
                max = next;
            }
        }
        return max;
    }
}
