package oracle.pgx.common.mutations;

/**
 * How the labels of merged edges are combined.
 */
public enum LabelMergingFunction {
  /**
   * Labels are only compared, so unlike MergingFunction there is no SUM.
   */
  MIN,
  MAX
}
