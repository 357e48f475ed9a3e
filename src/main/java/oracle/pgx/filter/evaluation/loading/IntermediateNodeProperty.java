/*
 * Serves one vertex property for the two endpoints of an edge as a two-element array.
 */
package oracle.pgx.filter.evaluation.loading;

import java.util.Map;

final class IntermediateNodeProperty extends IntermediatePropertyArray {

  private final Map<String, Object> srcValues;
  private final Map<String, Object> dstValues;

  public IntermediateNodeProperty(Map<String, Object> srcValues, Map<String, Object> dstValues, String propertyName) {
    super(propertyName);
    this.srcValues = srcValues;
    this.dstValues = dstValues;
  }

  @Override
  protected Object getValue(long index) {
    // Index 0 reads the source map and index 1 the destination map, matching the node ids used by
    // IntermediateEvaluationContext; other indexes throw UnsupportedOperationException.
    if (index == 0) {
      return srcValues.get(propertyName);
    }
    if (index == 1) {
      return dstValues.get(propertyName);
    }
    throw new UnsupportedOperationException();
  }
}
