/*
 * Narrows a long-valued leaf to int, throwing UnsupportedOperationException for values outside the
 * signed 32-bit range instead of letting the cast wrap. The long, float and double casts all go
 * through castToInt, so they share its range check and its null handling.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class LongToIntCaster extends AbstractCaster {
    LongToIntCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Integer castToInt(EvaluationContext evaluationContext) {
        final Long value = leafNode.evaluateNullableLong(evaluationContext);
        if (value == null) {
            return null;
        }
        long longValue = value.longValue();
        // check for signed int range
        if (!(longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE)) {
            throw new UnsupportedOperationException(
                    ErrorMessages.getMessage("INVALID_CAST_RANGE", longValue, PropertyType.INTEGER));
        }
        // The range check above makes this cast exact, with no wrapping.
        return (int) longValue;
    }

    @Override
    public Long castToLong(EvaluationContext evaluationContext) {
        Integer value = castToInt(evaluationContext);
        return value == null ? null : value.longValue();
    }

    @Override
    public Float castToFloat(EvaluationContext evaluationContext) {
        Integer value = castToInt(evaluationContext);
        return value == null ? null : value.floatValue();
    }

    @Override
    public Double castToDouble(EvaluationContext evaluationContext) {
        Integer value = castToInt(evaluationContext);
        return value == null ? null : value.doubleValue();
    }
}
