/*
 * Shared engine for MIN and MAX. Subclasses supply one binary operator per value type, plus
 * starting values for the accumulators. Each operator is called with (new value, current
 * accumulator) and returns the new accumulator. Each typed put ignores nulls and folds the value
 * into that type's own accumulator, so different types never interact. Partitions combine by
 * feeding the other side's accumulators back through put. Distinct tracking, seen-value sets and
 * put counts are not used, and the methods for them throw.
 */
package oracle.pgx.runtime.subgraphmatch.aggregation.function;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

import oracle.pgx.runtime.subgraphmatch.aggregation.Aggregation;

abstract class RankAggregation extends Aggregation {

    /**
     * There is no operator for string sets because put(Set<String>) always throws.
     */
    private final LongBinaryOperator longOperator;
    private final DoubleBinaryOperator doubleOperator;
    private final IntBinaryOperator intOperator;
    private final BinaryOperator<Float> floatOperator;
    private final BinaryOperator<Boolean> booleanOperator;
    private final BinaryOperator<String> stringOperator;
    private final BinaryOperator<OffsetDateTime> offsetDateTimeOperator;
    private final BinaryOperator<OffsetTime> offsetTimeOperator;

    /**
     * The parameters come in the order the subclasses pass them: long, double, int, float,
     * boolean, string, offset date-time, offset time.
     */
    RankAggregation(
        LongBinaryOperator longOperator,
        DoubleBinaryOperator doubleOperator,
        IntBinaryOperator intOperator,
        BinaryOperator<Float> floatOperator, BinaryOperator<Boolean> booleanOperator,
        BinaryOperator<String> stringOperator,
        BinaryOperator<OffsetDateTime> offsetDateTimeOperator,
        BinaryOperator<OffsetTime> offsetTimeOperator
    ) {
        // Repeated values cannot change a minimum or maximum, so these aggregations are always
        // built non-distinct and never need seen-value sets.
        super(false);
        this.longOperator = longOperator;
        this.doubleOperator = doubleOperator;
        this.intOperator = intOperator;
        this.floatOperator = floatOperator;
        this.booleanOperator = booleanOperator;
        this.stringOperator = stringOperator;
        this.offsetDateTimeOperator = offsetDateTimeOperator;
        this.offsetTimeOperator = offsetTimeOperator;
    }

    @Override
    public void put() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(Long value) {
        if (value == null) {
            return;
        }
        // The operator sees the new value first. For MIN with accumulator 7 and value 3, it stores
        // Long.min(3, 7) = 3.
        longAccumulator = longOperator.applyAsLong(value, longAccumulator);
    }

    @Override
    public void put(Double value) {
        if (value == null) {
            return;
        }
        doubleAccumulator = doubleOperator.applyAsDouble(value, doubleAccumulator);
    }

    @Override
    public void put(Integer value) {
        if (value == null) {
            return;
        }
        intAccumulator = intOperator.applyAsInt(value, intAccumulator);
    }

    @Override
    public void put(Boolean value) {
        if (value == null) {
            return;
        }
        booleanAccumulator = booleanOperator.apply(value, booleanAccumulator);
    }

    @Override
    public void put(Float value) {
        if (value == null) {
            return;
        }
        floatAccumulator = floatOperator.apply(value, floatAccumulator);
    }

    @Override
    public void put(String value) {
        if (value == null) {
            return;
        }
        // Strings have no seed, so the accumulator stays null until the first non-null string,
        // which is stored as is. Later strings go through the operator.
        if (stringAccumulator == null) {
            stringAccumulator = value;
        } else {
            stringAccumulator = stringOperator.apply(value, stringAccumulator);
        }
    }

    @Override
    public void put(OffsetDateTime value) {
        if (value == null) {
            return;
        }
        offsetDateTimeAccumulator = offsetDateTimeOperator.apply(value, offsetDateTimeAccumulator);
    }

    @Override
    public void put(OffsetTime value) {
        if (value == null) {
            return;
        }
        offsetTimeAccumulator = offsetTimeOperator.apply(value, offsetTimeAccumulator);
    }

    @Override
    public void put(Set<String> value) {
        throw new UnsupportedOperationException("Comparison between sets is not defined");
    }

    /**
     * These three paths serve distinct or averaging aggregations, which a rank aggregation never
     * is, so each throws UnsupportedOperationException.
     */
    @Override
    public void mergeSeenValues(Aggregation other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void computeFromSeenValues() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getNumPuts() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void mergeAccumulators(Aggregation other) {
        // Folding the other side's accumulators through put leaves a seed without effect. A MIN
        // partition that saw no longs still holds Long.MAX_VALUE, and Long.min(Long.MAX_VALUE,
        // acc) is acc. A null string accumulator is skipped by put's null check.
        put(other.getLongAccumulator());
        put(other.getDoubleAccumulator());
        put(other.getIntAccumulator());
        put(other.getStringAccumulator());
        put(other.getFloatAccumulator());
        put(other.getBooleanAccumulator());
        put(other.getOffsetDateTimeAccumulator());
        put(other.getOffsetTimeAccumulator());
    }
}
