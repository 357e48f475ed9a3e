/*
 * Identity cast for strings: castToString returns the leaf's nullable string exactly as read,
 * without the whitespace trimming that the string-to-number casts apply.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class StringToStringCaster extends AbstractCaster {
    StringToStringCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public String castToString(EvaluationContext evaluationContext) {
        return leafNode.evaluateNullableString(evaluationContext);
    }
}
