/*
 * Produces the starting solutions for a pattern vertex that is fixed to known vertices, and does
 * nothing in consume. For each table and index pair, it checks that the index lies inside the
 * table and tests the filter on that vertex. On a match it counts one solution in a block whose
 * signature is built from that table. The vertex id is kept only when storeNode is set. The
 * collected set then replaces the in-solutions of a new PartialSolutions registered in the
 * context, and that object is passed on through the superclass consume.
 */
package oracle.pgx.runtime.subgraphmatch;

import java.util.Collections;
import java.util.List;

import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverNodes;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverNodes;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;
import oracle.pgx.runtime.subgraphmatch.util.VertexTableWithVertexIndex;

/**
 * Matches a constant vertex that satisfies a filter of type p.label = "Person"
 */
public class ConstantNodeMatchOperator extends Operator {

  /**
   * Each pair is a candidate vertex, given as a table and an index into it; every pair is checked
   * on its own, so several pairs can each add a solution.
   */
  private final List<VertexTableWithVertexIndex> tableNodeIdPairs;
  /**
   * The filter is kept unprepared because preparing it needs a context built over one particular
   * table.
   */
  private final FilterNode unpreparedFilterNode;
  /**
   * Decides whether the matched vertex id becomes a column of each solution, which sets the node
   * solution width to 1 or 0.
   */
  private final boolean storeNode;
  /**
   * A solution is recorded only when this is true, whatever the filter yields.
   */
  private final boolean allDifferent;

  public ConstantNodeMatchOperator(
      SubgraphMatchContext ctx,
      List<VertexTableWithVertexIndex> tableNodeIdPairs,
      FilterNode unpreparedFilterNode,
      boolean storeNode,
      boolean allDifferent) {
    super(ctx);
    this.tableNodeIdPairs = tableNodeIdPairs;
    this.unpreparedFilterNode = unpreparedFilterNode;
    this.storeNode = storeNode;
    this.allDifferent = allDifferent;
  }

  @Override
  public void produce() {
    PartialSolutions partialSolutions = new PartialSolutions(subMatchCtx);
    // The new PartialSolutions is added to the context list before it is filled.
    subMatchCtx.getPartialSolutionsList().add(partialSolutions);
    // A single vertex with no edges, so there is at most one node column and never an edge column.
    int nodeSolutionSize = storeNode ? 1 : 0;
    int edgeSolutionSize = 0;
    partialSolutions.prepareSolutions(nodeSolutionSize, edgeSolutionSize);

    SolutionSet outSolutionsSet = partialSolutions.createOutSolutionsSet();

    for (VertexTableWithVertexIndex tableNodeIdPair : tableNodeIdPairs) {
      GmVertexTable table = tableNodeIdPair.getVertexTable();
      int vertexId = tableNodeIdPair.getVertexIndex();
      int numNodes = table.numVertices();
      // Vertex ids outside the table's range are simply ignored
      if (vertexId >= 0 && vertexId < numNodes) {
        PrepareContextOverNodes prepareContext = new PrepareContextOverNodes(subMatchCtx, table);
        // This is prepared again for each pair since its context is tied to the pair's table; a
        // null result means there is no filter, and the vertex is accepted.
        FilterNode filterNode = OperatorHelpers.prepareFilterNodeAsMatcher(prepareContext, unpreparedFilterNode);
        EvaluationContextOverNodes evaluationContext = new EvaluationContextOverNodes(subMatchCtx, table).set(vertexId);
        if ((filterNode == null || filterNode.matches(evaluationContext)) && allDifferent) {

          // The signature depends only on the table and storeNode, so matches from tables that
          // give equal signatures ask the set for the same signature.
          List<GmVertexTable> vertexTables =
              OperatorHelpers.getExpandedVertexTableSignatureList(Collections.emptyList(), table, storeNode);
          List<GmEdgeTable> edgeTables = Collections.emptyList();
          SolutionBlockSignature signature = new SolutionBlockSignature(vertexTables, edgeTables);
          SolutionBlock outSolutionBlock = outSolutionsSet.getOrCreateSolutionBlock(signature);
          // The count rises by one per match; with storeNode false the block records a count but
          // no vertex id.
          outSolutionBlock.increaseSolutionCount();
          if (storeNode) {
            outSolutionBlock.addNode(vertexId);
          }
          outSolutionsSet.removeBlockIfEmpty(outSolutionBlock);
        }

      }
    }
    // The in-solutions are replaced before the result is handed on, so the next operator sees only
    // what this loop produced.
    partialSolutions.overrideInSolutions(outSolutionsSet);
    super.consume(partialSolutions);
  }

  /**
   * This operator only begins a pipeline, so there is no input to handle.
   */
  @Override
  public void consume(PartialSolutions partialSolutions) {
    // Nothing to do. ConstantNodeMatchOperator only supports produce
  }
}
