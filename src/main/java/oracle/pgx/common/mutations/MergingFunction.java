package oracle.pgx.common.mutations;

/**
 * How the values of a property of merged edges are combined.
 */
public enum MergingFunction {
  MIN,
  MAX,
  /**
   * SUM adds the values of the merged edges; MIN and MAX keep one of them.
   */
  SUM
}
