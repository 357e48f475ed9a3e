/*
 * Parses a string leaf as a float after trimming whitespace, and reports unparsable text as
 * UnsupportedOperationException rather than NumberFormatException. castToDouble widens the parsed
 * float, and null stays null in both casts.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class StringToFloatCaster extends AbstractCaster {
    StringToFloatCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Float castToFloat(EvaluationContext evaluationContext) {
        String value = leafNode.evaluateNullableString(evaluationContext);
        if (value == null) {
            return null;
        }
        try {
            // Float.parseFloat also accepts exponent and special forms, so "1e3" gives 1000.0 and
            // "NaN" gives NaN, while "abc" throws.
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException ex) {
            throw new UnsupportedOperationException(
                    ErrorMessages.getMessage("INVALID_CAST_NUMBER", leafNode.evaluateNullableString(evaluationContext)));
        }
    }

    @Override
    public Double castToDouble(EvaluationContext evaluationContext) {
        Float value = castToFloat(evaluationContext);
        return value == null ? null : value.doubleValue();
    }
}
