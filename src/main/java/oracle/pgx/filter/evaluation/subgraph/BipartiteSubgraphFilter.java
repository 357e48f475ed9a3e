/*
 * Evaluates an edge subgraph filter through a bipartite evaluation context. Every context it
 * creates for a node range shares the same isLeft array passed in at construction.
 */
package oracle.pgx.filter.evaluation.subgraph;

import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.runtime.GmGraph;

final class BipartiteSubgraphFilter extends EdgeSubgraphFilter {
    private final boolean[] isLeft;

    public BipartiteSubgraphFilter(final FilterExpression filterExpression, final boolean[] isLeft) {
        super(filterExpression);
        this.isLeft = isLeft;
    }

    @Override
    protected BipartiteSubgraphEvaluationContext getEvalContext(GmGraph graph, int from, int to) {
        return new BipartiteSubgraphEvaluationContext(graph, from, to, isLeft);
    }
}
