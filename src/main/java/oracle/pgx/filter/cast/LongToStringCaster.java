/*
 * Renders a long-valued leaf as decimal text, e.g. 9000000000 becomes "9000000000", and returns
 * null rather than the text "null" when the leaf value is null.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class LongToStringCaster extends AbstractCaster {
    LongToStringCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public String castToString(EvaluationContext evaluationContext) {
        final Long value = leafNode.evaluateNullableLong(evaluationContext);
        if (value == null) {
            return null;
        }
        return value.toString();
    }
}
