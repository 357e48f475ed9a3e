/*
 * Records which distinct values an aggregation has already seen, with one typed set per tracker.
 * The factory methods choose a subclass by value type. Subclasses supply the set type, how to add
 * one value and how to union two sets, while this class creates the set lazily on first use.
 * shouldAddValueToAggregation decides for each input whether it counts, and merge unions trackers
 * built in separate partitions. getSize and the sum getters then read the combined set.
 */
package oracle.pgx.runtime.subgraphmatch.aggregation;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.runtime.collection.GmCollection;

public abstract class SeenValues<T, TSet extends GmCollection> {

    /**
     * Stays null until a value is added in distinct mode or a non-empty tracker is merged in.
     * Every reader here and in the subclasses treats null as the empty set.
     */
    TSet seenValues;

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T, TSet extends GmCollection> SeenValues<T, TSet> createSeenValues() {
        return (SeenValues) new GenericSeenValues<>();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T, TSet extends GmCollection> SeenValues<T, TSet> createSeenValues(ValueType valueType) {
        switch (valueType) {
            case INTEGER:
                return (SeenValues) new IntegerSeenValues();
            case DOUBLE:
                return (SeenValues) new DoubleSeenValues();
            case LONG:
                return (SeenValues) new LongSeenValues();
            case FLOAT:
                return (SeenValues) new FloatSeenValues();
            case BOOLEAN:
                return (SeenValues) new BooleanSeenValues();
            default:
                throw new IllegalArgumentException(valueType.toString());
        }
    }

    private TSet getSeenValues() {
        if (seenValues == null) {
            seenValues = constructSet();
        }
        return seenValues;
    }

    /**
     * A tracker whose set was never created reports size 0, so callers can add sizes without null
     * checks.
     */
    public long getSize() {
        return seenValues == null ? 0 : seenValues.size();
    }

    public final void merge(SeenValues<T, TSet> other) {
        // A receiver whose set is still null creates it, so the other side's values are copied in.
        if (other == null || other.seenValues == null) {
            return;
        }
        mergeSets(getSeenValues(), other.seenValues);
    }

    /**
     * A null value never counts. Without distinct, every non-null value counts and the set is not
     * touched, so it can stay null. With distinct, the value is added and counts only if it was
     * new: 3, 3, 5 give true, false, true.
     */
    final boolean shouldAddValueToAggregation(T value, boolean distinct) {
        return value != null && (!distinct || addToSet(getSeenValues(), value));
    }

    abstract TSet constructSet();

    abstract void mergeSets(TSet set1, TSet set2);

    abstract boolean addToSet(TSet values, T value);

    public double getDoubleSum() {
        throw new UnsupportedOperationException();
    }

    public long getLongSum() {
        throw new UnsupportedOperationException();
    }
}
