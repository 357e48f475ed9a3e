/*
 * Counts inputs in the inherited long accumulator: rows through the no-argument put, and non-null
 * values of any supported type through the typed puts. Each typed put goes through the inherited
 * acceptance check, so rejected values, such as nulls, are not counted. Without distinct, partial
 * counts from partitions are added. With distinct, the partitions' seen-value sets are unioned per
 * type, and computeFromSeenValues replaces the count with the total size of all nine sets.
 */
package oracle.pgx.runtime.subgraphmatch.aggregation.function;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Set;

import oracle.pgx.runtime.subgraphmatch.aggregation.Aggregation;

public class CountAggregation extends Aggregation {

    public CountAggregation(boolean distinct) {
        super(distinct);
    }

    @Override
    public void put() {
        // A bare row has no value to de-duplicate, so this form is meant only for non-distinct
        // counts. With assertions disabled it increments anyway.
        assert !distinct;
        ++longAccumulator;
    }

    @Override
    public void put(Long value) {
        // Every typed put follows this pattern: each accepted value adds exactly one to the count.
        if (!shouldAddValueToAggregation(value)) {
            return;
        }

        ++longAccumulator;
    }

    @Override
    public void put(Double value) {
        if (!shouldAddValueToAggregation(value)) {
            return;
        }

        ++longAccumulator;
    }

    @Override
    public void put(Integer value) {
        if (!shouldAddValueToAggregation(value)) {
            return;
        }

        ++longAccumulator;
    }

    @Override
    public void put(String value) {
        if (!shouldAddValueToAggregation(value)) {
            return;
        }

        ++longAccumulator;
    }

    @Override
    public void put(Boolean value) {
        if (!shouldAddValueToAggregation(value)) {
            return;
        }

        ++longAccumulator;
    }

    @Override
    public void put(Float value) {
        if (!shouldAddValueToAggregation(value)) {
            return;
        }

        ++longAccumulator;
    }

    @Override
    public void put(Set<String> value) {
        if (!shouldAddValueToAggregation(value)) {
            return;
        }

        ++longAccumulator;
    }

    @Override
    public void put(OffsetTime value) {
        if (!shouldAddValueToAggregation(value)) {
            return;
        }

        ++longAccumulator;
    }

    @Override
    public void put(OffsetDateTime value) {
        if (!shouldAddValueToAggregation(value)) {
            return;
        }

        ++longAccumulator;
    }

    @Override
    public long getLongValue() {
        return longAccumulator;
    }

    @Override
    public double getDoubleValue() {
        // A count has only a long result; a double result and a put count are not offered.
        throw new UnsupportedOperationException();
    }

    @Override
    public long getNumPuts() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void computeFromSeenValues() {
        // Assigning first discards the count from earlier puts, and then each type's set size is
        // added, with sets never created adding 0. Distinct input Integer 1, Integer 1, String "a"
        // gives 1 + 1 = 2.
        longAccumulator = doubleSeenValues.getSize();
        longAccumulator += longSeenValues.getSize();
        longAccumulator += intSeenValues.getSize();
        longAccumulator += booleanSeenValues.getSize();
        longAccumulator += floatSeenValues.getSize();
        longAccumulator += stringSeenValues.getSize();
        longAccumulator += stringSetSeenValues.getSize();
        longAccumulator += offsetDateTimeSeenValues.getSize();
        longAccumulator += offsetTimeSeenValues.getSize();
    }

    @Override
    public void mergeAccumulators(Aggregation other) {
        // Reads the other side's result getter, which for another count returns its accumulator,
        // so partial counts of 3 and 4 merge to 7.
        longAccumulator += other.getLongValue();
    }

    @Override
    public void mergeSeenValues(Aggregation other) {
        // All nine types are merged because a distinct count accepts every type. Leaving one out
        // would drop that type's values from the later computeFromSeenValues.
        mergeSeenIntValuesSets(other);
        mergeSeenLongValuesSets(other);
        mergeSeenFloatValuesSets(other);
        mergeSeenDoubleValuesSets(other);
        mergeSeenBooleanValuesSets(other);
        mergeSeenStringValuesSets(other);
        mergeSeenStringSetValuesSets(other);
        mergeSeenOffsetDateTimeValuesSets(other);
        mergeSeenOffsetTimeValuesSets(other);
    }
}
