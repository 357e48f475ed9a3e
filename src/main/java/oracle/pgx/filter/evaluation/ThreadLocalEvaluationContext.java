package oracle.pgx.filter.evaluation;

import oracle.pgx.runtime.GmGraph;

/**
 * This is a thread safe evaluation context. The implementation is based on a
 * {@link oracle.pgx.common.util.SafeThreadLocal thread local} store.
 * 
 * The data of the current evaluation is kept separately in each thread, which makes the filters
 * usable in multithreaded environments.
 */
public abstract class ThreadLocalEvaluationContext extends GraphEvaluationContext {

  /**
   * Subclasses override the setContext overload that matches their filter kind; the other overload
   * keeps throwing.
   */
  public ThreadLocalEvaluationContext(GmGraph g) {
    super(g);
  }

  /**
   * Vertex and edge contexts accept only single-table graphs and throw otherwise at construction.
   */
  public static ThreadLocalEvaluationContext forVertexFilter(GmGraph g) {
    return new ThreadLocalVertexFilterEvaluationContext(g);
  }

  public static ThreadLocalEvaluationContext forEdgeFilter(GmGraph g) {
    return new ThreadLocalEdgeFilterEvaluationContext(g);
  }

  /**
   * Used by vertex filters only.
   */
  public void setContext(int nodeId) {
    throw new UnsupportedOperationException();
  }

  /**
   * Used by edge filters only.
   */
  public void setContext(int sourceId, int destId, long edgeId) {
    throw new UnsupportedOperationException();
  }

}
