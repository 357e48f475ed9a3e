/*
 * Priority map from int keys to double values in which the smallest value ranks first. The base
 * class orders entries by valueCompare and exposes the first one as the smallest, so this class
 * answers the min queries with it, and every max query throws.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.doubles.DoubleList;

/**
 * Integer to double priority map.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class PriorityMinIntegerDoubleMap extends PriorityIntegerDoubleMap {
    public PriorityMinIntegerDoubleMap(int defaultKey, double defaultValue) {
        super(defaultKey, defaultValue);
    }

    /**
     * Cloning constructor.
     */
    private PriorityMinIntegerDoubleMap(PriorityMinIntegerDoubleMap o) {
        super(o.getDefaultKey(), o.getDefaultValue());
        copyEntries(o);
        valueVector.addAll((DoubleList) o.valueVector);
    }

    // Ordering hook for the base class: with less, values 3.0 and 7.5 rank 3.0 first, so
    // getMinValuePrim returns 3.0 and removeMin drops its entry.
    @Override
    protected boolean valueCompare(double v1, double v2) {
        return less(v1, v2);
    }

    @Override
    public int getMinKeyPrim() {
        return getSmallestValuedKey();
    }

    @Override
    public double getMinValuePrim() {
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
    public double getMaxValuePrim() {
        throw new UnsupportedOperationException();
    }

    // Goes through the private copy constructor, so the clone gets the source's defaults, entries
    // and value vector.
    @Override
    public PriorityMinIntegerDoubleMap clone() {
        return new PriorityMinIntegerDoubleMap(this);
    }
}
