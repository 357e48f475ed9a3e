package oracle.pgx.filter.evaluation;

import oracle.pgx.common.util.SafeThreadLocal;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.GmGraph;

/**
 * Thread local evaluation context for filters on vertices.
 */
final class ThreadLocalVertexFilterEvaluationContext extends ThreadLocalEvaluationContext {

  /**
   * Data structure used to keep track of the current node during the filter evaluation. It is kept
   * thread local so that each thread evaluating the filter has its own copy.
   */
  private static class Context {
    public int nodeId;
  }

  /**
   * The current node is stored per thread, so each evaluating thread has to call setContext before
   * reading ids.
   */
  private final SafeThreadLocal<Context> contextThreadLocal = new SafeThreadLocal<Context>() {

    @Override
    protected Context initialValue() {
      return new Context();
    }

  };

  /**
   * Node ids are table-local single-table ids, so multi-table graphs are rejected.
   */
  public ThreadLocalVertexFilterEvaluationContext(GmGraph g) {
    super(g);
    g.throwIfMultiTable();
  }

  @Override
  public void setContext(int nodeId) {
    Context context = contextThreadLocal.get();
    context.nodeId = nodeId;
  }

  /**
   * Only NODE is resolved and the index argument is ignored; an edge reference such as SRC throws.
   */
  @Override
  public long getIdByRefType(RefType refType, int index) {
    Context context = contextThreadLocal.get();

    switch (refType) {
      case NODE:
        return context.nodeId;
      default:
        throw new UnsupportedOperationException(refType + " not supported.");
    }
  }
}
