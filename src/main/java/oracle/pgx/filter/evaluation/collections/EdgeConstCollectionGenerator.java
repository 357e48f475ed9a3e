/*
 * Supplies edge-specific pieces to the constant generator: the graph's edge count and the
 * immutable edge range types used for set, sequence and order results.
 */
package oracle.pgx.filter.evaluation.collections;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.collection.GmCollection;

public final class EdgeConstCollectionGenerator extends ConstCollectionGenerator {

  EdgeConstCollectionGenerator(boolean filterResult) {
    super(filterResult);
  }

  @Override
  protected long getCollectionSizeForElements(GmGraph gmGraph) {
    // With a true result, a graph with 5 edges gives a range of ids 0 to 4.
    return gmGraph.numEdges();
  }

  @Override
  protected GmCollection newConstSet(long collectionSize) {
    return new ImmutableGmERangeSet(collectionSize);
  }

  @Override
  protected GmCollection newConstSeq(long collectionSize) {
    return new ImmutableGmERangeSeq(collectionSize);
  }

  @Override
  protected GmCollection newConstOrder(long collectionSize) {
    return new ImmutableGmERangeOrder(collectionSize);
  }
}
