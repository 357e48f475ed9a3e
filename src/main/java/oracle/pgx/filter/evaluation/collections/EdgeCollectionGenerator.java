/*
 * Evaluates the filter expression against each edge of a graph and collects the accepted edge ids.
 * Each create method builds an empty mutable set, sequence or order and fills it by walking an
 * EdgeSubgraphEvaluationContext. It wraps the result in a synchronized view when
 * concurrentCollection is true. The overridden createCollection narrows the return type to
 * EdgeCollection but dispatches the same way as the base class.
 */
package oracle.pgx.filter.evaluation.collections;

import oracle.pgx.common.types.CollectionType;
import oracle.pgx.filter.evaluation.subgraph.EdgeSubgraphEvaluationContext;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.collection.EdgeCollections;
import oracle.pgx.runtime.collection.order.EdgeDequeOrder;
import oracle.pgx.runtime.collection.order.EdgeOrder;
import oracle.pgx.runtime.collection.sequence.EdgeArrayDeque;
import oracle.pgx.runtime.collection.sequence.EdgeSequence;
import oracle.pgx.runtime.collection.set.EdgeHashSet;
import oracle.pgx.runtime.collection.set.EdgeSet;

public class EdgeCollectionGenerator extends CollectionGenerator {

  protected EdgeCollectionGenerator(FilterExpression filterExpression) {
    super(filterExpression);
  }

  @Override
  public EdgeSet createSet(GmGraph g, boolean concurrentCollection) {
    // Filling happens on the plain collection; the synchronized wrapper is applied only
    // afterwards, when the caller asked for concurrent access.
    EdgeSet set = new EdgeHashSet();
    fillCollection(g, set);
    return concurrentCollection ? EdgeCollections.synchronizedSet(set) : set;
  }

  @Override
  public EdgeSequence createSequence(GmGraph g, boolean concurrentCollection) {
    EdgeSequence seq = new EdgeArrayDeque();
    fillCollection(g, seq);
    return concurrentCollection ? EdgeCollections.synchronizedSequence(seq) : seq;
  }

  @Override
  public EdgeOrder createOrder(GmGraph g, boolean concurrentCollection) {
    EdgeOrder order = new EdgeDequeOrder();
    fillCollection(g, order);
    return concurrentCollection ? EdgeCollections.synchronizedOrder(order) : order;
  }

  /**
   * Overridden so callers holding this type get an EdgeCollection without a cast; the default case
   * throws with a fixed message instead of the type name.
   */
  @Override
  public EdgeCollection createCollection(
      GmGraph g, CollectionType collectionType, boolean concurrentCollection) {
    switch (collectionType) {
      case ORDER:
        return createOrder(g, concurrentCollection);
      case SEQUENCE:
        return createSequence(g, concurrentCollection);
      case SET:
        return createSet(g, concurrentCollection);
      default:
        throw new IllegalArgumentException("collectionType");
    }
  }

  /**
   * Walks every edge once through the context, in the order the context visits them, adding each
   * edge the expression matches; the collection type decides whether that order is kept.
   */
  protected void fillCollection(GmGraph g, EdgeCollection collection) {
    final EdgeSubgraphEvaluationContext context = new EdgeSubgraphEvaluationContext(g);
    // set edge context to the first edge, skipping vertices without outgoing edges
    if (context.containsEdge()) {
      context.findFirstNode();
    }
    while (context.hasNext()) {
      // The expression reads the current edge through the context, so the match test must happen
      // before next() moves it.
      if (filterExpression.matches(context)) {
        collection.add(context.getCurrentEdge());
      }
      context.next();
    }
  }
}
