/*
 * Parses a string leaf as a decimal long after trimming whitespace and reports unparsable text as
 * UnsupportedOperationException. castToFloat and castToDouble reuse castToLong and convert its
 * result, keeping null as null.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class StringToLongCaster extends AbstractCaster {
    StringToLongCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Long castToLong(EvaluationContext evaluationContext) {
        String value = leafNode.evaluateNullableString(evaluationContext);
        if (value == null) {
            return null;
        }
        try {
            // Long.parseLong accepts a leading sign but no fraction or exponent: " -5 " gives -5,
            // while "1e3" and "9223372036854775808" throw NumberFormatException.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException parseEx) {
            throw new UnsupportedOperationException(
                    ErrorMessages.getMessage("INVALID_CAST_NUMBER", leafNode.evaluateNullableString(evaluationContext)));
        }
    }

    @Override
    public Float castToFloat(EvaluationContext evaluationContext) {
        Long value = castToLong(evaluationContext);
        return value == null ? null : value.floatValue();
    }

    @Override
    public Double castToDouble(EvaluationContext evaluationContext) {
        Long value = castToLong(evaluationContext);
        return value == null ? null : value.doubleValue();
    }
}
