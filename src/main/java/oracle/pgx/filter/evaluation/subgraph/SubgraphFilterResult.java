/*
 * Holds the outcome of a subgraph filter: which vertices and which edge slots are kept, plus how
 * many edges were kept.
 */
package oracle.pgx.filter.evaluation.subgraph;

import oracle.pgx.runtime.util.bitset.IntBitSet;
import oracle.pgx.runtime.util.bitset.LongBitSet;

public class SubgraphFilterResult implements AutoCloseable {
  private final IntBitSet keepVertex;
  private final LongBitSet keepEdge;
  /**
   * Count of kept edges, as tallied by the filter that built the result.
   */
  private final long nodeIdxCount;

  public SubgraphFilterResult(IntBitSet keepVertex, LongBitSet keepEdge, long nodeIdxCount) {
    this.keepVertex = keepVertex;
    this.keepEdge = keepEdge;
    this.nodeIdxCount = nodeIdxCount;
  }

  public long getNodeIdxSize() {
    return nodeIdxCount;
  }

  public IntBitSet getKeepVertex() {
    return keepVertex;
  }

  public LongBitSet getKeepEdge() {
    return keepEdge;
  }

  @Override
  public void close() {
    keepEdge.close();
  }
}
