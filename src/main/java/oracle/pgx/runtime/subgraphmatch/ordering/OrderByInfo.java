/*
 * Pairs an expression to evaluate, handed to ExpEvalInfo, with the Order direction for sorting by
 * it.
 */
package oracle.pgx.runtime.subgraphmatch.ordering;

import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.subgraphmatch.ExpEvalInfo;

public class OrderByInfo extends ExpEvalInfo {
  private final Order order;

  public OrderByInfo(FilterNode filterNode, Order order) {
    super(filterNode);
    this.order = order;
  }

  public Order getOrder() {
    return order;
  }
}
