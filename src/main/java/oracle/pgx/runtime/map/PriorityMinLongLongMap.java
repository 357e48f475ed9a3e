/*
 * Specializes the priority long-to-long map so that only its smallest-value side is usable. The
 * min key, min value and min removal delegate to the inherited smallest-value helpers, and
 * valueCompare supplies less as the value ordering. Both max accessors throw, and cloning goes
 * through a private copy constructor.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.longs.LongList;

/**
 * {@link PriorityLongLongMap}, which stores only smallest values.
 */
public final class PriorityMinLongLongMap extends PriorityLongLongMap {
    public PriorityMinLongLongMap(long defaultKey, long defaultValue) {
        super(defaultKey, defaultValue);
    }

    /**
     * Starts from the source's default key and value, runs copyEntries on the source, then appends
     * its whole valueVector. The clone therefore starts with the same stored data while sharing no
     * list with the source.
     */
    private PriorityMinLongLongMap(PriorityMinLongLongMap o) {
        super(o.getDefaultKey(), o.getDefaultValue());

        copyEntries(o);
        valueVector.addAll((LongList) o.valueVector);
    }

    /**
     * Uses less(v1, v2) as this map's value comparison, which matches the min-only accessors
     * below.
     */
    @Override
    protected boolean valueCompare(long v1, long v2) {
        return less(v1, v2);
    }

    @Override
    public long getMinKeyPrim() {
        return getSmallestValuedKey();
    }

    @Override
    public long getMinValuePrim() {
        return getSmallestValue();
    }

    @Override
    public void removeMin() {
        removeSmallest();
    }

    /**
     * This map does not support max queries, so both max accessors throw
     * UnsupportedOperationException on every call, whether or not the map is empty.
     */
    @Override
    public long getMaxKeyPrim() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getMaxValuePrim() {
        throw new UnsupportedOperationException();
    }

    @Override
    public PriorityMinLongLongMap clone() {
        return new PriorityMinLongLongMap(this);
    }
}
