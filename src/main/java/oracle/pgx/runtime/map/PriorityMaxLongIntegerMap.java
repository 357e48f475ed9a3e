/*
 * Priority map from long keys to int values in which the largest value ranks first. The base class
 * orders entries by valueCompare and exposes the first one as the smallest, so this class answers
 * the max queries with it, and every min query throws.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.IntList;

/**
 * Long to integer priority map.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class PriorityMaxLongIntegerMap extends PriorityLongIntegerMap {
    public PriorityMaxLongIntegerMap(long defaultKey, int defaultValue) {
        super(defaultKey, defaultValue);
    }

    /**
     * Cloning constructor.
     */
    private PriorityMaxLongIntegerMap(PriorityMaxLongIntegerMap o) {
        super(o.getDefaultKey(), o.getDefaultValue());
        copyEntries(o);
        valueVector.addAll((IntList) o.valueVector);
    }

    // Ordering hook for the base class: with greater, values 4 and 11 rank 11 first, so
    // getMaxValuePrim returns 11 and removeMax drops its entry.
    @Override
    protected boolean valueCompare(int v1, int v2) {
        return greater(v1, v2);
    }

    @Override
    public long getMaxKeyPrim() {
        return getSmallestValuedKey();
    }

    @Override
    public int getMaxValuePrim() {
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
    public int getMinValuePrim() {
        throw new UnsupportedOperationException();
    }

    // Goes through the private copy constructor, so the clone gets the source's defaults, entries
    // and value vector.
    @Override
    public PriorityMaxLongIntegerMap clone() {
        return new PriorityMaxLongIntegerMap(this);
    }
}
