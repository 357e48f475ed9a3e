/*
 * Evaluates a subquery that starts from a single vertex pattern. For the current outer tuple it
 * scans the graph's vertex tables and emits one copy of the outer tuple per vertex that passes the
 * matcher and filter, optionally with that vertex appended. The outer tuple is first placed in an
 * input set so the filter can see outer variables. Each vertex table gets its own output block,
 * filled either through a label index lookup or a full scan, and the result is merged and pushed
 * to the next operator.
 */
package oracle.pgx.runtime.subgraphmatch.subquery;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.index.GmLabelIndex;
import oracle.pgx.runtime.property.index.GmPropertyIndex;
import oracle.pgx.runtime.subgraphmatch.CopySolutionPosInfo;
import oracle.pgx.runtime.subgraphmatch.MatcherFactory;
import oracle.pgx.runtime.subgraphmatch.NodeMatcher;
import oracle.pgx.runtime.subgraphmatch.Operator;
import oracle.pgx.runtime.subgraphmatch.OperatorHelpers;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;
import oracle.pgx.runtime.util.collections.lists.BigLongList;

public class SubqueryRootNodeMatchOperator extends Operator {

  private final Map<GmVertexTable, NodeMatcher> matcherMap;
  private final FilterNode filterNode;
  private final boolean allDifferent;
  private final CopySolutionPosInfo copySolutionPosInfo;
  /**
   * Gives the node slots per output row: the outer tuple's vertices plus one for the candidate
   * when storeVertex is set, so 2 outer vertices give 3 slots. Edge slots stay equal to the outer
   * edge count.
   */
  private final int nodeSolutionSize;
  private final int edgeSolutionSize;
  private final int outerNodeSolutionSize;
  private final boolean storeVertex;
  private final SubqueryMemoryAllocator.SubqueryPartialSolutions subqueryPartialSolutions;


  public SubqueryRootNodeMatchOperator(SubgraphMatchContext ctx,
      Map<GmVertexTable, NodeMatcher> matcherMap,
      FilterNode filterNode,
      CopySolutionPosInfo outerVertexEdgePositions,
      boolean allDifferent,
      boolean storeVertex) {
    super(ctx);
    this.matcherMap = matcherMap;
    this.filterNode = filterNode;
    this.allDifferent = allDifferent;
    this.subqueryPartialSolutions =
        new SubqueryMemoryAllocator.SubqueryPartialSolutions(subMatchCtx.getSubqueryMemoryAllocator());
    this.copySolutionPosInfo = outerVertexEdgePositions;
    this.storeVertex = storeVertex;
    this.outerNodeSolutionSize = this.copySolutionPosInfo.getNumVertices();
    this.nodeSolutionSize = this.outerNodeSolutionSize + (this.storeVertex ? 1 : 0);
    this.edgeSolutionSize = this.copySolutionPosInfo.getNumEdges();
  }

  /**
   *
   * ROOT(filterNode), for the current outer query tuple:
   * FOR EACH vertex table:
   *     FOR EACH vertex v in the table:
   *         Evaluate matcher and predicate against v, if match:
   *             output the outer tuple (and v, if stored) to out solution set.
   */
  @Override
  public void produce() {
    EvaluationContext outerQueryEvaluationContext = subMatchCtx
        .getThreadLocalOuterEvaluationContext().get();

    // The input set holds only the outer tuple and serves as the filter's evaluation context;
    // matches go to the separate output set, which uses the wider node width.
    PartialSolutions partialSolutions = subqueryPartialSolutions.get();
    SolutionSet inSolutionSet = SubqueryUtils.initializeInSolutionSet(partialSolutions,
        outerNodeSolutionSize,
        edgeSolutionSize);
    SolutionSet outSolutionSet = SubqueryUtils.initializeOutSolutionSet(partialSolutions,
        nodeSolutionSize,
        edgeSolutionSize);

    SolutionBlock inSolutionBlock = SubqueryUtils.getOuterTupleInBlock(subMatchCtx,
        inSolutionSet,
        outerQueryEvaluationContext,
        this.copySolutionPosInfo);

    // When allDifferent is false no table is scanned, so the merged output holds no rows for this
    // outer tuple.
    if (allDifferent) {
      Collection<GmVertexTable> vertexTables = subMatchCtx.getVertexTables().values();
      for (GmVertexTable vertexTable : vertexTables) {

        NodeMatcher matcher = matcherMap.get(vertexTable);
        // Tables that cannot match are skipped before any output block is created for them.
        if (this.neverMatches(matcher) || OperatorHelpers.neverMatches(filterNode)) {
          continue;
        }
        // Each vertex table yields its own output signature, so matches from different tables land
        // in separate blocks.
        List<GmVertexTable> vertexTables1 =
            OperatorHelpers.getExpandedVertexTableSignatureList(inSolutionBlock.getVertexTables(),
                vertexTable,
                storeVertex);
        List<GmEdgeTable> edgeTables = inSolutionBlock.getEdgeTables();
        SolutionBlockSignature signature = new SolutionBlockSignature(vertexTables1, edgeTables);
        SolutionBlock outSolutionBlock = outSolutionSet.getOrCreateSolutionBlock(signature);
        GmLabelIndex labelIndex = subMatchCtx.getVertexLabelIndex(vertexTable);
        // The index path is taken only when the table has a label index over the very property the
        // matcher tests, compared by reference; otherwise every vertex of the table is scanned.
        if (labelIndex != null && matcher != null && labelIndex.getProperty() == matcher.getProperty()) {
          produceWithNodePropertyReverseIndex(inSolutionBlock, outSolutionBlock,
              vertexTable, matcher, this.filterNode, labelIndex, outerQueryEvaluationContext);
        } else {
          produceWithoutNodeReverseIndex(inSolutionBlock, outSolutionBlock, vertexTable, matcher,
              this.filterNode, outerQueryEvaluationContext);
        }
        // Drops the block if no vertex of this table matched.
        outSolutionSet.removeBlockIfEmpty(outSolutionBlock);
      }
    }
    OperatorHelpers.mergePartialSolution(partialSolutions);
    super.consume(partialSolutions);
  }

  private void produceWithNodePropertyReverseIndex(SolutionBlock inSolutionBlock,
      SolutionBlock outSolutionBlock,
      GmVertexTable table,
      NodeMatcher matcher,
      FilterNode filterNode,
      GmPropertyIndex<String> labelIndex,
      EvaluationContext outerEvaluationContext) {
    // Index hits already satisfy the matcher, so only the filter is checked per vertex; a null
    // result means no vertex carries that value.
    BigLongList vertices = labelIndex.search((String) matcher.getValue());
    if (vertices == null) {
      return;
    }
    int vertexTableId = this.subMatchCtx.getVertexTableIndex(table);
    // One context is reused for all candidates: solution 0 is the outer tuple in the input block,
    // and only the node id changes per vertex.
    EvaluationContextOverSolutionBlock evaluationCtx =
        new EvaluationContextOverSolutionBlock(this.subMatchCtx, inSolutionBlock)
            .setVertexTableId(vertexTableId)
            .setSolution(0);
    for (long i = 0; i < vertices.size(); ++i) {
      int nodeId = (int) vertices.get(i);
      if (evaluateFilter(filterNode, evaluationCtx, nodeId)) {
        // addOuterTuple opens the new row and writes the outer vertices first, so the stored
        // candidate lands in the last node slot, which is slot 2 when the outer tuple has 2
        // vertices.
        SubqueryUtils.addOuterTuple(outSolutionBlock,
            outerEvaluationContext,
            this.copySolutionPosInfo);
        if (storeVertex) {
          outSolutionBlock.addNode(nodeId);
        }
      }
    }
  }

  private void produceWithoutNodeReverseIndex(SolutionBlock inSolutionSet,
      SolutionBlock outSolutionSet,
      GmVertexTable table,
      NodeMatcher matcher,
      FilterNode filterNode,
      EvaluationContext outerEvaluationContext) {
    int numVertices = table.numVertices();
    int vertexTableId = this.subMatchCtx.getVertexTableIndex(table);
    EvaluationContextOverSolutionBlock evaluationCtx =
        new EvaluationContextOverSolutionBlock(this.subMatchCtx, inSolutionSet)
            .setVertexTableId(vertexTableId)
            .setSolution(0);
    for (int i = 0; i < numVertices; ++i) {
      // A null matcher places no constraint, so every vertex index goes on to the filter.
      if (matcher != null) {
        if (!matcher.match(i)) {
          continue;
        }
      }
      if (evaluateFilter(filterNode, evaluationCtx, i)) {
        SubqueryUtils.addOuterTuple(outSolutionSet,
            outerEvaluationContext, copySolutionPosInfo);
        if (storeVertex) {
          outSolutionSet.addNode(i);
        }
      }
    }
  }

  @Override
  public void consume(PartialSolutions partialSolutions) {
  }

  private boolean neverMatches(NodeMatcher matcher) {
    // Only the always-false matcher counts as never matching; any other matcher is tested vertex
    // by vertex.
    if (matcher instanceof MatcherFactory.AlwaysFalseMatcher) {
      return true;
    }
    return false;
  }

  private boolean evaluateFilter(FilterNode filterNode,
      EvaluationContextOverSolutionBlock evaluationContext,
      int nodeId) {
    // With no filter, every candidate is accepted.
    if (filterNode == null) {
      return true;
    }
    EvaluationContext context = evaluationContext.setNodeId(nodeId);
    return filterNode.matches(context);
  }
}
