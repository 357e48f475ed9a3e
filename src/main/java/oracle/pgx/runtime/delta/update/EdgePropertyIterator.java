/*
 * Rebuilds one edge property for the new graph as EdgeFragmentUpdater merges edges. getPropValue
 * turns an edge's change map into a value, the default value, or DEFAULT_VALUE_MARKER meaning the
 * property was not mentioned. Updates that don't mention the property copy the old value, added
 * edges that don't mention it get defaultVal, and every written value goes through objectParser
 * except plain copies.
 */
package oracle.pgx.runtime.delta.update;

import java.util.Map;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.delta.changeset.ChangeSetAction;
import oracle.pgx.runtime.property.GmProperty;

/**
 * Updates edge properties.
 * It reads edge props from changed list, and from old props.
 * Additional edges without the property get the default value.
 */
final class EdgePropertyIterator extends ChangeSetEdgeIterator {

  private final GmProperty sourceProp;
  private final GmProperty targetProp;
  private final Object defaultVal;
  private final String propertyName;
  private final PgxObjectParser objectParser;

  EdgePropertyIterator(
      GmGraph source,
      long[] newBegin,
      EdgeChangeOffsets edgeChangeOffsets,
      SortedEdgeChanges sortedEdgeChanges,
      GmProperty sourceProp,
      GmProperty targetProp,
      GraphConfig graphConfig,
      GraphPropertyConfig propertyConfig,
      Object defaultVal) {
    super(source, newBegin, edgeChangeOffsets, sortedEdgeChanges);
    this.sourceProp = sourceProp;
    this.targetProp = targetProp;
    this.defaultVal = defaultVal;
    this.propertyName = propertyConfig.getName();
    this.objectParser = new PgxObjectParser(propertyConfig, graphConfig);
  }

  @Override
  protected void update(long newFrom, int updatedFrom, long oldFrom) {
    Map<String, Object> props = getUpdatedEdges().get(updatedFrom).getPropChanges();
    Object propValue = getPropValue(props);

    // getPropValue has already swapped an explicit marker for defaultVal, so the marker here only
    // means the change left this property alone; for example an update touching only another
    // property copies the old value.
    if (propValue == ChangeSetAction.DEFAULT_VALUE_MARKER) {
      copy(newFrom, oldFrom);
    } else {
      targetProp.SET(newFrom, objectParser.parseWithoutException(propValue));
    }
  }

  @Override
  protected void add(long newFrom, int addedEdgesFrom) {
    Map<String, Object> props = getAddedEdges().get(addedEdgesFrom).getPropChanges();
    Object propValue = getPropValue(props);
    if (propValue == ChangeSetAction.DEFAULT_VALUE_MARKER) {
      propValue = defaultVal;
    }
    targetProp.SET(newFrom, objectParser.parseWithoutException(propValue));
  }

  @Override
  protected void copy(long newFrom, long oldFrom) {
    // Old positions at or past the source property's size have no stored value and get the parsed
    // default instead.
    if (oldFrom < sourceProp.size()) {
      targetProp.SET(newFrom, sourceProp.GET(oldFrom));
    } else {
      targetProp.SET(newFrom, objectParser.parseWithoutException(defaultVal));
    }
  }

  /**
   * Returns DEFAULT_VALUE_MARKER when props is null or lacks this property, defaultVal when the
   * entry itself is the marker, else the raw value; e.g. an empty map gives the marker and a map
   * holding the marker gives defaultVal.
   */
  private Object getPropValue(Map<String, Object> props) {
    if (props != null && props.containsKey(propertyName)) {
      return props.get(propertyName) == ChangeSetAction.DEFAULT_VALUE_MARKER
          ? defaultVal
          : props.get(propertyName);
    }
    return ChangeSetAction.DEFAULT_VALUE_MARKER;
  }
}
