/*
 * Supplies the range 0..numNodes-1 of graph g as immutable range collections instead of scanning
 * vertices.
 */
package oracle.pgx.filter.evaluation.collections;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.collection.order.VertexOrder;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.collection.set.VertexSet;

/**
 * Fills a VertexCollection with all elements from 0 to g.numNodes() - 1
 */
public final class VertexConstCollectionGenerator extends ConstCollectionGenerator {

  VertexConstCollectionGenerator(boolean filterResult) {
    super(filterResult);
  }

  @Override
  protected long getCollectionSizeForElements(GmGraph g) {
    return g.numNodes();
  }

  @Override
  protected VertexSet newConstSet(long n) {
    // Math.toIntExact throws ArithmeticException when n exceeds the int range; for a graph with 4
    // nodes this yields the set {0, 1, 2, 3}.
    return new ImmutableGmNRangeSet(Math.toIntExact(n));
  }

  @Override
  protected VertexSequence newConstSeq(long n) {
    return new ImmutableGmNRangeSeq(Math.toIntExact(n));
  }

  @Override
  protected VertexOrder newConstOrder(long n) {
    return new ImmutableGmNRangeOrder(Math.toIntExact(n));
  }
}
