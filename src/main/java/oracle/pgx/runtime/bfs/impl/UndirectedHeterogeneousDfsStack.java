/*
 * Adds undirected traversal to the heterogeneous DFS stack: once a vertex's forward edge tables
 * are used up, hasEdgesLeft switches it once to its reverse edge tables. Reverse positions are
 * stored as -(position + 1), so a negative currentIdx marks a reverse edge, and goToNextEdge steps
 * downward through these values. getCurrentEdge turns them back into plain positions.
 */
package oracle.pgx.runtime.bfs.impl;

import oracle.pgx.runtime.bfs.UndirectedDfsStack;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class UndirectedHeterogeneousDfsStack extends HeterogeneousDfsStack implements UndirectedDfsStack {

  public UndirectedHeterogeneousDfsStack(HeterogeneousTraversalContext traversalContext, int thresholdLarge,
                                         DataStructureFactory dataStructureFactory) {
    super(traversalContext, thresholdLarge, dataStructureFactory);
  }

  @Override
  protected void exitVertex() {
    super.exitVertex();
    // When the edge being resumed is a reverse one, the table list is set back to the vertex's
    // reverse tables so that later table changes walk the reverse lists.
    if (isCurrentEdgeReverse()) {
      currentForwardEdgeTables = traversalContext.getReverseEdgeTables(currentVertexTable);
    }
  }

  @Override
  protected void goToNextEdge() {
    // Reverse positions are negated, so stepping forward means decrementing; for example,
    // positions 5 to 8 become currentIdx -6 and currentEnd -9, and the steps visit -6, -7 and -8.
    if (isReverseEdge(currentIdx)) {
      --currentIdx;
    } else {
      ++currentIdx;
    }
    // Skips tables in which the vertex has no edges, entering the next one in the same direction
    // as the current edge.
    while (currentIdx == currentEnd && currentIdxTable != currentEndTable) {
      if (isReverseEdge(currentIdx)) {
        enterTableReverse(currentForwardEdgeTables.getInt(++currentIdxTable));
      } else {
        enterTable(currentForwardEdgeTables.getInt(++currentIdxTable));
      }
    }
  }

  private void enterTableReverse(int edgeTable) {
    currentIdx = encodeEdge(traversalContext.getReverseBegin(edgeTable, currentVertex));
    currentEnd = encodeEdge(traversalContext.getReverseBegin(edgeTable, currentVertex + 1));
  }

  @Override
  protected boolean hasEdgesLeft() {
    if (super.hasEdgesLeft()) {
      return true;
    } else if (isReverseEdge(currentEnd)) {
      return false;
    } else {
      switchToReverseEdges();
      return super.hasEdgesLeft();
    }
  }

  private void switchToReverseEdges() {
    currentForwardEdgeTables = traversalContext.getReverseEdgeTables(currentVertexTable);
    // With currentIdxTable at -1 and currentIdx equal to currentEnd, the loop enters the first
    // reverse table and keeps going while tables are empty; with no reverse tables it does not
    // run.
    currentIdxTable = -1;
    currentEndTable = currentForwardEdgeTables.size() - 1;
    currentIdx = 0;
    currentEnd = 0;
    while (currentIdx == currentEnd && currentIdxTable != currentEndTable) {
      enterTableReverse(currentForwardEdgeTables.getInt(++currentIdxTable));
    }
  }

  @Override
  protected long getCurrentEdge() {
    if (isReverseEdge(currentIdx)) {
      return decodeEdge(currentIdx);
    } else {
      return currentIdx;
    }
  }

  @Override
  public boolean isCurrentEdgeReverse() {
    return isReverseEdge(currentIdx);
  }

  private static boolean isReverseEdge(long edge) {
    return edge < 0;
  }

  /**
   * Encoding maps 0 to -1 and 5 to -6, so every reverse position is negative, even position 0.
   */
  private static long encodeEdge(long edge) {
    // use "- edge - 1" instead of "- edge" so that the edge with id "0" or "-0"
    // does not cause problems
    return -1L * (edge + 1);
  }

  /**
   * The mapping is its own inverse: -(-6 + 1) gives 5 back.
   */
  private static long decodeEdge(long encodedEdge) {
    return encodeEdge(encodedEdge);
  }
}
