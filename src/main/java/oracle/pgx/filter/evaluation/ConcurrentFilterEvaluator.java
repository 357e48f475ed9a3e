/*
 * Builds and runs filter evaluators that several threads can share, each thread evaluating through
 * a ThreadLocalEvaluationContext. For a path-finding filter, the graph-filter factory resolves the
 * source and destination vertex keys to graph ids and delegates to the path-finding factory.
 * Otherwise it requires an expression, parses and prepares it for the subgraph filter type, and
 * pairs it with a vertex or an edge context. Path-finding filters always end up with an edge
 * context, with a vertex expression first rewritten into an edge filter over the two endpoint ids.
 * Each evaluate call sets the context from its ids and then matches the expression against it.
 */
package oracle.pgx.filter.evaluation;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.filter.GraphFilterWithExpression;
import oracle.pgx.api.filter.PathFindingFilter;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.parser.FilterParser;
import oracle.pgx.runtime.GmGraph;

/**
 * Concurrent version of {@link FilterEvaluator}.
 *
 * <p> This evaluator can be accessed concurrently by multiple threads, each
 * of which will read and write an independent underlying {@link EvaluationContext}
 * instance.
 */
public final class ConcurrentFilterEvaluator extends FilterEvaluator {

    /**
     * Holds the per-thread state that each evaluate call overwrites before matching.
     */
    private final ThreadLocalEvaluationContext evaluationContext;

    public ConcurrentFilterEvaluator(FilterExpression filterExpression,
        ThreadLocalEvaluationContext evaluationContext) {
        super(filterExpression);
        this.evaluationContext = evaluationContext;
    }

    public static ConcurrentFilterEvaluator createFromGraphFilterAndGraph(GraphFilter graphFilter,
        PrepareContext prepareContext, GmGraph gmGraph) {
        // Path-finding is checked before the expression check because the wrapper delegates to its
        // inner graph filter, which is checked by createForPathFinding instead.
        if (graphFilter.getType() == FilterType.PATH_FINDING) {
            final PathFindingFilter pathFindingFilter = (PathFindingFilter) graphFilter;
            final int srcId = gmGraph.vertexKeyToId(pathFindingFilter.getSourceVertex());
            final int dstId = gmGraph.vertexKeyToId(pathFindingFilter.getDestinationVertex());
            return createForPathFinding(pathFindingFilter.getGraphFilter(), srcId, dstId, prepareContext, gmGraph);
        }
        if (!graphFilter.hasExpression()) {
            throw new UnsupportedOperationException(ErrorMessages.getMessage("ONLY_BASIC_FILTERS"));
        }
        GraphFilterWithExpression filterExpression = graphFilter.asGraphFilterWithExpression();
        // Preparation uses a context derived for the filter's own type, VERTEX or EDGE, which the
        // switch below also relies on.
        PrepareContext subgraphPrepareContext = prepareContext.forSubgraphFilter(graphFilter.getType());
        final FilterExpression parsedExpression = parseAndPrepare(filterExpression, subgraphPrepareContext);
        switch (graphFilter.getType()) {
            case VERTEX:
                return new ConcurrentFilterEvaluator(parsedExpression,
                    ThreadLocalEvaluationContext.forVertexFilter(gmGraph));
            case EDGE:
                return new ConcurrentFilterEvaluator(parsedExpression,
                    ThreadLocalEvaluationContext.forEdgeFilter(gmGraph));
            default:
                throw new IllegalEnumConstantException(graphFilter.getType());
        }
    }

    public static ConcurrentFilterEvaluator createForPathFinding(GraphFilter graphFilter, int srcVertex,
            int dstVertex, PrepareContext prepareContext, GmGraph graph) {
        if (!graphFilter.hasExpression()) {
            throw new UnsupportedOperationException(ErrorMessages.getMessage("ONLY_BASIC_FILTERS"));
        }
        GraphFilterWithExpression filterExpression = graphFilter.asGraphFilterWithExpression();
        FilterExpression parsedExpression = getFilterExpression(srcVertex, dstVertex, filterExpression,
                prepareContext);
        // Whatever the inner filter type, getFilterExpression returns an edge filter, so an edge
        // context is always paired with it.
        return new ConcurrentFilterEvaluator(parsedExpression, ThreadLocalEvaluationContext.forEdgeFilter(graph));
    }

    private static FilterExpression getFilterExpression(int srcNode, int dstNode,
            GraphFilterWithExpression filterExpression, PrepareContext subgraphPrepareContext) {
        FilterType type = filterExpression.getType();
        if (type == FilterType.EDGE) {
            // An edge expression needs no rewriting and is prepared directly for edge
            // path-finding.
            return FilterParser.parseAndPrepare(
                    filterExpression.getFilterExpression(),
                    subgraphPrepareContext.forPathFindingFilter(FilterType.EDGE)
            );
        } else if (type == FilterType.VERTEX) {
            FilterExpression parsedExpression = FilterParser.parse(filterExpression.getFilterExpression());
            // A clone is prepared against the vertex path-finding context, leaving
            // parsedExpression itself unprepared for the transformation that follows.
            FilterParser.prepare(parsedExpression.clone(),
                    subgraphPrepareContext.forPathFindingFilter(FilterType.VERTEX));
            // The vertex expression becomes an edge filter built from the source and destination
            // ids, and is then prepared as an edge filter.
            parsedExpression = parsedExpression.transformToPathFindingEdgeFilter(srcNode, dstNode);
            return FilterParser.prepare(parsedExpression,
                    subgraphPrepareContext.forPathFindingFilter(FilterType.EDGE));
        } else {
            throw IllegalEnumConstantException.create(type, FilterType.VERTEX, FilterType.EDGE);
        }
    }

    public boolean evaluate(int nodeId) {
        // initialize the evaluation context with the node id and evaluate
        evaluationContext.setContext(nodeId);
        // The context must be set before matching, since matches reads the ids just stored for
        // this thread.
        return filterExpression.matches(evaluationContext);
    }

    public boolean evaluate(int sourceId, int destId, long edgeId) {
        // initialize the evaluation context with the node and edge ids and evaluate
        evaluationContext.setContext(sourceId, destId, edgeId);
        // Used with edge contexts, including every path-finding evaluator built above.
        return filterExpression.matches(evaluationContext);
    }
}
