/*
 * Builds vertex or edge collections holding the graph elements a filter accepts, in set, order or
 * sequence form. The static factories first check the filter's element type. They then parse and
 * prepare its expression under a context narrowed to that type. If the prepared expression folds
 * to a constant, they return a constant generator; otherwise they return one that tests each
 * element. createCollection picks the concrete create method for a requested CollectionType.
 * Result-set generators skip expression parsing and read elements from partial match solutions at
 * a given position instead.
 */
package oracle.pgx.filter.evaluation.collections;

import java.util.Collection;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.filter.GraphFilterWithExpression;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.collection.GmCollection;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

/**
 * Filter evaluator which returns a collection for graph elements which accepted by the filter.
 */
public abstract class CollectionGenerator extends FilterEvaluator {

  /**
   * The constant subclasses pass null here, because they never evaluate an expression and size
   * their result from the graph alone.
   */
  protected CollectionGenerator(FilterExpression filterExpression) {
    super(filterExpression);
  }

  public GmCollection createCollection(
      GmGraph g, CollectionType collectionType, boolean concurrentCollection) {
    // A null collectionType fails in the switch itself with a NullPointerException, before any
    // case is chosen; an unlisted type throws with the type's name as the message.
    switch (collectionType) {
      case ORDER:
        return createOrder(g, concurrentCollection);
      case SEQUENCE:
        return createSequence(g, concurrentCollection);
      case SET:
        return createSet(g, concurrentCollection);
      default:
        throw new IllegalArgumentException(collectionType.toString());
    }
  }

  public abstract GmCollection createSet(GmGraph g, boolean concurrentCollection);

  public abstract GmCollection createOrder(GmGraph g, boolean concurrentCollection);

  public abstract GmCollection createSequence(GmGraph g, boolean concurrentCollection);

  /**
   * Derives a subgraph-filter context for the filter's own element type, then parses and prepares
   * the expression under that context; both public factories depend on this step.
   */
  private static FilterExpression getFilterExpression(GraphFilter filter, PrepareContext context) {
    GraphFilterWithExpression graphFilterWithExpression = filter.asGraphFilterWithExpression();
    PrepareContext prepareContext = context.forSubgraphFilter(filter.getType());
    return parseAndPrepare(graphFilterWithExpression, prepareContext);
  }

  public static CollectionGenerator createForVertexCollectionFromFilter(
      GraphFilter filter, PrepareContext context) {
    // Rejects any non-vertex filter before parsing, so the expression is never prepared under the
    // wrong element type.
    if (filter.getType() != FilterType.VERTEX) {
      throw new UnsupportedOperationException(
          ErrorMessages.getMessage("UNSUPPORTED_FILTER_TYPE", filter.getType()));
    }
    FilterExpression preparedFilter = getFilterExpression(filter, context);
    // If the expression evaluates to a constant true, the const generator yields every vertex; a
    // constant false yields an empty collection; otherwise each vertex is tested later by the
    // expression.
    return preparedFilter
        .tryEvaluateConst()
        .<CollectionGenerator>map(VertexConstCollectionGenerator::new)
        .orElseGet(() -> new VertexCollectionGenerator(preparedFilter));
  }

  public static CollectionGenerator createForEdgeCollectionFromFilter(
      GraphFilter filter, PrepareContext context) {
    // Same check and constant folding as the vertex factory, but applied to edges.
    if (filter.getType() != FilterType.EDGE) {
      throw new UnsupportedOperationException(
          ErrorMessages.getMessage("UNSUPPORTED_FILTER_TYPE", filter.getType()));
    }
    FilterExpression preparedFilter = getFilterExpression(filter, context);
    return preparedFilter
        .tryEvaluateConst()
        .<CollectionGenerator>map(EdgeConstCollectionGenerator::new)
        .orElseGet(() -> new EdgeCollectionGenerator(preparedFilter));
  }

  /**
   * Routes on the filter's type; both branches repeat the type check, so the default case only
   * sees other filter types.
   */
  public static CollectionGenerator createFromFilter(GraphFilter filter, PrepareContext context) {
    switch (filter.getType()) {
      case VERTEX:
        return createForVertexCollectionFromFilter(filter, context);
      case EDGE:
        return createForEdgeCollectionFromFilter(filter, context);
      default:
        throw new UnsupportedOperationException(
            ErrorMessages.getMessage("UNSUPPORTED_FILTER_TYPE", filter.getType()));
    }
  }

  /**
   * Creates a collection generator from a result set
   *
   * @param partialSolutions  partial solutions
   * @param posInSolution     position in solution
   * @param filterType        filterType
   *
   * @return collection generator
   */
  public static CollectionGenerator createFromResultSetFilter(
      Collection<SolutionBlock> partialSolutions, int posInSolution, FilterType filterType) {
    // No expression is involved here; the generator reads the element stored at posInSolution in
    // each partial solution block.
    switch (filterType) {
      case VERTEX:
        return new ResultSetVertexCollectionGenerator(partialSolutions, posInSolution);
      case EDGE:
        return new ResultSetEdgeCollectionGenerator(partialSolutions, posInSolution);
      default:
        throw new UnsupportedOperationException(
            ErrorMessages.getMessage("UNSUPPORTED_FILTER_TYPE", filterType));
    }
  }
}
