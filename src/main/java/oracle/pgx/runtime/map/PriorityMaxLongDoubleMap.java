/*
 * Priority map from long keys to double values in which the largest value ranks first. The base
 * class orders entries by valueCompare and exposes the first one as the smallest, so this class
 * answers the max queries with it, and every min query throws.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.doubles.DoubleList;

/**
 * Long to double priority map.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class PriorityMaxLongDoubleMap extends PriorityLongDoubleMap {
    public PriorityMaxLongDoubleMap(long defaultKey, double defaultValue) {
        super(defaultKey, defaultValue);
    }

    /**
     * Cloning constructor.
     */
    private PriorityMaxLongDoubleMap(PriorityMaxLongDoubleMap o) {
        super(o.getDefaultKey(), o.getDefaultValue());
        copyEntries(o);
        valueVector.addAll((DoubleList) o.valueVector);
    }

    // Ordering hook for the base class: with greater, values 3.0 and 7.5 rank 7.5 first, so
    // getMaxValuePrim returns 7.5 and removeMax drops its entry.
    @Override
    protected boolean valueCompare(double v1, double v2) {
        return greater(v1, v2);
    }

    @Override
    public long getMaxKeyPrim() {
        return getSmallestValuedKey();
    }

    @Override
    public double getMaxValuePrim() {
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
    public double getMinValuePrim() {
        throw new UnsupportedOperationException();
    }

    // Goes through the private copy constructor, so the clone gets the source's defaults, entries
    // and value vector.
    @Override
    public PriorityMaxLongDoubleMap clone() {
        return new PriorityMaxLongDoubleMap(this);
    }
}
