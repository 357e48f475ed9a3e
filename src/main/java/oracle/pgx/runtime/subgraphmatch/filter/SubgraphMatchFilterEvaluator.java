/*
 * Turns a graph filter into an evaluator for subgraph matching. The factory parses and prepares
 * the filter's expression against a prepare context. evaluate then runs that expression against an
 * evaluation context positioned on the current row.
 */
package oracle.pgx.runtime.subgraphmatch.filter;

import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.filter.GraphFilterWithExpression;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.filter.evaluation.GraphEvaluationContext;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;

public class SubgraphMatchFilterEvaluator extends FilterEvaluator {

    public static SubgraphMatchFilterEvaluator createFromGraphFilter(
            SubgraphMatchContext subMatchCtx,
            GraphFilter filter,
            SubgraphMatchFilterPrepareContext prepareCtx) {
        // Only expression-backed filters are accepted; any other filter raises
        // UnsupportedOperationException naming its type. Before parsing, the prepare context is
        // retyped to the filter's type, replacing the generic type set at construction.
        if (filter.hasExpression()) {
            return createFromGraphFilterWithExpression(
                    subMatchCtx,
                    filter.asGraphFilterWithExpression(),
                    prepareCtx.forSubgraphMatchFilter(filter.getType()));
        }
        throw new UnsupportedOperationException(filter.getType() + " not supported yet");
    }

    private static SubgraphMatchFilterEvaluator createFromGraphFilterWithExpression(
            SubgraphMatchContext subMatchCtx,
            GraphFilterWithExpression filter,
            PrepareContext prepareCtx) {
        FilterExpression expression = parseAndPrepare(filter, prepareCtx);
        return new SubgraphMatchFilterEvaluator(subMatchCtx, expression);
    }

    /**
     * The match context is accepted but not stored; only the expression is kept.
     */
    public SubgraphMatchFilterEvaluator(SubgraphMatchContext subMatchCtx, FilterExpression filterExpression) {
        super(filterExpression);
    }

    /**
     * The caller must position the context, for example with setSolution, before each call, since
     * the expression reads slots at the current row.
     */
    public boolean evaluate(final GraphEvaluationContext evaluationCtx) {
        return filterExpression.matches(evaluationCtx);
    }
}
