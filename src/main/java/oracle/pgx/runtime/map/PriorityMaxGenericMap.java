package oracle.pgx.runtime.map;

/**
 * PriorityMaxGenericMap provides a map where each <key,value> pair is stored together with a comparator.
 * This comparator provides a priority to each key depending on its specific value. In this
 * implementation, the higher the value is, the higher the priority is.
 * <p>
 * PriorityMaxGenericMap also provides access to the objects with the highest priority
 * at the time of the call (getMax*, removeMax).
 *
 * @param <Key>   type of the entry keys, the objects are the ones for which a priority is maintained
 * @param <Value> type associated to the entry key, represents the priority of the element
 */
public final class PriorityMaxGenericMap<Key, Value extends Comparable<Value>> extends PriorityGenericMap<Key, Value> {
    /**
     * Max map: the entry with the highest value has the highest priority.
     */
    public PriorityMaxGenericMap(Key defaultKey, Value defaultValue) {
        super(defaultKey, defaultValue);
    }

    /**
     * Copies the defaults and all three backing structures, so the new map starts with the same
     * entries as o.
     */
    public PriorityMaxGenericMap(PriorityMaxGenericMap<Key, Value> o) {
        super(o.getDefaultKey(), o.getDefaultValue());
        // The data map, key vector and value vector are copied together so that they describe the
        // same entries.
        copyEntries(o);
        valueVector.addAll(o.valueVector);
    }

    @Override
    protected boolean valueCompare(Value v1, Value v2) {
        return greater(v1, v2);
    }

    @Override
    public Key getMaxKey() {
        return getSmallestValuedKey();
    }

    @Override
    public Value getMaxValue() {
        return getSmallestValue();
    }

    @Override
    public void removeMax() {
        removeSmallest();
    }

    @Override
    public Key getMinKey() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Value getMinValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeMin() {
        throw new UnsupportedOperationException();
    }

    // Clone
    @Override
    public PriorityMaxGenericMap<Key, Value> clone() {
        return new PriorityMaxGenericMap<Key, Value>(this);
    }
}
