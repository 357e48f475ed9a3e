/*
 * Priority map from int keys to int values in which the smallest value ranks first. The base class
 * orders entries by valueCompare and exposes the first one as the smallest, so this class answers
 * the min queries with it, and every max query throws.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.IntList;

/**
 * Integer to integer priority map.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class PriorityMinIntegerIntegerMap extends PriorityIntegerIntegerMap {
    public PriorityMinIntegerIntegerMap(int defaultKey, int defaultValue) {
        super(defaultKey, defaultValue);
    }

    /**
     * Cloning constructor.
     */
    private PriorityMinIntegerIntegerMap(PriorityMinIntegerIntegerMap o) {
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
    public int getMinKeyPrim() {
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
    public int getMaxKeyPrim() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMaxValuePrim() {
        throw new UnsupportedOperationException();
    }

    // Goes through the private copy constructor, so the clone gets the source's defaults, entries
    // and value vector.
    @Override
    public PriorityMinIntegerIntegerMap clone() {
        return new PriorityMinIntegerIntegerMap(this);
    }
}
