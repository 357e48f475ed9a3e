package oracle.pgx.filter.evaluation;

import oracle.pgx.common.util.SafeThreadLocal;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.GmGraph;

/**
 * Thread local evaluation context for filters on edges.
 */
final class ThreadLocalEdgeFilterEvaluationContext extends ThreadLocalEvaluationContext {
  /**
   * Data structure used to keep track of the current edge during the filter evaluation. It is kept
   * thread local so that each thread evaluating the filter has its own copy.
   */
  private static class Context {
    public int sourceId;
    public int destinationId;
    public long edgeIdx;
  }

  /**
   * Each thread lazily gets its own mutable Context, so concurrent evaluations do not overwrite
   * each other's current edge.
   */
  private final SafeThreadLocal<Context> contextThreadLocal = new SafeThreadLocal<Context>() {

    @Override
    protected Context initialValue() {
      return new Context();
    }

  };

  /**
   * Ids here are table-local single-table ids, so multi-table graphs are rejected.
   */
  public ThreadLocalEdgeFilterEvaluationContext(GmGraph g) {
    super(g);
    g.throwIfMultiTable();
  }

  @Override
  public void setContext(int sourceNodeId, int destinationNodeId, long edgeId) {
    Context context = contextThreadLocal.get();
    context.sourceId = sourceNodeId;
    context.destinationId = destinationNodeId;
    context.edgeIdx = edgeId;
  }

  /**
   * With a single table every supported reference resolves to table 0.
   */
  @Override
  public int getTableIdByRefType(RefType refType, int index) {
    switch (refType) {
      case NODE:
      case DST:
      case SRC:
      case EDGE:
        return 0;
      default:
        throw new UnsupportedOperationException(refType + " not supported.");
    }
  }

  /**
   * The index argument is ignored; results reflect the last setContext call on the current thread.
   */
  @Override
  public long getIdByRefType(RefType refType, int index) {
    Context context = contextThreadLocal.get();

    switch (refType) {
      case DST:
        return context.destinationId;
      case SRC:
        return context.sourceId;
      // The context stores an edge index, which is converted to an edge id on each access.
      case EDGE:
        // TODO:
        // substitute edge idx by edge ids directly
        return edgeIdGetter.getEdgeId(context.edgeIdx);
      default:
        throw new UnsupportedOperationException(refType + " not supported.");
    }
  }

}
