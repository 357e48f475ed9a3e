/*
 * Evaluates an SQL-style EXTRACT of one date, time or timezone field from the value of a single
 * leaf node in a filter tree. Each evaluation first switches on the requested field. A helper then
 * switches on the leaf's value type, reads the value and applies the lambda that matches that
 * type. The nullable evaluateUnsure* methods share evaluateNullableNumber, which yields null for a
 * null operand and converts results through casts supplied by the caller. The primitive evaluate*
 * methods go through int-returning helpers instead, and operand types a helper does not list end
 * in an IllegalArgumentException.
 */
package oracle.pgx.filter.nodes;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Set;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.LongFunction;
import java.util.function.LongToIntFunction;
import java.util.function.ToIntFunction;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgx.common.Either;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * <p>
 * Wrapper which allows to call EXTRACTs in pattern DSL on leaf nodes, or constants
 * </p>
 */
public class ExtractCallNode extends MethodCallNode {
    /**
     * The operand of the EXTRACT; this node registers itself as its parent in the constructor, and
     * every evaluation reads from it.
     */
    private final LeafNode leafNode;
    /**
     * Decides both the result type reported by getType and which helper and lambdas each
     * evaluation uses.
     */
    private final QueryExpression.ExtractExpression.ExtractField extractField;

    /**
     * Constructor
     *
     * @param leafNode
     *            leaf node, or constant
     * @param extractField
     *            The EXTRACT field that this call node represents
     */
    public ExtractCallNode(LeafNode leafNode, QueryExpression.ExtractExpression.ExtractField extractField) {
        // Delegates with both null flags false, so nothing about nullness is assumed; clone also
        // goes through this constructor, so a clone drops any flags set on the original.
        this(leafNode, extractField, false, false);
    }

    /**
     * Constructor
     * 
     * @param leafNode
     *            leaf node, or constant
     * @param extractField
     *            The EXTRACT field that this call node represents
     * @param alwaysNull
     *            true if this node is always null
     * @param neverNull
     *            true if this node is never null
     */
    public ExtractCallNode(LeafNode leafNode, QueryExpression.ExtractExpression.ExtractField extractField,
            boolean alwaysNull, boolean neverNull) {
        super(alwaysNull, neverNull);
        this.leafNode = leafNode;
        // Links the leaf back to this node; the leaf must not be null, because it is dereferenced
        // here.
        this.leafNode.setParent(this);
        this.extractField = extractField;
    }

    @Override
    public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
        // The function given to tryModify wraps a branch leaf in a fresh node with both null flags
        // false and keeps this node's tags through copyTagsInto.
        return tryModify(visitor, leafNode, branchLeaf -> ((ExtractCallNode) copyTagsInto(
                new ExtractCallNode((LeafNode) branchLeaf, extractField, false, false))))
                        .flatMapLeft(modifiedLeaf -> {
                            // The cast fails for a child that is not a LeafNode, and
                            // assertSameNodeType then checks that the node type is LEAF.
                            LeafNode newLeafNode = (LeafNode) modifiedLeaf;
                            assertSameNodeType(newLeafNode, FilterNodeType.LEAF);
                            // The rebuilt node takes its null flags from the new leaf and is then
                            // handed to the visitor, so the modifier can act on this level as
                            // well.
                            return visitor.visit(copyTagsInto(new ExtractCallNode(newLeafNode, extractField,
                                    newLeafNode.isAlwaysNull(), newLeafNode.isNeverNull())));
                        });
    }

    @Override
    public ValueType getType() {
        // Every field except SECOND yields a whole number; SECOND is DOUBLE because it carries a
        // fraction, e.g. 12.5 for 12 seconds and 500 milliseconds.
        switch (extractField) {
            case YEAR:
            case MONTH:
            case DAY:
            case HOUR:
            case MINUTE:
            case TIMEZONE_HOUR:
            case TIMEZONE_MINUTE:
                return ValueType.INTEGER;
            case SECOND:
                return ValueType.DOUBLE;
        }
        // Reached only if extractField holds a constant not listed in the switch.
        throw new IllegalEnumConstantException(extractField);
    }

    @Override
    public Set<RefType> getRefType() {
        return leafNode.getRefType();
    }

    @Override
    public ExtractCallNode clone() {
        // The leaf is cloned, so the copy owns its own child, and that child's parent becomes the
        // copy.
        return new ExtractCallNode(leafNode.clone(), extractField);
    }

    @Override
    public String dumpTree(String indent) {
        // With indent "" and field YEAR this builds "ExtractCall[", then a line of tab, YEAR, tab,
        // FROM, then the leaf's dump indented one more tab, then "]" on its own line.
        String result = indent + "ExtractCall[\n";
        result += indent + "\t" + extractField + "\tFROM\n";
        result += leafNode.dumpTree(indent + "\t");
        result += "\n" + indent + "]";
        return result;
    }

    @Override
    public String toString() {
        // Produces e.g. EXTRACT(MONTH FROM x), where x is the leaf's own toString.
        return "EXTRACT(" + extractField + " FROM " + leafNode + ")";
    }

    /**
     * Date fields accept only LOCAL_DATE, TIMESTAMP and TIMESTAMP_WITH_TIMEZONE operands. For each
     * type the leaf's nullable evaluator is read, and the lambda runs only on a non-null value, so
     * a null operand gives a null result rather than an exception. The leafNode parameter shadows
     * the field, and all callers pass the field.
     */
    private <T extends Number> T getNullableDateField(LeafNode leafNode, EvaluationContext context,
            IntFunction<T> getLocalDateField,
            LongFunction<T> getTimestampField,
            Function<OffsetDateTime, T> getTimestampWTzField) {

        switch (leafNode.getType()) {
            case LOCAL_DATE:
                Integer val = leafNode.evaluateNullableLocalDate(context);
                return val == null ? null : getLocalDateField.apply(val);
            case TIMESTAMP:
                Long lVal = leafNode.evaluateNullableTimestamp(context);
                return lVal == null ? null : getTimestampField.apply(lVal);
            case TIMESTAMP_WITH_TIMEZONE:
                OffsetDateTime odtVal = leafNode.evaluateNullableTimestampWithTimezone(context);
                return odtVal == null ? null : getTimestampWTzField.apply(odtVal);
            default:
                // The message receives the field name in lower case, e.g. year, together with the
                // operand's type.
                throw new IllegalArgumentException(ErrorMessages.getMessage("ILLEGAL_EXTRACT_FROM_DATE",
                        extractField.toString().toLowerCase(), leafNode.getType()));
        }
    }

    /**
     * Same dispatch as getNullableDateField, but it uses the primitive evaluators and
     * int-returning lambdas, so there is no boxing and no null branch.
     */
    private int getIntDateField(LeafNode leafNode, EvaluationContext context,
            IntUnaryOperator getLocalDateField,
            LongToIntFunction getTimestampField,
            ToIntFunction<OffsetDateTime> getTimestampWTzField) {

        switch (leafNode.getType()) {
            case LOCAL_DATE:
                int val = leafNode.evaluateLocalDate(context);
                return getLocalDateField.applyAsInt(val);
            case TIMESTAMP:
                long lVal = leafNode.evaluateTimestamp(context);
                return getTimestampField.applyAsInt(lVal);
            case TIMESTAMP_WITH_TIMEZONE:
                OffsetDateTime odtVal = leafNode.evaluateTimestampWithTimezone(context);
                return getTimestampWTzField.applyAsInt(odtVal);
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("ILLEGAL_EXTRACT_FROM_DATE",
                        extractField.toString().toLowerCase(), leafNode.getType()));
        }
    }

    /**
     * Time fields (hour, minute and second) accept timestamps and times, with or without timezone,
     * but not LOCAL_DATE, which falls to the ILLEGAL_EXTRACT_FROM_TIME error.
     */
    private <T extends Number> T getNullableTimeField(LeafNode leafNode, EvaluationContext context,
            IntFunction<T> getLocalTimeField,
            LongFunction<T> getTimestampField,
            Function<OffsetTime, T> getTimeWTzField,
            Function<OffsetDateTime, T> getTimestampWTzField) {

        switch (leafNode.getType()) {
            case TIMESTAMP:
                Long lVal = leafNode.evaluateNullableTimestamp(context);
                return lVal == null ? null : getTimestampField.apply(lVal);
            case TIMESTAMP_WITH_TIMEZONE:
                OffsetDateTime odtVal = leafNode.evaluateNullableTimestampWithTimezone(context);
                return odtVal == null ? null : getTimestampWTzField.apply(odtVal);
            case TIME:
                Integer val = leafNode.evaluateNullableTime(context);
                return val == null ? null : getLocalTimeField.apply(val);
            case TIME_WITH_TIMEZONE:
                OffsetTime otVal = leafNode.evaluateNullableTimeWithTimezone(context);
                return otVal == null ? null : getTimeWTzField.apply(otVal);
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("ILLEGAL_EXTRACT_FROM_TIME",
                        extractField.toString().toLowerCase(), leafNode.getType()));
        }
    }

    /**
     * Primitive counterpart of getNullableTimeField; evaluateDouble also uses it for SECOND, with
     * each lambda returning microseconds.
     */
    private int getIntTimeField(LeafNode leafNode, EvaluationContext context,
            IntUnaryOperator getLocalTimeField,
            LongToIntFunction getTimestampField,
            ToIntFunction<OffsetTime> getTimeWTzField,
            ToIntFunction<OffsetDateTime> getTimestampWTzField) {

        switch (leafNode.getType()) {
            case TIMESTAMP:
                long lVal = leafNode.evaluateTimestamp(context);
                return getTimestampField.applyAsInt(lVal);
            case TIMESTAMP_WITH_TIMEZONE:
                OffsetDateTime odtVal = leafNode.evaluateTimestampWithTimezone(context);
                return getTimestampWTzField.applyAsInt(odtVal);
            case TIME:
                int val = leafNode.evaluateTime(context);
                return getLocalTimeField.applyAsInt(val);
            case TIME_WITH_TIMEZONE:
                OffsetTime otVal = leafNode.evaluateTimeWithTimezone(context);
                return getTimeWTzField.applyAsInt(otVal);
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("ILLEGAL_EXTRACT_FROM_TIME",
                        extractField.toString().toLowerCase(), leafNode.getType()));
        }
    }

    /**
     * Timezone fields can only come from TIME_WITH_TIMEZONE and TIMESTAMP_WITH_TIMEZONE operands,
     * so a TIMESTAMP or TIME without an offset is rejected.
     */
    private <T extends Number> T getNullableTimezoneField(LeafNode leafNode, EvaluationContext context,
            Function<OffsetTime, T> getTimeWTzField,
            Function<OffsetDateTime, T> getTimestampWTzField) {

        switch (leafNode.getType()) {
            case TIMESTAMP_WITH_TIMEZONE:
                OffsetDateTime odtVal = leafNode.evaluateNullableTimestampWithTimezone(context);
                return odtVal == null ? null : getTimestampWTzField.apply(odtVal);
            case TIME_WITH_TIMEZONE:
                OffsetTime otVal = leafNode.evaluateNullableTimeWithTimezone(context);
                return otVal == null ? null : getTimeWTzField.apply(otVal);
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("ILLEGAL_EXTRACT_FROM_TIMEZONE",
                        extractField.toString().toLowerCase(), leafNode.getType()));
        }
    }

    /**
     * Primitive counterpart of getNullableTimezoneField; its callers pass lambdas that return the
     * whole offset in seconds and split it into hours and minutes themselves.
     */
    private int getIntTimezoneField(LeafNode leafNode, EvaluationContext context,
            ToIntFunction<OffsetTime> getTimeWTzField,
            ToIntFunction<OffsetDateTime> getTimestampWTzField) {

        switch (leafNode.getType()) {
            case TIMESTAMP_WITH_TIMEZONE:
                OffsetDateTime odtVal = leafNode.evaluateTimestampWithTimezone(context);
                return getTimestampWTzField.applyAsInt(odtVal);
            case TIME_WITH_TIMEZONE:
                OffsetTime otVal = leafNode.evaluateTimeWithTimezone(context);
                return getTimeWTzField.applyAsInt(otVal);
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("ILLEGAL_EXTRACT_FROM_TIMEZONE",
                        extractField.toString().toLowerCase(), leafNode.getType()));
        }
    }

    /**
     * castInt receives the whole-number fields and castDouble receives only SECOND, so each
     * evaluateUnsure* method chooses how both kinds map onto its boxed type. The result is null
     * whenever the operand value is null.
     */
    private final <T extends Number> T evaluateNullableNumber(
            final EvaluationContext context,
            final IntFunction<T> castInt,
            final DoubleFunction<T> castDouble) {
        switch (extractField) {
            case YEAR:
                return getNullableDateField(leafNode, context,
                        localDate -> castInt.apply(TemporalTypeUtils.getYearFromLocalDate(localDate)),
                        timestamp -> castInt.apply(TemporalTypeUtils.getYearFromTimestamp(timestamp)),
                        timestampWTz -> castInt.apply(timestampWTz.getYear()));
            case MONTH:
                return getNullableDateField(leafNode, context,
                        localDate -> castInt.apply(TemporalTypeUtils.getMonthFromLocalDate(localDate)),
                        timestamp -> castInt.apply(TemporalTypeUtils.getMonthFromTimestamp(timestamp)),
                        timestampWTz -> castInt.apply(timestampWTz.getMonthValue()));
            case DAY:
                return getNullableDateField(leafNode, context,
                        localDate -> castInt.apply(TemporalTypeUtils.getDayFromLocalDate(localDate)),
                        timestamp -> castInt.apply(TemporalTypeUtils.getDayFromTimestamp(timestamp)),
                        timestampWTz -> castInt.apply(timestampWTz.getDayOfMonth()));
            case HOUR:
                return getNullableTimeField(leafNode, context,
                        localTime -> castInt.apply(TemporalTypeUtils.getHourFromLocalTime(localTime)),
                        timestamp -> castInt.apply(TemporalTypeUtils.getHourFromTimestamp(timestamp)),
                        timeWTz -> castInt.apply(timeWTz.getHour()),
                        timestampWTz -> castInt.apply(timestampWTz.getHour()));
            case MINUTE:
                return getNullableTimeField(leafNode, context,
                        localTime -> castInt.apply(TemporalTypeUtils.getMinuteFromLocalTime(localTime)),
                        timestamp -> castInt.apply(TemporalTypeUtils.getMinuteFromTimestamp(timestamp)),
                        timeWTz -> castInt.apply(timeWTz.getMinute()),
                        timestampWTz -> castInt.apply(timestampWTz.getMinute()));
            // Offsets are taken in total seconds: +05:30 is 19800, and 19800 / 3600 gives 5. Java
            // integer division truncates toward zero, so -05:30 gives -5.
            case TIMEZONE_HOUR:
                return getNullableTimezoneField(leafNode, context,
                        timeWTz -> castInt.apply(timeWTz.getOffset().getTotalSeconds() / 3600),
                        timestampWTz -> castInt.apply(timestampWTz.getOffset().getTotalSeconds() / 3600));
            // The remainder keeps the sign of the offset: 19800 % 3600 is 1800, and dividing by 60
            // gives 30, while -19800 gives -1800 and then -30.
            case TIMEZONE_MINUTE:
                return getNullableTimezoneField(leafNode, context,
                        timeWTz -> castInt.apply((timeWTz.getOffset().getTotalSeconds() % 3600) / 60),
                        timestampWTz -> castInt.apply((timestampWTz.getOffset().getTotalSeconds() % 3600) / 60));
            // Seconds keep their fraction. The local time and timestamp values are divided by one
            // million, and for offset types 12 seconds plus 500000000 nanos gives 12.5.
            case SECOND:
                return getNullableTimeField(leafNode, context,
                        localTime -> castDouble.apply(TemporalTypeUtils.getMicroFromLocalTime(localTime) / 1000000.0),
                        timestamp -> castDouble.apply(TemporalTypeUtils.getMicroFromTimestamp(timestamp) / 1000000.0),
                        timeWTz -> castDouble.apply(timeWTz.getSecond() + timeWTz.getNano() / 1000000000.0),
                        timestampWTz -> castDouble.apply(timestampWTz.getSecond() + timestampWTz.getNano() / 1000000000.0));
        }
        throw new IllegalEnumConstantException(extractField);
    }

    @Override
    public final Double evaluateUnsureDouble(EvaluationContext context) {
        // Whole-number fields are widened to double, and SECOND passes through unchanged.
        return evaluateNullableNumber(context, intInput -> (double) intInput, doubleInput -> doubleInput);
    }

    @Override
    public final Float evaluateUnsureFloat(EvaluationContext context) {
        return evaluateNullableNumber(context, intInput -> (float) intInput, doubleInput -> (float) doubleInput);
    }

    @Override
    public final Integer evaluateUnsureInt(EvaluationContext context) {
        // A SECOND value is truncated by the int cast, so 12.5 becomes 12.
        return evaluateNullableNumber(context, intInput -> intInput, doubleInput -> (int) doubleInput);
    }

    @Override
    public final Long evaluateUnsureLong(EvaluationContext context) {
        // As with int, the long cast drops the fraction of a SECOND value.
        return evaluateNullableNumber(context, intInput -> (long) intInput, doubleInput -> (long) doubleInput);
    }

    @Override
    public final double evaluateDouble(EvaluationContext context) {
        switch (extractField) {
            case SECOND:
                // Each lambda returns microseconds as an int, which is divided by one million at
                // the end. For offset types the nanos are divided by 1000 first, so 12 s and
                // 1234567 ns becomes 12001234 microseconds and then 12.001234, without the last
                // three nano digits that the nullable path keeps.
                return getIntTimeField(leafNode, context,
                        (int localTime) -> TemporalTypeUtils.getMicroFromLocalTime(localTime),
                        (long timestamp) -> TemporalTypeUtils.getMicroFromTimestamp(timestamp),
                        (OffsetTime timeWTz) -> timeWTz.getSecond() * 1000000 + timeWTz.getNano() / 1000,
                        (OffsetDateTime timestampWTz) -> timestampWTz.getSecond() * 1000000 + timestampWTz.getNano()
                                / 1000) / 1000000.0;
            default:
                // All other fields are whole numbers and are widened from evaluateInt.
                return evaluateInt(context);
        }
    }

    @Override
    public final float evaluateFloat(EvaluationContext context) {
        // Narrows the double result, so SECOND keeps its fraction as a float.
        return (float) evaluateDouble(context);
    }

    @Override
    public final int evaluateInt(EvaluationContext context) {
        // Only the whole-number fields are listed here; SECOND is computed through evaluateDouble
        // and the nullable methods.
        switch (extractField) {
            case YEAR:
                return getIntDateField(leafNode, context,
                        (int localDate) -> TemporalTypeUtils.getYearFromLocalDate(localDate),
                        (long timestamp) -> TemporalTypeUtils.getYearFromTimestamp(timestamp),
                        (OffsetDateTime timestampWTz) -> timestampWTz.getYear());
            case MONTH:
                return getIntDateField(leafNode, context,
                        (int localDate) -> TemporalTypeUtils.getMonthFromLocalDate(localDate),
                        (long timestamp) -> TemporalTypeUtils.getMonthFromTimestamp(timestamp),
                        (OffsetDateTime timestampWTz) -> timestampWTz.getMonthValue());
            case DAY:
                return getIntDateField(leafNode, context,
                        (int localDate) -> TemporalTypeUtils.getDayFromLocalDate(localDate),
                        (long timestamp) -> TemporalTypeUtils.getDayFromTimestamp(timestamp),
                        (OffsetDateTime timestampWTz) -> timestampWTz.getDayOfMonth());
            case HOUR:
                return getIntTimeField(leafNode, context,
                        (int localTime) -> TemporalTypeUtils.getHourFromLocalTime(localTime),
                        (long timestamp) -> TemporalTypeUtils.getHourFromTimestamp(timestamp),
                        (OffsetTime timeWTz) -> timeWTz.getHour(),
                        (OffsetDateTime timestampWTz) -> timestampWTz.getHour());
            case MINUTE:
                return getIntTimeField(leafNode, context,
                        (int localTime) -> TemporalTypeUtils.getMinuteFromLocalTime(localTime),
                        (long timestamp) -> TemporalTypeUtils.getMinuteFromTimestamp(timestamp),
                        (OffsetTime timeWTz) -> timeWTz.getMinute(),
                        (OffsetDateTime timestampWTz) -> timestampWTz.getMinute());
            case TIMEZONE_HOUR:
                // The helper returns the offset in seconds, and dividing it here gives the same
                // hour as the nullable path, e.g. 19800 becomes 5.
                return getIntTimezoneField(leafNode, context,
                        (OffsetTime timeWTz) -> timeWTz.getOffset().getTotalSeconds(),
                        (OffsetDateTime timestampWTz) -> timestampWTz.getOffset().getTotalSeconds())
                        / 3600;
            case TIMEZONE_MINUTE:
                return (getIntTimezoneField(leafNode, context,
                        (OffsetTime timeWTz) -> timeWTz.getOffset().getTotalSeconds(),
                        (OffsetDateTime timestampWTz) -> timestampWTz.getOffset().getTotalSeconds())
                        % 3600)
                        / 60;
        }
        throw new IllegalEnumConstantException(extractField);
    }

    @Override
    public final long evaluateLong(EvaluationContext context) {
        // Widens the int result of evaluateInt, so it follows the same field dispatch.
        return evaluateInt(context);
    }
}
