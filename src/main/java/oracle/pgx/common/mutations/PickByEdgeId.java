package oracle.pgx.common.mutations;

/**
 * Of multiple edges, keeps the one with the smallest or largest edge id.
 */
public class PickByEdgeId extends EdgeStrategy {

  /**
   * MIN keeps the edge with the smallest id, MAX the one with the largest.
   */
  private final PickingStrategyFunction pickingStrategyFunction;

  public PickByEdgeId(PickingStrategyFunction pickingStrategyFunction, boolean noSelfEdges, boolean keepEdgeKeys) {
    super(StrategyType.PICK_BY_EDGE_ID, true, noSelfEdges, keepEdgeKeys);
    this.pickingStrategyFunction = pickingStrategyFunction;
  }

  public PickingStrategyFunction getPickingStrategyFunction() {
    return pickingStrategyFunction;
  }
}
