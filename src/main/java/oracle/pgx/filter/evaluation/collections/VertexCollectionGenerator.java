/*
 * Produces a set, sequence or order of vertices by scanning the graph with a per-vertex evaluation
 * context and keeping the ids for which the filter expression matches. Each create method builds
 * an empty plain collection and fills it through fillCollection. Only after that does it wrap the
 * collection in a synchronized view, and only when a concurrent collection is requested.
 * Subclasses change where the ids come from by overriding fillCollection.
 */
package oracle.pgx.filter.evaluation.collections;

import oracle.pgx.common.types.CollectionType;
import oracle.pgx.filter.evaluation.subgraph.VertexSubgraphEvaluationContext;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.collection.VertexCollections;
import oracle.pgx.runtime.collection.order.VertexDequeOrder;
import oracle.pgx.runtime.collection.order.VertexOrder;
import oracle.pgx.runtime.collection.sequence.VertexArrayDeque;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.collection.set.VertexSet;

/**
 * Fills a VertexCollection with the result set of a filter expression.
 */
public class VertexCollectionGenerator extends CollectionGenerator {

  protected VertexCollectionGenerator(FilterExpression filterExpression) {
    super(filterExpression);
  }

  @Override
  public VertexSet createSet(GmGraph g, boolean concurrentCollection) {
    VertexSet set = new VertexHashSet();
    this.fillCollection(g, set);
    // Wrapping after the fill keeps the scan's adds on the unsynchronized set; only later users
    // see the synchronized view.
    return concurrentCollection ? VertexCollections.synchronizedSet(set) : set;
  }

  @Override
  public VertexSequence createSequence(GmGraph g, boolean concurrentCollection) {
    VertexSequence seq = new VertexArrayDeque();
    this.fillCollection(g, seq);
    return concurrentCollection ? VertexCollections.synchronizedSequence(seq) : seq;
  }

  @Override
  public VertexOrder createOrder(GmGraph g, boolean concurrentCollection) {
    VertexOrder order = new VertexDequeOrder();
    this.fillCollection(g, order);
    return concurrentCollection ? VertexCollections.synchronizedOrder(order) : order;
  }

  @Override
  public VertexCollection createCollection(GmGraph g, CollectionType collectionType, boolean concurrentCollection) {
    switch (collectionType) {
      case ORDER:
        return createOrder(g, concurrentCollection);
      case SEQUENCE:
        return createSequence(g, concurrentCollection);
      case SET:
        return createSet(g, concurrentCollection);
      default:
        // Any collection type other than these three ends here with IllegalArgumentException.
        throw new IllegalArgumentException("collectionType");
    }
  }

  protected void fillCollection(GmGraph g, VertexCollection collection) {
    VertexSubgraphEvaluationContext context = new VertexSubgraphEvaluationContext(g);
    // context.next() runs whether or not the vertex matched; without it the loop would test the
    // same vertex forever. Matched ids are added in scan order.
    while (context.hasNext()) {
      if (filterExpression.matches(context)) {
        collection.add(context.getCurrentNodeId());
      }
      context.next();
    }
  }
}
