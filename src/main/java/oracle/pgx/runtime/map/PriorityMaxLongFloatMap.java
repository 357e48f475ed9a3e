/*
 * Priority map from long keys to float values in which the largest value ranks first. The base
 * class orders entries by valueCompare and exposes the first one as the smallest, so this class
 * answers the max queries with it, and every min query throws.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.floats.FloatList;

/**
 * Long to float priority map.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class PriorityMaxLongFloatMap extends PriorityLongFloatMap {
    public PriorityMaxLongFloatMap(long defaultKey, float defaultValue) {
        super(defaultKey, defaultValue);
    }

    /**
     * Cloning constructor.
     */
    private PriorityMaxLongFloatMap(PriorityMaxLongFloatMap o) {
        super(o.getDefaultKey(), o.getDefaultValue());
        copyEntries(o);
        valueVector.addAll((FloatList) o.valueVector);
    }

    // Ordering hook for the base class: with greater, values 2.5f and 9.0f rank 9.0f first, so
    // getMaxValuePrim returns 9.0f and removeMax drops its entry.
    @Override
    protected boolean valueCompare(float v1, float v2) {
        return greater(v1, v2);
    }

    @Override
    public long getMaxKeyPrim() {
        return getSmallestValuedKey();
    }

    @Override
    public float getMaxValuePrim() {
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
    public float getMinValuePrim() {
        throw new UnsupportedOperationException();
    }

    // Goes through the private copy constructor, so the clone gets the source's defaults, entries
    // and value vector.
    @Override
    public PriorityMaxLongFloatMap clone() {
        return new PriorityMaxLongFloatMap(this);
    }
}
