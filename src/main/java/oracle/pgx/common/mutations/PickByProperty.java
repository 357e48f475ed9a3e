package oracle.pgx.common.mutations;

/**
 * Of multiple edges, keeps the one with the smallest or largest value of an edge property.
 */
public class PickByProperty extends EdgeStrategy {

  /**
   * The property index that stands for the edge label.
   */
  public static final int EDGE_LABEL_INDEX = -1;

  private final int edgePropertyIndex;
  private final PickingStrategyFunction pickingStrategyFunction;

  public PickByProperty(int edgePropertyIndex, PickingStrategyFunction pickingStrategyFunction, boolean noSelfEdges,
      boolean keepEdgeKeys) {
    super(StrategyType.PICK_BY_PROPERTY, true, noSelfEdges, keepEdgeKeys);
    this.edgePropertyIndex = edgePropertyIndex;
    this.pickingStrategyFunction = pickingStrategyFunction;
  }

  /**
   * @return the position of the property among the edge properties, or {@link #EDGE_LABEL_INDEX} for the label
   */
  public int getEdgePropertyIndex() {
    return edgePropertyIndex;
  }

  public PickingStrategyFunction getPickingStrategyFunction() {
    return pickingStrategyFunction;
  }
}
