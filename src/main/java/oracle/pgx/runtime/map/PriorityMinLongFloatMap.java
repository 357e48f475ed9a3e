/*
 * Priority map from long keys to float values in which the smallest value ranks first. The base
 * class orders entries by valueCompare and exposes the first one as the smallest, so this class
 * answers the min queries with it, and every max query throws.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.floats.FloatList;

/**
 * Long to float priority map.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class PriorityMinLongFloatMap extends PriorityLongFloatMap {
    public PriorityMinLongFloatMap(long defaultKey, float defaultValue) {
        super(defaultKey, defaultValue);
    }

    /**
     * Cloning constructor.
     */
    private PriorityMinLongFloatMap(PriorityMinLongFloatMap o) {
        super(o.getDefaultKey(), o.getDefaultValue());
        copyEntries(o);
        valueVector.addAll((FloatList) o.valueVector);
    }

    // Ordering hook for the base class: with less, values 2.5f and 9.0f rank 2.5f first, so
    // getMinValuePrim returns 2.5f and removeMin drops its entry.
    @Override
    protected boolean valueCompare(float v1, float v2) {
        return less(v1, v2);
    }

    @Override
    public long getMinKeyPrim() {
        return getSmallestValuedKey();
    }

    @Override
    public float getMinValuePrim() {
        return getSmallestValue();
    }

    @Override
    public void removeMin() {
        removeSmallest();
    }

    @Override
    public long getMaxKeyPrim() {
        throw new UnsupportedOperationException();
    }

    @Override
    public float getMaxValuePrim() {
        throw new UnsupportedOperationException();
    }

    // Goes through the private copy constructor, so the clone gets the source's defaults, entries
    // and value vector.
    @Override
    public PriorityMinLongFloatMap clone() {
        return new PriorityMinLongFloatMap(this);
    }
}
