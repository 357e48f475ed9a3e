package oracle.pgx.common.mutations;

/**
 * Merges multiple edges into one, combining their property values and labels.
 */
public class MergingStrategy extends EdgeStrategy {

  /**
   * The merging function of each edge property, by the position of the property.
   */
  public final MergingFunction[] mergingStrategies;

  public final LabelMergingFunction labelMergingStrategy;

  public MergingStrategy(MergingFunction[] mergingStrategies, LabelMergingFunction labelMergingStrategy,
      boolean noSelfEdges, boolean keepEdgeKeys) {
    // Merging always removes multiple edges, so noMultiEdges is true. The array is kept as passed
    // and indexed by property position.
    super(StrategyType.MERGE, true, noSelfEdges, keepEdgeKeys);
    this.mergingStrategies = mergingStrategies;
    this.labelMergingStrategy = labelMergingStrategy;
  }
}
