package oracle.pgx.runtime.map;

/**
 * PriorityMinGenericMap provides a map where each <key,value> pair is stored together with a comparator.
 * This comparator provides a priority to each key depending on its specific value. In this
 * implementation, the lower the value is, the higher the priority is.
 * <p>
 * PriorityMinGenericMap also provides access to the objects with the highest priority
 * at the time of the call (getMin*,  removeMin).
 *
 * @param <Key>   type of the entry keys, the objects are the ones for which a priority is maintained
 * @param <Value> type associated to the entry key, represents the priority of the element
 */
public final class PriorityMinGenericMap<Key, Value extends Comparable<Value>> extends PriorityGenericMap<Key, Value> {
    /**
     * Min map: the entry with the lowest value has the highest priority.
     */
    public PriorityMinGenericMap(Key defaultKey, Value defaultValue) {
        super(defaultKey, defaultValue);
    }

    /**
     * Copies the defaults and all three backing structures, so the new map starts with the same
     * entries as o.
     */
    public PriorityMinGenericMap(PriorityMinGenericMap<Key, Value> o) {
        super(o.getDefaultKey(), o.getDefaultValue());
        // The data map, key vector and value vector are copied together so that they describe the
        // same entries.
        copyEntries(o);
        valueVector.addAll(o.valueVector);
    }

    @Override
    protected boolean valueCompare(Value v1, Value v2) {
        return less(v1, v2);
    }

    @Override
    public Key getMinKey() {
        return getSmallestValuedKey();
    }

    @Override
    public Value getMinValue() {
        return getSmallestValue();
    }

    @Override
    public void removeMin() {
        removeSmallest();
    }

    @Override
    public Key getMaxKey() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Value getMaxValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeMax() {
        throw new UnsupportedOperationException();
    }

    @Override
    public PriorityMinGenericMap<Key, Value> clone() {
        return new PriorityMinGenericMap<Key, Value>(this);
    }
}
