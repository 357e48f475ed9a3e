/*
 * Computes MIN over every supported scalar type. It passes RankAggregation one operator per type
 * that keeps the smaller of (value, accumulator) and seeds the accumulators with high starting
 * values.
 */
package oracle.pgx.runtime.subgraphmatch.aggregation.function;

import oracle.pgx.common.util.Constants;

public class MinAggregation extends RankAggregation {

    public MinAggregation() {
        super(
            Long::min, Double::min, Integer::min, Float::min, (value, acc) -> Boolean.compare(value, acc) < 0 ? value : acc,
            (value, acc) -> value.compareTo(acc) < 0 ? value : acc,
            (value, acc) -> value.isBefore(acc) ? value : acc, (value, acc) -> value.isBefore(acc) ? value : acc
        );

        // The numeric seeds lose to any real input: Long.min(5, Long.MAX_VALUE) is 5. With a true
        // boolean seed, the result becomes false once any false arrives.
        longAccumulator = Long.MAX_VALUE;
        doubleAccumulator = Double.MAX_VALUE;
        intAccumulator = Integer.MAX_VALUE;
        booleanAccumulator = true;
        floatAccumulator = Float.MAX_VALUE;

        offsetTimeAccumulator = Constants.DEFAULT_MAX_OFFSETTIME_WITH_UTC_TIMEZONE;
        offsetDateTimeAccumulator = Constants.DEFAULT_MAX_OFFSETDATETIME_WITH_UTC_TIMEZONE;
    }
}
