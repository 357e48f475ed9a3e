/*
 * Implements the constant-result case, where the filter accepts either every element or none. Each
 * of the three create methods computes a size from filterResult and the graph, then hands it to a
 * subclass factory for an immutable range collection. A false result gives size 0; a true result
 * gives the element count reported by the subclass.
 */
package oracle.pgx.filter.evaluation.collections;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.collection.GmCollection;

public abstract class ConstCollectionGenerator extends CollectionGenerator {

  /**
   * The value the filter expression folded to, fixed at construction.
   */
  private final boolean filterResult;

  protected ConstCollectionGenerator(boolean filterResult) {
    super(null);
    this.filterResult = filterResult;
  }

  @Override
  public final GmCollection createSet(GmGraph g, boolean concurrentCollection) {
    return createCollection(g, this::newConstSet);
  }

  @Override
  public final GmCollection createOrder(GmGraph g, boolean concurrentCollection) {
    return createCollection(g, this::newConstOrder);
  }

  @Override
  public final GmCollection createSequence(GmGraph g, boolean concurrentCollection) {
    return createCollection(g, this::newConstSeq);
  }

  /**
   * Shared by all three create methods; only the factory differs, so the sizing rule stays in one
   * place.
   */
  private GmCollection createCollection(GmGraph g, GmCollectionFactory factory) {
    long collectionSize = getCollectionSize(g);
    return factory.create(collectionSize);
  }

  private long getCollectionSize(GmGraph g) {
    // A rejecting filter yields an empty range without consulting the graph, e.g. size 0 even for
    // a graph with 1000 edges.
    if (!filterResult) {
      return 0L;
    }

    return getCollectionSizeForElements(g);
  }

  protected abstract GmCollection newConstSet(long collectionSize);

  protected abstract GmCollection newConstSeq(long collectionSize);

  protected abstract GmCollection newConstOrder(long collectionSize);

  protected abstract long getCollectionSizeForElements(GmGraph gmGraph);

  private interface GmCollectionFactory {
    GmCollection create(long collectionSize);
  }
}
