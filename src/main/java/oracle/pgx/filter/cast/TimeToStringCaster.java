/*
 * Renders a time leaf, stored as an Integer, as text by turning it into a LocalTime through
 * TemporalTypeUtils and calling LocalTime.toString, which omits zero seconds, so the output is
 * 12:30 rather than 12:30:00. A null value yields null.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class TimeToStringCaster extends AbstractCaster {
    TimeToStringCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public String castToString(EvaluationContext evaluationContext) {
        final Integer value = leafNode.evaluateNullableTime(evaluationContext);
        return value == null ? null : TemporalTypeUtils.parseTimeFromMillis(value).toString();
    }
}
