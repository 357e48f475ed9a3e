/*
 * Computes AVG from a running double total in the inherited accumulator and a count of accepted
 * values. Each numeric put is converted to Double and forwarded to put(Double), so totals and
 * distinct tracking use only the double state. Results from separate partitions combine in one of
 * two ways: by adding totals and counts, or, for distinct, by merging the seen double sets and
 * recomputing both values from the union. The quotient is formed only when a result is read.
 */
package oracle.pgx.runtime.subgraphmatch.aggregation.function;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Set;

import oracle.pgx.runtime.subgraphmatch.aggregation.Aggregation;

public class AvgAggregation extends Aggregation {

    /**
     * Number of values actually added to the total; skipped inputs are not counted. It is the
     * divisor of the average.
     */
    private long numPuts;

    public AvgAggregation(boolean distinct) {
        super(distinct);
        numPuts = 0;
    }

    @Override
    public void put() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(Double value) {
        // A skipped input changes neither the total nor the count, so it does not dilute the
        // average.
        if (!shouldAddValueToAggregation(value)) {
            return;
        }

        doubleAccumulator += value;
        ++numPuts;
    }

    /**
     * Long values above 2^53 in magnitude can be rounded by the conversion to double.
     */
    @Override
    public void put(Long value) {
        // A null Long is passed on as a null Double so that the null check in put(Double) skips it.
        put(value == null ? null : Double.valueOf(value.doubleValue()));
    }

    @Override
    public void put(Integer value) {
        put(value == null ? null : Double.valueOf(value.doubleValue()));
    }

    @Override
    public void put(Float value) {
        put(value == null ? null : Double.valueOf(value.doubleValue()));
    }

    @Override
    public void put(String value) {
        throw new IllegalArgumentException("AVG does not support String argument type");
    }

    @Override
    public void put(Boolean value) {
        throw new IllegalArgumentException("AVG does not support boolean argument type");
    }

    @Override
    public void put(Set<String> value) {
        throw new IllegalArgumentException("AVG does not support set argument type");
    }

    @Override
    public void put(OffsetTime value) {
        throw new IllegalArgumentException("Avg over offsetTimes is not defined");
    }

    @Override
    public void put(OffsetDateTime value) {
        throw new IllegalArgumentException("Avg over offsetDateTimes is not defined");
    }

    @Override
    public long getLongValue() {
        // The double quotient is cast to long, truncating toward zero: a total of 7 over 2 puts
        // gives 3.5 and returns 3. With no puts, Long.MIN_VALUE is returned instead of dividing by
        // zero.
        return numPuts == 0 ? Long.MIN_VALUE : (long) (doubleAccumulator / (double) numPuts);
    }

    @Override
    public double getDoubleValue() {
        // With no puts, Double.MIN_VALUE is returned instead of dividing by zero.
        return numPuts == 0 ? Double.MIN_VALUE : doubleAccumulator / (double) numPuts;
    }

    @Override
    public long getNumPuts() {
        return numPuts;
    }

    @Override
    public void computeFromSeenValues() {
        // Overwrites both the total and the count, so it belongs after mergeSeenValues has unioned
        // the partitions' sets. Each distinct value then counts once: a union of {2.0, 4.0} gives
        // total 6.0 and numPuts 2.
        doubleAccumulator = doubleSeenValues.getDoubleSum();
        numPuts = doubleSeenValues.getSize();
    }

    @Override
    public void mergeAccumulators(Aggregation other) {
        // Adding totals and counts keeps the combined average exact. Partitions with 6 over 2 and
        // 4 over 3 give 10 / 5 = 2.0, not the mean of 3.0 and 1.33.
        doubleAccumulator += other.getDoubleAccumulator();
        numPuts += other.getNumPuts();
    }

    @Override
    public void mergeSeenValues(Aggregation other) {
        mergeSeenDoubleValuesSets(other);
    }
}
