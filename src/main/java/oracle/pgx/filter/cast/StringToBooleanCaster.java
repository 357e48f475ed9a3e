/*
 * Parses a string leaf as a boolean, accepting only the words true and false in any letter case
 * and with surrounding whitespace. Any other text throws UnsupportedOperationException, and a null
 * leaf value gives null.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class StringToBooleanCaster extends AbstractCaster {

    StringToBooleanCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Boolean castToBoolean(EvaluationContext evaluationContext) {
        String value = leafNode.evaluateNullableString(evaluationContext);

        if (value == null) {
            return null;
        }

        // For example " TRUE " becomes "true" here and yields true, while "yes" or "1" falls
        // through to the exception.
        String trimmedLowerCaseValue = value.trim().toLowerCase();

        if (trimmedLowerCaseValue.equals("true")) {
            return true;
        }
        if (trimmedLowerCaseValue.equals("false")) {
            return false;
        }

        throw new UnsupportedOperationException(
                ErrorMessages.getMessage("INVALID_CAST_BOOLEAN", leafNode.evaluateString(evaluationContext)));
    }
}
