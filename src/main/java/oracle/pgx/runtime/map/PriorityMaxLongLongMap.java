/*
 * Priority map from long keys to long values in which the largest value ranks first. The base
 * class orders entries by valueCompare and exposes the first one as the smallest, so this class
 * answers the max queries with it, and every min query throws.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.longs.LongList;

/**
 * Long to long priority map.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class PriorityMaxLongLongMap extends PriorityLongLongMap {
    public PriorityMaxLongLongMap(long defaultKey, long defaultValue) {
        super(defaultKey, defaultValue);
    }

    /**
     * Cloning constructor.
     */
    private PriorityMaxLongLongMap(PriorityMaxLongLongMap o) {
        super(o.getDefaultKey(), o.getDefaultValue());
        copyEntries(o);
        valueVector.addAll((LongList) o.valueVector);
    }

    // Ordering hook for the base class: with greater, values 4L and 11L rank 11L first, so
    // getMaxValuePrim returns 11L and removeMax drops its entry.
    @Override
    protected boolean valueCompare(long v1, long v2) {
        return greater(v1, v2);
    }

    @Override
    public long getMaxKeyPrim() {
        return getSmallestValuedKey();
    }

    @Override
    public long getMaxValuePrim() {
        return getSmallestValue();
    }

    @Override
    public void removeMax() {
        removeSmallest();
    }

    @Override
    public long getMinKeyPrim() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getMinValuePrim() {
        throw new UnsupportedOperationException();
    }

    // Goes through the private copy constructor, so the clone gets the source's defaults, entries
    // and value vector.
    @Override
    public PriorityMaxLongLongMap clone() {
        return new PriorityMaxLongLongMap(this);
    }
}
