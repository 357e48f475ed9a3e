/*
 * Exposes one named entry of a property map as a one-element array: index 0 returns the map's
 * value for propertyName, and any other index throws UnsupportedOperationException.
 */
package oracle.pgx.filter.evaluation.loading;

import java.util.Map;

final class IntermediateEdgeProperty extends IntermediatePropertyArray {

  private final Map<String, Object> values;

  public IntermediateEdgeProperty(Map<String, Object> values, String propertyName) {
    super(propertyName);
    this.values = values;
  }

  @Override
  protected Object getValue(long index) {
    if (index == 0) {
      return values.get(propertyName);
    }
    throw new UnsupportedOperationException();
  }
}
