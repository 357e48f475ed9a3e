/*
 * Identity cast for local dates: castToLocalDate hands back the leaf's nullable Integer date value
 * without conversion, so null stays null.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class LocalDateToLocalDateCaster extends AbstractCaster {
    LocalDateToLocalDateCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public Integer castToLocalDate(EvaluationContext evaluationContext) {
        return leafNode.evaluateNullableLocalDate(evaluationContext);
    }
}
