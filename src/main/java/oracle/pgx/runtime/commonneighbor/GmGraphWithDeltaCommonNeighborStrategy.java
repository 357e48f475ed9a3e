/*
 * Sets up common-neighbor search on a graph with deltas. The global step returns null, and each
 * local context is a DeltaCommonNeighborIterator that maps found ids through the graph's mapper.
 */
package oracle.pgx.runtime.commonneighbor;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.gmgraphwithdelta.GmGraphWithDelta;

public class GmGraphWithDeltaCommonNeighborStrategy implements CommonNeighborStrategy {

  private final GmGraphWithDelta graph;

  public GmGraphWithDeltaCommonNeighborStrategy(GmGraphWithDelta graph) {
    this.graph = graph;
  }

  @Override
  public GlobalCommonNeighborContext prepareCommonNeighborIterationGlobal() {
    return null;
  }

  @Override
  public LocalCommonNeighborContext prepareCommonNeighborIterationLocal(CommonNeighborContext ctx,
      GlobalCommonNeighborContext globalContext, RuntimeConfig runtimeConfig) {
    // A monotonic increasing mapper lets the iterator enforce the minimum by trimming ranges
    // instead of filtering each mapped id.
    return new DeltaCommonNeighborIterator(graph.denseToSparseMapper, graph.denseToSparseMapper.isMonotonicIncreasing(), ctx, runtimeConfig);
  }

}
