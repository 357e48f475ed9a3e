package oracle.pgx.common.mutations;

/**
 * How a mutation treats multiple edges between the same two vertices and self edges, and which values the edges
 * that remain get.
 */
public class EdgeStrategy {

  /**
   * The kinds of edge strategies.
   */
  public enum StrategyType {
    /** every edge is kept */
    KEEP_ALL,
    /** of multiple edges, any one is kept */
    PICK_ANY,
    /** of multiple edges, the one with the smallest or largest edge id is kept */
    PICK_BY_EDGE_ID,
    /** of multiple edges, the one with the smallest or largest value of a property is kept */
    PICK_BY_PROPERTY,
    /** multiple edges are merged into one */
    MERGE
  }

  /**
   * PICK_ANY or KEEP_ALL comes from the default handler, and MERGE from MergingStrategy.
   */
  public final StrategyType strategyType;

  private final boolean noMultiEdges;
  private final boolean noSelfEdges;
  private final boolean keepEdgeKeys;

  /**
   * Subclasses choose the combination; for example, MergingStrategy passes MERGE with noMultiEdges
   * true.
   */
  protected EdgeStrategy(StrategyType strategyType, boolean noMultiEdges, boolean noSelfEdges, boolean keepEdgeKeys) {
    this.strategyType = strategyType;
    this.noMultiEdges = noMultiEdges;
    this.noSelfEdges = noSelfEdges;
    this.keepEdgeKeys = keepEdgeKeys;
  }

  /**
   * @return a strategy that keeps any one of multiple edges if {@code noMultiEdges}, else every edge, and that
   *     removes self edges if {@code noSelfEdges}; edge keys are kept
   */
  public static EdgeStrategy getDefaultMultiEdgeHandler(boolean noMultiEdges, boolean noSelfEdges) {
    // (true, false) gives PICK_ANY and keeps self edges and edge keys. (false, false) keeps every
    // edge; CloneStrategy uses this.
    return new EdgeStrategy(noMultiEdges ? StrategyType.PICK_ANY : StrategyType.KEEP_ALL, noMultiEdges, noSelfEdges,
        true);
  }

  /**
   * @return whether the edges that remain keep their keys
   */
  public boolean keepEdgeKeys() {
    return keepEdgeKeys;
  }

  public boolean isNoMultiEdges() {
    return noMultiEdges;
  }

  public boolean isNoSelfEdges() {
    return noSelfEdges;
  }
}
