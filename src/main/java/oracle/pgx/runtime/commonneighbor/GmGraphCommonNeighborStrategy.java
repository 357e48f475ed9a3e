/*
 * Builds common-neighbor search for a GmGraph: one SegmentIndexStore serves as the shared global
 * context, and each local context is an IndexedCommonNeighborIterator that reads that store.
 */
package oracle.pgx.runtime.commonneighbor;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;

/**
 * Calculates common neighbors for a given {@link GmGraph} using an index.
 */
public class GmGraphCommonNeighborStrategy implements CommonNeighborStrategy {

  final GmGraph graph;

  public GmGraphCommonNeighborStrategy(GmGraph graph) {
    this.graph = graph;
  }

  @Override
  public GlobalCommonNeighborContext prepareCommonNeighborIterationGlobal() {
    return new SegmentIndexStore(graph, 1 << 16, 1 << 10);
  }

  @Override
  public LocalCommonNeighborContext prepareCommonNeighborIterationLocal(CommonNeighborContext ctx,
      GlobalCommonNeighborContext globalContext, RuntimeConfig runtimeConfig) {
    // The cast requires globalContext to be the store built above; any other type throws
    // ClassCastException.
    return new IndexedCommonNeighborIterator(graph, (SegmentIndexStore) globalContext, ctx, runtimeConfig);
  }

}
