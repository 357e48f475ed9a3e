/*
 * Computes MAX over every supported scalar type. It passes RankAggregation one operator per type
 * that keeps the larger of (value, accumulator) and seeds the accumulators with low starting
 * values.
 */
package oracle.pgx.runtime.subgraphmatch.aggregation.function;

import oracle.pgx.common.util.Constants;

public class MaxAggregation extends RankAggregation {

    public MaxAggregation() {
        super(
            Long::max, Double::max, Integer::max, Float::max, (value, acc) -> Boolean.compare(value, acc) > 0 ? value : acc,
            (value, acc) -> value.compareTo(acc) > 0 ? value : acc,
            (value, acc) -> value.isBefore(acc) ? acc : value,
            (value, acc) -> value.isBefore(acc) ? acc : value
        );

        // The numeric seeds lose to any real input: Long.max(5, Long.MIN_VALUE) is 5. With a false
        // boolean seed, the result becomes true once any true arrives.
        longAccumulator = Long.MIN_VALUE;
        doubleAccumulator = -Double.MAX_VALUE;
        intAccumulator = Integer.MIN_VALUE;
        booleanAccumulator = false;
        floatAccumulator = -Float.MAX_VALUE;

        offsetTimeAccumulator = Constants.DEFAULT_MIN_OFFSETTIME_WITH_UTC_TIMEZONE;
        offsetDateTimeAccumulator = Constants.DEFAULT_MIN_OFFSETDATETIME_WITH_UTC_TIMEZONE;
    }
}
