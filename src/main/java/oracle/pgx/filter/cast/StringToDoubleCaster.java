/*
 * Casts a string leaf operand to a double during filter evaluation.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Parses a trimmed string as double; an unparsable string throws UnsupportedOperationException, a
 * null string returns null.
 */
final class StringToDoubleCaster extends AbstractCaster {
    StringToDoubleCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Double castToDouble(EvaluationContext evaluationContext) {
        String value = leafNode.evaluateNullableString(evaluationContext);
        if (value == null) {
            return null;
        }
        try {
            // The trimmed text must form a Java double literal: for example, "1e3" gives 1000.0,
            // and "Infinity" is also accepted.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ex) {
            // The message carries the string as it was evaluated, before trimming.
            throw new UnsupportedOperationException(
                    ErrorMessages.getMessage("INVALID_CAST_NUMBER", value));
        }
    }
}
