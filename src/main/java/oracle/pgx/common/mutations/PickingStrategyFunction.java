package oracle.pgx.common.mutations;

/**
 * Which of several edges a picking strategy keeps: the one with the smallest or the largest value.
 */
public enum PickingStrategyFunction {
  /**
   * MIN keeps the edge with the smallest value, MAX the one with the largest.
   */
  MIN,
  MAX
}
