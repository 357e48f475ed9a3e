/*
 * Computes SUM with two inherited running totals. Integer and Long inputs add into the long
 * accumulator, Float and Double inputs add into the double accumulator, and non-numeric inputs
 * throw IllegalArgumentException. Non-distinct partitions combine by adding totals. Distinct ones
 * union their four numeric seen-value sets and then recompute both totals from the union, so a
 * value present in two partitions counts once.
 */
package oracle.pgx.runtime.subgraphmatch.aggregation.function;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Set;

import oracle.pgx.runtime.subgraphmatch.aggregation.Aggregation;

public class SumAggregation extends Aggregation {

    public SumAggregation(boolean distinct) {
        super(distinct);
    }

    @Override
    public void put() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(Long value) {
        // A rejected input, such as null, leaves both totals unchanged.
        if (!shouldAddValueToAggregation(value)) {
            return;
        }

        longAccumulator += value;
    }

    @Override
    public void put(Double value) {
        if (!shouldAddValueToAggregation(value)) {
            return;
        }

        doubleAccumulator += value;
    }

    @Override
    public void put(Integer value) {
        if (!shouldAddValueToAggregation(value)) {
            return;
        }

        // The int is widened to long for the addition, so int inputs share the long total with
        // longs.
        longAccumulator += value;
    }

    @Override
    public void put(Float value) {
        if (!shouldAddValueToAggregation(value)) {
            return;
        }

        doubleAccumulator += value;
    }

    @Override
    public void put(String value) {
        throw new IllegalArgumentException("SUM does not support String argument type");
    }

    @Override
    public void put(Boolean value) {
        throw new IllegalArgumentException("SUM does not support boolean argument type");
    }

    @Override
    public void put(Set<String> value) {
        throw new IllegalArgumentException("SUM does not support set argument type");
    }

    @Override
    public void put(OffsetTime value) {
        throw new IllegalArgumentException("Sum over offsetTimes is not defined");
    }

    @Override
    public void put(OffsetDateTime value) {
        throw new IllegalArgumentException("Sum over offsetDateTimes is not defined");
    }

    /**
     * SUM keeps no separate put count, so none can be reported.
     */
    @Override
    public long getNumPuts() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void computeFromSeenValues() {
        // Assigning before adding discards totals built by earlier puts. Distinct ints 2, 2, 3
        // leave the int set {2, 3}, so the long total becomes 0 from longs plus 5 from ints. Sets
        // never created add 0.
        longAccumulator = longSeenValues.getLongSum();
        longAccumulator += intSeenValues.getLongSum();
        doubleAccumulator = doubleSeenValues.getDoubleSum();
        doubleAccumulator += floatSeenValues.getDoubleSum();
    }

    @Override
    public void mergeAccumulators(Aggregation other) {
        // Both totals are added because one partition may have seen only ints and longs while
        // another saw only floats and doubles.
        longAccumulator += other.getLongAccumulator();
        doubleAccumulator += other.getDoubleAccumulator();
    }

    @Override
    public void mergeSeenValues(Aggregation other) {
        // Only the four numeric types are merged, since every other input type throws in put and
        // never reaches a set.
        mergeSeenIntValuesSets(other);
        mergeSeenLongValuesSets(other);
        mergeSeenFloatValuesSets(other);
        mergeSeenDoubleValuesSets(other);
    }
}
