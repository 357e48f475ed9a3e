/*
 * Renders a local-date leaf as text by turning its Integer value into a LocalDate through
 * TemporalTypeUtils and printing it in ISO form, such as 2020-03-01. A null leaf value yields
 * null.
 */
package oracle.pgx.filter.cast;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

final class LocalDateToStringCaster extends AbstractCaster {
    LocalDateToStringCaster(LeafNode leafNode) {
        super(leafNode);
    }

    @Override
    public String castToString(EvaluationContext evaluationContext) {
        Integer value = leafNode.evaluateNullableLocalDate(evaluationContext);
        return value == null ? null : TemporalTypeUtils.parseLocalDate(value).toString();
    }
}
