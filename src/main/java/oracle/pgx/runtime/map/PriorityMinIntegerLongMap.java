/*
 * Priority map from int keys to long values in which the smallest value ranks first. The base
 * class orders entries by valueCompare and exposes the first one as the smallest, so this class
 * answers the min queries with it, and every max query throws.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.longs.LongList;

/**
 * Integer to long priority map.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class PriorityMinIntegerLongMap extends PriorityIntegerLongMap {
    public PriorityMinIntegerLongMap(int defaultKey, long defaultValue) {
        super(defaultKey, defaultValue);
    }

    /**
     * Cloning constructor.
     */
    private PriorityMinIntegerLongMap(PriorityMinIntegerLongMap o) {
        super(o.getDefaultKey(), o.getDefaultValue());
        copyEntries(o);
        valueVector.addAll((LongList) o.valueVector);
    }

    // Ordering hook for the base class: with less, values 4L and 11L rank 4L first, so
    // getMinValuePrim returns 4L and removeMin drops its entry.
    @Override
    protected boolean valueCompare(long v1, long v2) {
        return less(v1, v2);
    }

    @Override
    public int getMinKeyPrim() {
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

    @Override
    public int getMaxKeyPrim() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getMaxValuePrim() {
        throw new UnsupportedOperationException();
    }

    // Goes through the private copy constructor, so the clone gets the source's defaults, entries
    // and value vector.
    @Override
    public PriorityMinIntegerLongMap clone() {
        return new PriorityMinIntegerLongMap(this);
    }
}
