/*
 * Abstract storage for the depth-first stack: each entry pairs a vertex and its table with a
 * cursor over its edges, and subclasses choose the layout. It also counts visited vertices, and
 * once more than thresholdLarge have been counted it calls ensureFullSize on every further
 * increment.
 */
package oracle.pgx.runtime.bfs;

import oracle.pgx.common.util.MemoryResource;

public abstract class DfsStack implements MemoryResource {

  private int visitedCount;
  private final int thresholdLarge;

  protected DfsStack(int thresholdLarge) {
    this.thresholdLarge = thresholdLarge;
  }

  protected abstract void prepare();

  protected abstract void ensureFullSize();

  protected abstract void enterVertex(int table, int vertex);

  protected abstract void exitVertex();

  protected abstract int size();

  protected abstract void goToNextEdge();

  protected abstract boolean hasEdgesLeft();

  protected abstract int getCurrentVertexTable();

  protected abstract int getCurrentVertex();

  protected abstract int getCurrentEdgeTable();

  protected abstract long getCurrentEdge();

  /**
   * Resets the counter that decides when ensureFullSize starts being called.
   */
  protected void initializeVisited() {
    visitedCount = 0;
  }

  protected void incrementVisited() {
    ++visitedCount;
    // With thresholdLarge 1000, the 1001st call and every later call invoke ensureFullSize, so
    // implementations must tolerate repeated calls.
    if (visitedCount > thresholdLarge) {
      ensureFullSize();
    }
  }

}
