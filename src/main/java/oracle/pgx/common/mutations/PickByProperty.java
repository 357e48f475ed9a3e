package oracle.pgx.common.mutations;

/**
 * Of multiple edges, keeps the one with the smallest or largest value of an edge property.
 */
public class PickByProperty extends EdgeStrategy {

  /**
   * This is a position among the edge properties, or -1 to compare the edges by their label
   * instead.
   */
  private final int edgePropertyIndex;
  private final PickingStrategyFunction pickingStrategyFunction;

  public PickByProperty(int edgePropertyIndex, PickingStrategyFunction pickingStrategyFunction, boolean noSelfEdges,
      boolean keepEdgeKeys) {
    super(StrategyType.PICK_BY_PROPERTY, true, noSelfEdges, keepEdgeKeys);
    this.edgePropertyIndex = edgePropertyIndex;
    this.pickingStrategyFunction = pickingStrategyFunction;
  }

  /**
   * @return the position of the property among the edge properties, or -1 for the edge label
   */
  public int getEdgePropertyIndex() {
    return edgePropertyIndex;
  }

  public PickingStrategyFunction getPickingStrategyFunction() {
    return pickingStrategyFunction;
  }
}
