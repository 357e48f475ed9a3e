package oracle.pgx.filter.evaluation.subgraph;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.filter.GraphFilterWithExpression;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public abstract class SubgraphFilter extends FilterEvaluator {

  /**
   * Creates an edge or vertex subgraph filter from the given {@link GraphFilter}.
   *
   * @param filter          the graph filter for which to create a subgraph filter
   * @param prepareContext  the context to prepare the filter for evaluation
   * @return an edge or vertex filter
   */
  public static SubgraphFilter createFromGraphFilter(GraphFilter filter, PrepareContext prepareContext) {
    // Expression filters take precedence; binary filters are combined recursively; anything else
    // is rejected.
    if (filter.hasExpression()) {
      GraphFilterWithExpression filterWithExpr = filter.asGraphFilterWithExpression();
      return createFromGraphFilterWithExpression(filterWithExpr, prepareContext);
    } else if (filter.isBinaryOperation()) {
      return CombinedSubgraphFilter.createFromGraphFilter(filter.asBinaryGraphFilterOperation(), prepareContext);
    } else {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_SUBGRAPH_FILTER",
          new Object[]{filter}));
    }
  }

  /**
   * Creates an edge or vertex subgraph filter from the given {@link FilterExpression}.
   *
   * @param filterExpression  the filter expression for which to create a subgraph filter
   * @param prepareContext    the context to prepare the filter expression for evaluation
   * @param filterType        the element the filter is applied to, i.e. the nodes or edges of a graph
   * @return an edge or vertex filter
   */
  public static SubgraphFilter createFromGraphFilterExpression(FilterExpression filterExpression, PrepareContext prepareContext, FilterType filterType) {
      // Preparation happens before the type switch, so an unsupported type still pays for
      // preparing the expression.
      FilterExpression preparedFilterExpression = filterExpression.prepare(prepareContext);
      switch (filterType) {
          case VERTEX:
              return new VertexSubgraphFilter(preparedFilterExpression);
          case EDGE:
              return new EdgeSubgraphFilter(preparedFilterExpression);
          default:
              throw IllegalEnumConstantException.create(filterType,
                  new FilterType[]{FilterType.VERTEX, FilterType.EDGE});
      }
  }

    private static SubgraphFilter createFromGraphFilterWithExpression(GraphFilterWithExpression filter, PrepareContext prepareContext) {
        // The prepare context is specialised by filter type before parsing, so vertex and edge
        // expressions resolve references differently.
        FilterExpression expr = parseAndPrepare(filter, prepareContext.forSubgraphFilter(filter.getType()));
        // Prints the prepared expression tree on every creation.
        expr.printTree();

        switch (filter.getType()) {
            case VERTEX:
                return new VertexSubgraphFilter(expr);
            case EDGE:
                return new EdgeSubgraphFilter(expr);
            default:
                throw IllegalEnumConstantException.create(filter.getType(),
                    new FilterType[]{FilterType.VERTEX, FilterType.EDGE});
        }
    }

  public static BipartiteSubgraphFilter createForBipartiteSubgraph(GraphFilter graphFilter,
        boolean[] isLeft, boolean directed) {

      // Only edge filters are accepted; anything else raises an IllegalEnumConstantException
      // listing EDGE as allowed.
      if (graphFilter.getType() != FilterType.EDGE) {
          throw IllegalEnumConstantException.create(graphFilter.getType(), new FilterType[]{FilterType.EDGE});
      }

      // isLeft marks each vertex's side and directed controls how the expression is prepared for
      // the bipartite graph.
      BipartiteSubgraphPrepareContext context = new BipartiteSubgraphPrepareContext(isLeft, directed);
      FilterExpression filterExpression = parseAndPrepare(graphFilter.asEdgeFilter(), context);
      return new BipartiteSubgraphFilter(filterExpression, isLeft);
  }

    /**
     * Subclasses pass null here when they match without an expression, so any use of the
     * expression must be guarded.
     */
    protected SubgraphFilter(FilterExpression filterExpression) {
      super(filterExpression);
    }

    public abstract SubgraphFilterResult evaluateOn(GmGraph graph, DataStructureFactory dataFactory);
}
