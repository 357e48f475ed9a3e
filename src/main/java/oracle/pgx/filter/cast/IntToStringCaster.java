/*
 * Renders an int-valued leaf as its decimal text, e.g. -7 becomes "-7", and returns null rather
 * than the text "null" when the leaf value is null.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class IntToStringCaster extends AbstractCaster {
    IntToStringCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public String castToString(EvaluationContext evaluationContext) {
        final Integer value = leafNode.evaluateNullableInt(evaluationContext);
        if (value == null) {
            return null;
        }
        return value.toString();
    }
}
