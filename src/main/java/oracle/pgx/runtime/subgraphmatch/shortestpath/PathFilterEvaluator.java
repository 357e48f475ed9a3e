/*
 * Decides, during a shortest-path search, whether a hop edge, a path source or destination vertex,
 * and a source-destination pair pass the query's filters. The constructor prepares each given
 * filter against every vertex or edge table of the match context. It stores the result with a
 * reusable evaluation context in per-table maps. The match methods look up the table's entry, load
 * the edge or vertex id into that context and evaluate the filter. Destination checks also read
 * one row of the input solution block, chosen by setSolutionPosition, so that row must be set
 * before sourceDestinationMatch runs.
 */
package oracle.pgx.runtime.subgraphmatch.shortestpath;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.common.Pair;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.MatcherFactory;
import oracle.pgx.runtime.subgraphmatch.NodeMatcher;
import oracle.pgx.runtime.subgraphmatch.OperatorHelpers;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverEdges;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverNodes;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverEdges;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverNodes;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

/**
 * This class is a container for the filter evaluator that are needed to find a shortest path
 * between two vertices: filter on source vertex, filter on a hop edge, filter on destination
 * vertex.
 */
public class PathFilterEvaluator {
  private final SubgraphMatchContext subgraphMatchContext;
  private final SolutionBlock inSolutionBlock;
  private final GmVertexTable sourceVertexTable;

  /**
   * Kept in unprepared form so that clone can prepare them again against fresh evaluation
   * contexts.
   */
  private final FilterNode unpreparedPathSourceVertexFilter;
  private final FilterNode unpreparedPathDestinationVertexFilter;
  private final FilterNode unpreparedPathEdgeFilter;
  private final FilterNode unpreparedSourceDestinationFilter;

  /**
   * Gets an entry for every vertex table of the context even when both vertex filters are null, so
   * isEmpty holds only when the context has no vertex tables.
   */
  private final Map<GmVertexTable, PathVertexEvaluator> pathVertexEvaluators;
  /**
   * Gets an entry for every edge table of the context even when the edge filter is null, so
   * isEmpty holds only when the context has no edge tables.
   */
  private final Map<GmEdgeTable, PathEdgeEvaluator> pathEdgeEvaluators;
  /**
   * Filled only when a source-destination filter is given; an empty map is read as "no such
   * filter" by the match and neverMatches methods.
   */
  private final Map<GmVertexTable, Pair<FilterNode, EvaluationContextOverSolutionBlock>> sourceDestinationFilterEvaluators;

  /**
   * Supplied by the caller; a destination table without an entry adds no label or key constraint
   * in sourceDestinationMatch.
   */
  private final Map<GmVertexTable, NodeMatcher> destinationVertexLabelMatcherMap;
  private final Map<GmVertexTable, NodeMatcher> destinationVertexKeyMatcherMap;

  /**
   * Column of the input solution whose vertex and vertex table the destination must equal, or null
   * when there is no such constraint.
   */
  private final Integer destinationVertexPosition;

  /**
   * Row of inSolutionBlock read by sourceDestinationMatch; it stays 0 until setSolutionPosition is
   * called.
   */
  private long solutionPosition;

  public PathFilterEvaluator(SubgraphMatchContext subgraphMatchContext,
                             SolutionBlock inSolutionBlock,
                             GmVertexTable sourceVertexTable,
                             FilterNode unpreparedPathSourceVertexFilter,
                             FilterNode unpreparedPathDestinationVertexFilter,
                             FilterNode unpreparedPathEdgeFilter,
                             FilterNode unpreparedSourceDestinationFilter,
                             Integer destinationVertexPosition,
                             Map<GmVertexTable, NodeMatcher> destinationVertexLabelMatcherMap,
                             Map<GmVertexTable, NodeMatcher> destinationVertexKeyMatcherMap) {
    this.subgraphMatchContext = subgraphMatchContext;
    this.inSolutionBlock = inSolutionBlock;
    this.sourceVertexTable = sourceVertexTable;

    this.unpreparedPathSourceVertexFilter = unpreparedPathSourceVertexFilter;
    this.unpreparedPathDestinationVertexFilter = unpreparedPathDestinationVertexFilter;
    this.unpreparedPathEdgeFilter = unpreparedPathEdgeFilter;
    this.unpreparedSourceDestinationFilter = unpreparedSourceDestinationFilter;

    this.destinationVertexPosition = destinationVertexPosition;
    this.destinationVertexLabelMatcherMap = destinationVertexLabelMatcherMap;
    this.destinationVertexKeyMatcherMap = destinationVertexKeyMatcherMap;

    // The initialize methods read the fields assigned above, so these calls must stay after those
    // assignments.
    this.pathEdgeEvaluators = new HashMap<>();
    this.initializePathEdgeFilterEvaluators();

    this.pathVertexEvaluators = new HashMap<>();
    this.initializePathVertexFilterEvaluators();

    this.sourceDestinationFilterEvaluators = new HashMap<>();
    this.initializeSourceDestinationFilterEvaluators();
  }

  private void initializePathEdgeFilterEvaluators() {
    for (GmEdgeTable possibleEdgeTable : this.subgraphMatchContext.getEdgeTables().values()) {
      // An evaluation context is built for every table, even with no edge filter, so
      // getEvaluationContextOverEdges returns a context for any edge table of the context.
      EvaluationContextOverEdges evaluationContextOverEdges =
              new EvaluationContextOverEdges(this.subgraphMatchContext, possibleEdgeTable);
      // Stays null without an edge filter, which edgeMatches treats as "every edge passes".
      FilterNode preparedPathEdgeFilter = null;
      if (this.unpreparedPathEdgeFilter != null) {
        PrepareContextOverEdges prepareContext =
                new PrepareContextOverEdges(this.subgraphMatchContext, possibleEdgeTable);
        preparedPathEdgeFilter =
                OperatorHelpers.prepareFilterNodeAsMatcher(prepareContext, this.unpreparedPathEdgeFilter);
      }
      this.pathEdgeEvaluators.put(possibleEdgeTable,
              new PathEdgeEvaluator(preparedPathEdgeFilter, evaluationContextOverEdges));
    }
  }

  private void initializePathVertexFilterEvaluators() {
    for (GmVertexTable possibleVertexTable : this.subgraphMatchContext.getVertexTables().values()) {
      EvaluationContextOverNodes evaluationContextOverNodes =
              new EvaluationContextOverNodes(this.subgraphMatchContext, possibleVertexTable);

      FilterNode preparedPathSourceVertexFilter = null;
      if (this.unpreparedPathSourceVertexFilter != null) {
        // The source and destination filters are each prepared in their own prepare context over
        // the same table. They share one evaluation context, into which vertexMatches loads the
        // vertex id.
        PrepareContextOverNodes prepareContext =
                new PrepareContextOverNodes(this.subgraphMatchContext, possibleVertexTable);
        preparedPathSourceVertexFilter =
                OperatorHelpers.prepareFilterNodeAsMatcher(prepareContext, this.unpreparedPathSourceVertexFilter);
      }

      FilterNode preparedPathDestinationVertexFilter = null;
      if (this.unpreparedPathDestinationVertexFilter != null) {
        PrepareContextOverNodes prepareContext =
                new PrepareContextOverNodes(this.subgraphMatchContext, possibleVertexTable);
        preparedPathDestinationVertexFilter =
                OperatorHelpers.prepareFilterNodeAsMatcher(prepareContext, this.unpreparedPathDestinationVertexFilter);
      }

      this.pathVertexEvaluators.put(possibleVertexTable,
              new PathVertexEvaluator(preparedPathSourceVertexFilter, preparedPathDestinationVertexFilter,
                      evaluationContextOverNodes));
    }
  }

  /**
   * Prepares the source-destination filter once per possible destination table. The source table
   * is fixed by sourceVertexTable, and the source and destination table indices are passed to the
   * evaluation context.
   */
  private void initializeSourceDestinationFilterEvaluators() {
    if (this.unpreparedSourceDestinationFilter != null) {
      for (GmVertexTable possibleDestinationVertexTable : this.subgraphMatchContext.getVertexTables().values()) {
        PrepareContextOverSolutionBlock prepareContext =
                new PrepareContextOverSolutionBlock(this.subgraphMatchContext, this.inSolutionBlock,
                        possibleDestinationVertexTable);
        FilterNode preparedSourceDestinationFilter =
                OperatorHelpers.prepareFilterNodeAsMatcher(prepareContext, this.unpreparedSourceDestinationFilter);
        int sourceVertexTableId = this.subgraphMatchContext.getVertexTableIndex(this.sourceVertexTable);
        int destinationVertexTableId = this.subgraphMatchContext.getVertexTableIndex(possibleDestinationVertexTable);
        EvaluationContextOverSolutionBlock evaluationContextOverSolutionBlock =
                EvaluationContextOverSolutionBlock.get(this.subgraphMatchContext, this.inSolutionBlock,
                        preparedSourceDestinationFilter, sourceVertexTableId, destinationVertexTableId, -1);

        this.sourceDestinationFilterEvaluators.put(possibleDestinationVertexTable,
                new Pair<>(preparedSourceDestinationFilter, evaluationContextOverSolutionBlock));
      }
    }
  }

  /**
   * Runs the constructor again instead of copying fields, so the copy has newly prepared filters
   * and its own evaluation contexts. It shares the solution block and the matcher maps with the
   * original, and its solutionPosition starts at 0.
   */
  @Override
  public PathFilterEvaluator clone() {
    return new PathFilterEvaluator(this.subgraphMatchContext, this.inSolutionBlock,
            this.sourceVertexTable, this.unpreparedPathSourceVertexFilter,
            this.unpreparedPathDestinationVertexFilter, this.unpreparedPathEdgeFilter,
            this.unpreparedSourceDestinationFilter, this.destinationVertexPosition,
            this.destinationVertexLabelMatcherMap, this.destinationVertexKeyMatcherMap);
  }

  /**
   * Passes the edge when there is no entry for its table or no prepared filter. Otherwise it
   * writes edgeId into that table's shared context and evaluates the filter, so the result depends
   * only on the id set just before.
   */
  boolean edgeMatches(GmEdgeTable edgeTable, long edgeId) {
    if (pathEdgeEvaluators.isEmpty()) {
      return true;
    }

    PathEdgeEvaluator pathEdgeEvaluator = pathEdgeEvaluators.get(edgeTable);
    if (pathEdgeEvaluator == null) {
      return true;
    }

    FilterNode filter = pathEdgeEvaluator.getPathEdgeFilter();
    if (filter == null) {
      return true;
    }

    EvaluationContextOverEdges filterEvalCtx = pathEdgeEvaluator.getPathEdgeEvaluationContext();
    filterEvalCtx.set(edgeId);
    return filter.matches(filterEvalCtx);
  }

  boolean pathSourceVertexMatches(GmVertexTable vertexTable, int vertexId) {
    return vertexMatches(vertexTable, vertexId, true);
  }

  boolean pathDestinationVertexMatches(GmVertexTable vertexTable, int vertexId) {
    return vertexMatches(vertexTable, vertexId, false);
  }

  /**
   * Shared by the source and destination checks: isSource picks which prepared filter is used.
   * Both filters run in the same per-table context, which is reloaded with vertexId on every call.
   */
  private boolean vertexMatches(GmVertexTable vertexTable, int vertexId, boolean isSource) {
    if (pathVertexEvaluators.isEmpty()) {
      return true;
    }

    PathVertexEvaluator pathVertexEvaluator = pathVertexEvaluators.get(vertexTable);
    if (pathVertexEvaluator == null) {
      return true;
    }

    FilterNode filter = isSource ?
            pathVertexEvaluator.getPathSourceVertexFilter() :
            pathVertexEvaluator.getPathDestinationVertexFilter();
    if (filter == null) {
      return true;
    }

    EvaluationContextOverNodes filterEvalCtx = pathVertexEvaluator.getPathVertexEvaluationContext();
    filterEvalCtx.set(vertexId);
    return filter.matches(filterEvalCtx);
  }

  /**
   * Applies up to four checks in order and returns false at the first one that fails. The checks
   * are the bound destination column of the current solution row, the key matcher, the label
   * matcher, and the source-destination filter.
   */
  public boolean sourceDestinationMatch(GmVertexTable destinationVertexTable,
                                        int destinationVertexId,
                                        int destinationVertexTableId) {

    // Example: if row solutionPosition holds vertex 42 from table index 1 at
    // destinationVertexPosition, a candidate 42 from table index 2 is rejected because both the id
    // and the table id must agree.
    if (destinationVertexPosition != null &&
            (destinationVertexId != inSolutionBlock.getNodeSolution(solutionPosition, destinationVertexPosition)
            || destinationVertexTableId != inSolutionBlock.getVertexTableIdSolution(solutionPosition, destinationVertexPosition))) {
      return false;
    }

    // A missing map entry gives null and skips the check, as does a table with no key constraint.
    NodeMatcher destinationKeyMatcher = destinationVertexKeyMatcherMap.get(destinationVertexTable);
    if (destinationKeyMatcher != null && !destinationKeyMatcher.match(destinationVertexId)) {
      return false;
    }

    NodeMatcher destinationLabelMatcher = destinationVertexLabelMatcherMap.get(destinationVertexTable);
    if (destinationLabelMatcher != null && !destinationLabelMatcher.match(destinationVertexId)) {
      return false;
    }

    // Empty means no source-destination filter was given, so the pair passes once the matchers
    // accept it.
    if (sourceDestinationFilterEvaluators.isEmpty()) {
      return true;
    }

    Pair<FilterNode, EvaluationContextOverSolutionBlock> filterEvaluator =
            sourceDestinationFilterEvaluators.get(destinationVertexTable);
    // A null prepared filter is taken as a pass.
    FilterNode filter = filterEvaluator.getFirst();
    if (filter == null) {
      return true;
    }
    EvaluationContextOverSolutionBlock filterEvalCtx = filterEvaluator.getSecond();
    // Both the solution row and the candidate destination id must be loaded before matches, since
    // the filter reads the source side from the row and the destination side from the id.
    filterEvalCtx.setSolution(solutionPosition);
    filterEvalCtx.setNodeId(destinationVertexId);
    return filter.matches(filterEvalCtx);
  }

  /**
   * Get the evaluation context over vertices for building the path.
   *
   * @param vertexTable the vertex table of vertices.
   * @return the evaluation context over vertices for building the path.
   */
  public EvaluationContextOverNodes getEvaluationContextOverNodes(GmVertexTable vertexTable) {
    // Reads from the per-table map, which holds every vertex table of the match context, so the
    // returned context is the same shared instance vertexMatches writes into.
    return pathVertexEvaluators.get(vertexTable).getPathVertexEvaluationContext();
  }

  /**
   * Get the evaluation context over edges for building the path.
   *
   * @param edgeTable the edge table of edges.
   * @return the evaluation context over edges for building the path.
   */
  public EvaluationContextOverEdges getEvaluationContextOverEdges(GmEdgeTable edgeTable) {
    // Returns the same shared context that edgeMatches loads edge ids into, so values set there
    // are visible to the caller.
    return pathEdgeEvaluators.get(edgeTable).getPathEdgeEvaluationContext();
  }

  /**
   * Must be set to the input row being expanded before sourceDestinationMatch is called for its
   * candidate destinations.
   */
  public void setSolutionPosition(long solutionPosition) {
    this.solutionPosition = solutionPosition;
  }

  /**
   * Determines whether any of the source destination filters, label matchers or key matchers for a given
   * destination vertex table can never match. In this case, we cannot use the destination vertex table for
   * searching shortest paths.
   *
   * @param destinationVertexTable the vertex table of the destination vertex.
   * @return true, if the destination can never match.
   */
  public boolean destinationTableNeverMatches(GmVertexTable destinationVertexTable) {

    // Stops at the first check that reports never matching.
    return destinationTableFilterNeverMatches(destinationVertexTable) ||
            destinationTableLabelNeverMatches(destinationVertexTable) ||
            destinationTableKeyNeverMatches(destinationVertexTable);
  }

  /**
   * With no source-destination filter nothing rules the table out; otherwise the decision rests on
   * OperatorHelpers.neverMatches applied to the prepared filter for this table.
   */
  private boolean destinationTableFilterNeverMatches(GmVertexTable destinationVertexTable) {
    if (sourceDestinationFilterEvaluators.isEmpty()) {
      return false;
    }

    Pair<FilterNode, EvaluationContextOverSolutionBlock> filterEvaluator =
            sourceDestinationFilterEvaluators.get(destinationVertexTable);
    return OperatorHelpers.neverMatches(filterEvaluator.getFirst());
  }

  /**
   * An empty map means no label matcher was supplied. A table without an entry yields null, and
   * instanceof is then false, so only an AlwaysFalseMatcher counts as never matching.
   */
  private boolean destinationTableLabelNeverMatches(GmVertexTable destinationVertexTable) {
    if (destinationVertexLabelMatcherMap.isEmpty()) {
      return false;
    }

    return destinationVertexLabelMatcherMap.get(destinationVertexTable) instanceof MatcherFactory.AlwaysFalseMatcher;
  }

  /**
   * Follows the same rule as the label check: an empty map or a missing entry does not rule the
   * table out.
   */
  private boolean destinationTableKeyNeverMatches(GmVertexTable destinationVertexTable) {
    if (destinationVertexKeyMatcherMap.isEmpty()) {
      return false;
    }

    return destinationVertexKeyMatcherMap.get(destinationVertexTable) instanceof MatcherFactory.AlwaysFalseMatcher;
  }

  /**
   * Lets the search skip a whole edge table when its prepared hop-edge filter can never hold.
   */
  boolean pathEdgeTableNeverMatches(GmEdgeTable edgeTable) {
    if (pathEdgeEvaluators.isEmpty()) {
      return false;
    }

    return OperatorHelpers.neverMatches(pathEdgeEvaluators.get(edgeTable).getPathEdgeFilter());
  }

  /**
   * Only the destination vertex filter is checked here; the source vertex filter does not take
   * part in this test.
   */
  boolean pathDestinationVertexTableNeverMatches(GmVertexTable vertexTable) {
    if (pathVertexEvaluators.isEmpty()) {
      return false;
    }

    return OperatorHelpers.neverMatches(pathVertexEvaluators.get(vertexTable).getPathDestinationVertexFilter());
  }
}
