/*
 * Parses a string leaf as a decimal int after trimming whitespace and turns parse failures into
 * UnsupportedOperationException. The long, float and double casts all reuse castToInt and widen
 * its result, so they inherit its null handling and its int range.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class StringToIntCaster extends AbstractCaster {
    StringToIntCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Integer castToInt(EvaluationContext evaluationContext) {
        String value = leafNode.evaluateNullableString(evaluationContext);
        if (value == null) {
            return null;
        }
        try {
            // Integer.parseInt rejects fractions and values that do not fit: " 42 " gives 42, but
            // "4.2" and "2147483648" both throw NumberFormatException, so castToLong cannot return
            // anything beyond the int range.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException parseEx) {
            throw new UnsupportedOperationException(
                    ErrorMessages.getMessage("INVALID_CAST_NUMBER", leafNode.evaluateNullableString(evaluationContext)));
        }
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
