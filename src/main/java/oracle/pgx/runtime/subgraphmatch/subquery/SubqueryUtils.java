/*
 * Helpers that copy an outer query tuple into a subquery's solution sets. getOuterTupleInBlock
 * resolves the table of every vertex and edge position the tuple exposes, then finds or creates
 * the matching block. It appends the tuple there through addOuterTuple, which the root node
 * operator also calls directly to replicate the tuple once per match. The two initialize methods
 * size a PartialSolutions' input or output set before use.
 */
package oracle.pgx.runtime.subgraphmatch.subquery;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.CopySolutionPosInfo;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;

class SubqueryUtils {

  /**
   * Adds the outer tuple read from outerQueryEvaluationContext to the block of the output solution set
   * whose signature matches the tables of the tuple, and returns that block.
   */
  static SolutionBlock getOuterTupleInBlock(SubgraphMatchContext ctx,
      SolutionSet outSolutionSet,
      EvaluationContext outerQueryEvaluationContext,
      CopySolutionPosInfo copySolutionPosInfo) {
    int[] vertexReadPositions = copySolutionPosInfo.getVertexPositions();
    int[] edgeReadPositions = copySolutionPosInfo.getEdgePositions();


    // The signature lists tables in the same order as the read positions, so it lines up with the
    // ids that addOuterTuple writes.
    List<GmVertexTable> vertexTables = new ArrayList<>(vertexReadPositions.length);
    for (int i = 0; i < vertexReadPositions.length; ++i) {
      int tableId = outerQueryEvaluationContext.getTableIdByRefType(RefType.NODE, vertexReadPositions[i]);
      vertexTables.add(ctx.getVertexTableFromIndex(tableId));
    }

    List<GmEdgeTable> edgeTables = new ArrayList<>(edgeReadPositions.length);
    for (int i = 0; i < edgeReadPositions.length; ++i) {
      int tableId = outerQueryEvaluationContext.getTableIdByRefType(RefType.EDGE, edgeReadPositions[i]);
      edgeTables.add(ctx.getEdgeTableFromIndex(tableId));
    }

    SolutionBlockSignature signature = new SolutionBlockSignature(vertexTables, edgeTables);
    // A block with the same signature already in the set is reused rather than created again.
    SolutionBlock outSolutionBlock = outSolutionSet.getOrCreateSolutionBlock(signature);
    addOuterTuple(outSolutionBlock, outerQueryEvaluationContext, copySolutionPosInfo);
    return outSolutionBlock;
  }

  static void addOuterTuple(SolutionBlock outSolutionSet,
      EvaluationContext outerQueryEvaluationContext,
      CopySolutionPosInfo copySolutionPosInfo) {
    //Fill in the output with the values read from the outer tuple
    outSolutionSet.increaseSolutionCount();

    // The row count is raised before any id is added, and ids then follow position order. With
    // vertex positions {0, 2} and edge position {1}, it writes the outer node at 0, then the node
    // at 2, then the edge at 1.
    int[] vertexReadPositions = copySolutionPosInfo.getVertexPositions();
    for (int i = 0; i < vertexReadPositions.length; ++i) {
      // Vertex ids are narrowed to int for the node slots, while edge ids stay long.
      int nodeId = (int) outerQueryEvaluationContext.getIdByRefType(RefType.NODE,
          vertexReadPositions[i]);
      outSolutionSet.addNode(nodeId);
    }

    int[] edgeReadPositions = copySolutionPosInfo.getEdgePositions();
    for (int i = 0; i < edgeReadPositions.length; ++i) {
      long edgeId = outerQueryEvaluationContext.getIdByRefType(RefType.EDGE, edgeReadPositions[i]);
      outSolutionSet.addEdge(edgeId);
    }
  }

  static SolutionSet initializeOutSolutionSet(PartialSolutions partialSolutions,
      int nodeSolutionSize, int edgeSolutionSize) {
    // Output sets are freshly allocated from the PartialSolutions, whereas the input set below is
    // the one it already holds, reinitialized to the given widths.
    SolutionSet outSolutionSet = partialSolutions.allocateOutSolutionsSet();
    outSolutionSet.initialize(nodeSolutionSize, edgeSolutionSize);
    return outSolutionSet;
  }

  static SolutionSet initializeInSolutionSet(PartialSolutions partialSolutions,
      int nodeSolutionSize, int edgeSolutionSize) {
    SolutionSet inSolutionSet = partialSolutions.getInSolutionSet();
    inSolutionSet.initialize(nodeSolutionSize, edgeSolutionSize);
    return inSolutionSet;
  }

}
