/*
 * Priority map from long keys to int values in which the smallest value ranks first. The base
 * class orders entries by valueCompare and exposes the first one as the smallest, so this class
 * answers the min queries with it, and every max query throws.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.IntList;

/**
 * Long to integer priority map.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class PriorityMinLongIntegerMap extends PriorityLongIntegerMap {
    public PriorityMinLongIntegerMap(long defaultKey, int defaultValue) {
        super(defaultKey, defaultValue);
    }

    /**
     * Cloning constructor.
     */
    private PriorityMinLongIntegerMap(PriorityMinLongIntegerMap o) {
        super(o.getDefaultKey(), o.getDefaultValue());
        copyEntries(o);
        valueVector.addAll((IntList) o.valueVector);
    }

    // Ordering hook for the base class: with less, values 4 and 11 rank 4 first, so
    // getMinValuePrim returns 4 and removeMin drops its entry.
    @Override
    protected boolean valueCompare(int v1, int v2) {
        return less(v1, v2);
    }

    @Override
    public long getMinKeyPrim() {
        return getSmallestValuedKey();
    }

    @Override
    public int getMinValuePrim() {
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
    public int getMaxValuePrim() {
        throw new UnsupportedOperationException();
    }

    // Goes through the private copy constructor, so the clone gets the source's defaults, entries
    // and value vector.
    @Override
    public PriorityMinLongIntegerMap clone() {
        return new PriorityMinLongIntegerMap(this);
    }
}
