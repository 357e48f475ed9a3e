/*
 * Runs an iterative depth-first traversal from one root and calls pre-visit, post-visit and
 * edge-filter hooks that subclasses override. The constructor builds a traversal context and a
 * stack as a pair, homogeneous or heterogeneous to match the graph, and hands the context to the
 * stack. The context holds visited marks, parent records and table lookups; the stack holds each
 * open vertex with a cursor over its edges. Call prepare before each doDfs, because it resets the
 * stack, the stop flag and the context's structures. doDfs then either exits the top vertex,
 * descends into an accepted unvisited neighbour, or moves the edge cursor on, until the stack
 * empties or stopTraversal is called.
 */
package oracle.pgx.runtime.bfs;

import java.util.Collections;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.bfs.impl.HeterogeneousDfsStack;
import oracle.pgx.runtime.bfs.impl.HeterogeneousTraversalContext;
import oracle.pgx.runtime.bfs.impl.HomogeneousDfsStack;
import oracle.pgx.runtime.bfs.impl.HomogeneousTraversalContext;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public abstract class Dfs implements MemoryResource {

  /**
   * Table index of the root, not the table object; prepare sets it by translating through
   * traversalContext.getVertexTableIndex.
   */
  private int rootTable;
  private int root;
  /**
   * Checked before the root is entered and before every loop step, so a hook that calls
   * stopTraversal ends the run once it returns; prepare clears it again.
   */
  private boolean stopTraversal;

  /**
   * Protected so UndirectedDfs can assign its own stack, which its context overrides read back
   * through this field.
   */
  protected DfsStack dfsStack;
  protected TraversalContext traversalContext;

  /**
   * hasPreVisit and hasPostVisit play no part here; useReverseEdge true maps to INCOMING, false to
   * OUTGOING.
   */
  @Deprecated
  public Dfs(GmGraph graph, boolean hasPreVisit, boolean hasPostVisit, boolean useReverseEdge,
      DataStructureFactory dataStructureFactory, RuntimeConfig config) {
    this(graph, useReverseEdge ? Direction.INCOMING : Direction.OUTGOING, dataStructureFactory, config);
  }

  @Deprecated
  public Dfs(GmGraph graph, boolean useReverseEdge, DataStructureFactory dataStructureFactory, RuntimeConfig config) {
    this(graph, useReverseEdge ? Direction.INCOMING : Direction.OUTGOING, dataStructureFactory, config);
  }

  /**
   * Delegates with saveParentVertex and saveParentEdge both false, so the context is not asked to
   * keep parent records.
   */
  @Deprecated
  public Dfs(GmGraph graph, Direction edgeDirection, DataStructureFactory dataStructureFactory, RuntimeConfig config) {
    this(graph, edgeDirection, dataStructureFactory, config, false, false);
  }

  public Dfs(GmGraph graph, Direction edgeDirection, DataStructureFactory dataStructureFactory, RuntimeConfig config,
      boolean saveParentVertex, boolean saveParentEdge) {
    // Wraps the plain graph with empty property lists and null tables so the same traversal code
    // serves both graph kinds.
    this(new GmGraphWithProperties(graph, Collections.emptyList(),
        Collections.emptyList(), null, null), edgeDirection, dataStructureFactory, config, saveParentVertex, saveParentEdge);
  }

  public Dfs(GmGraphWithProperties graph, Direction edgeDirection, DataStructureFactory dataStructureFactory,
      RuntimeConfig config, boolean saveParentVertex, boolean saveParentEdge) {
    if (graph.isHeterogeneous()) {
      // Both objects get config.getDfsThresholdLarge(); the three false flags after saveParentEdge
      // switch off visited-level saving, down-edge saving and parallel mode, in the context
      // constructor's parameter order.
      traversalContext = new HeterogeneousTraversalContext(graph, edgeDirection, saveParentVertex, saveParentEdge, false, false, false, config.getDfsThresholdLarge(), dataStructureFactory);
      dfsStack = new HeterogeneousDfsStack((HeterogeneousTraversalContext) traversalContext, config.getDfsThresholdLarge(), dataStructureFactory);
    } else {
      traversalContext = new HomogeneousTraversalContext(graph, edgeDirection, saveParentVertex, saveParentEdge, false, false, false, config.getDfsThresholdLarge(), dataStructureFactory);
      dfsStack = new HomogeneousDfsStack((HomogeneousTraversalContext) traversalContext, config.getDfsThresholdLarge(), dataStructureFactory);
    }
  }

  /**
   * Leaves dfsStack and traversalContext null; a subclass using it, as UndirectedDfs does, must
   * assign both before prepare.
   */
  Dfs() {
  }

  /**
   * Defaults do nothing, and the deprecated checkNavigator accepts every edge.
   */
  @Deprecated
  protected void visitPre(int vertex) throws InterruptedException {
  }

  @Deprecated
  protected void visitPost(int vertex) throws InterruptedException {
  }

  @Deprecated
  protected boolean checkNavigator(int vertex, long edge) throws InterruptedException {
    return true;
  }

  /**
   * The table-aware hooks forward to the int-only ones, so a subclass overriding only the old form
   * is still called; overriding the new form bypasses the old.
   */
  protected void visitPre(GmVertexTableWithProperties table, int vertex) throws InterruptedException {
    visitPre(vertex);
  }

  protected void visitPost(GmVertexTableWithProperties table, int vertex) throws InterruptedException {
    visitPost(vertex);
  }

  /**
   * doDfs calls this only for a neighbour not yet visited; returning false skips that edge and
   * moves the cursor on without visiting the neighbour.
   */
  protected boolean checkNavigator(GmVertexTableWithProperties vertexTable, int vertex, GmEdgeTableWithProperties edgeTable, long edge) throws InterruptedException {
    return checkNavigator(vertex, edge);
  }

  @Deprecated
  public void prepare(int root) {
    prepare(traversalContext.getMainVertexTable(), root);
  }

  /**
   * Must run before every doDfs, including when one object is reused for several roots.
   */
  public void prepare(GmVertexTableWithProperties rootTable, int root) {
    this.rootTable = traversalContext.getVertexTableIndex(rootTable);
    this.root = root;
    dfsStack.prepare();
    stopTraversal = false;
    // Clears visited marks and parent records left by an earlier run, so previously reached
    // vertices can be entered again.
    traversalContext.clearStructures();
  }

  public final void doDfs() throws InterruptedException {
    if (!stopTraversal) {
      enterVertex(rootTable, root);
    }
    // A current vertex of -1 means the stack is empty, which ends the traversal.
    while (!stopTraversal && dfsStack.getCurrentVertex() != -1) {
      if (!dfsStack.hasEdgesLeft()) {
        // All edges of the top vertex are used up, so it gets its post-visit and is popped; the
        // next step resumes at the parent's edge cursor.
        exitVertex(dfsStack.getCurrentVertexTable(), dfsStack.getCurrentVertex());
      } else {
        int edgeTable = dfsStack.getCurrentEdgeTable();
        long edge = dfsStack.getCurrentEdge();
        int nextVertexTable = traversalContext.getDestinationTable(edgeTable);
        int nextVertex = traversalContext.getDestinationVertex(edgeTable, edge);
        // The visited test comes first, so the navigator hook never sees an already visited
        // neighbour.
        if (!traversalContext.hasVisited(nextVertexTable, nextVertex) && checkNavigator(traversalContext.getVertexTable(nextVertexTable), nextVertex, traversalContext.getEdgeTable(edgeTable), edge)) {
          int currentVertexTable = dfsStack.getCurrentVertexTable();
          int currentVertex = dfsStack.getCurrentVertex();
          // The parent is recorded before the child is pushed, while the stack top is still the
          // parent.
          traversalContext.setParent(nextVertexTable, nextVertex, currentVertexTable, currentVertex, edgeTable, edge);
          // The parent's edge cursor is not advanced here; after the child is popped the same edge
          // is read again, its target is now visited, and the else branch advances it.
          enterVertex(nextVertexTable, nextVertex);
        } else {
          dfsStack.goToNextEdge();
        }
      }
    }
  }

  /**
   * The push comes first so getCurrentLevel counts the new vertex, and the mark comes before
   * visitPre so the hook sees the vertex as visited.
   */
  private void enterVertex(int table, int vertex) throws InterruptedException {
    dfsStack.enterVertex(table, vertex);
    traversalContext.markAsVisited(table, vertex, getCurrentLevel());
    visitPre(traversalContext.getVertexTable(table), vertex);
  }

  /**
   * The hook runs before the pop, so getCurrentLevel inside visitPost still counts this vertex.
   */
  private void exitVertex(int table, int vertex) throws InterruptedException {
    visitPost(traversalContext.getVertexTable(table), vertex);
    dfsStack.exitVertex();
  }

  /**
   * Turns the table object into an index, asks the context for the parent's table index, and turns
   * that back into a table object.
   */
  protected final GmVertexTableWithProperties getParentVertexTable(GmVertexTableWithProperties table, int vertex) {
    int vertexTableIndex = traversalContext.getVertexTableIndex(table);
    int parentTableIndex = traversalContext.getParentVertexTable(vertexTableIndex, vertex);
    return traversalContext.getVertexTable(parentTableIndex);
  }

  @Deprecated
  protected final int getParentVertex(int vertex) {
    return getParentVertex(traversalContext.getMainVertexTable(), vertex);
  }

  protected final int getParentVertex(GmVertexTableWithProperties table, int vertex) {
    int vertexTableIndex = traversalContext.getVertexTableIndex(table);
    return traversalContext.getParentVertex(vertexTableIndex, vertex);
  }

  protected final GmEdgeTableWithProperties getParentEdgeTable(GmVertexTableWithProperties table, int vertex) {
    int vertexTableIndex = traversalContext.getVertexTableIndex(table);
    int parentTableIndex = traversalContext.getParentEdgeTable(vertexTableIndex, vertex);
    return traversalContext.getEdgeTable(parentTableIndex);
  }

  @Deprecated
  protected final long getParentEdge(int vertex) {
    return getParentEdge(traversalContext.getMainVertexTable(), vertex);
  }

  protected final long getParentEdge(GmVertexTableWithProperties table, int vertex) {
    int vertexTableIndex = traversalContext.getVertexTableIndex(table);
    return traversalContext.getParentEdge(vertexTableIndex, vertex);
  }

  /**
   * Depth is the number of entries on the stack, which is also the level stored when a vertex is
   * marked visited.
   */
  protected final int getCurrentLevel() {
    return dfsStack.size();
  }

  /**
   * After the loop stops, vertices still on the stack get no visitPost call.
   */
  protected final void stopTraversal() {
    stopTraversal = true;
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(dfsStack, traversalContext);
  }
}
