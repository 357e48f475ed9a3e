package oracle.pgx.filter.evaluation;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * Prepares filters against a graph with properties: properties, labels, key mappings and degrees
 * are read from the graph's main vertex and edge tables. Set the filter target with one of the
 * for* methods before preparing, for example
 * {@code new FilterPrepareContext(udfManager, graph).forSubgraphFilter(FilterType.VERTEX)}.
 */
public class FilterPrepareContext extends PrepareContext {

  /**
   * All lookups below go through this graph. Key mappings, the main vertex table and directedness
   * come from graph.getGraph(); properties and labels come from the graph itself.
   */
  private final GmGraphWithProperties graph;

  public FilterPrepareContext(UdfManager udfManager, GmGraphWithProperties graph) {
    super(udfManager);
    this.graph = graph;
  }

  @Override
  public GmVertexTable getVertexTable(int vertexTableIndex) {
    // The index is ignored, so every table index gives the same main vertex table.
    return graph.getGraph().getMainVertexTable();
  }

  /**
   * A property the graph does not hold has no type.
   */
  @Override
  public PropertyType getTypeInfo(String propertyName, EntityType entityType) {
    GmProperty<?> property = getProperty(propertyName, entityType);
    // The null comes from the by-name lookup when the graph has no such property.
    return property == null ? null : property.getType();
  }

  @Override
  public GmProperty<?> getProperty(String propertyName, EntityType entityType) {
    // Only vertex and edge properties can be looked up. Any other entity type throws with that
    // type's name as the message.
    switch (entityType) {
      case VERTEX:
        return graph.getVertexPropertyByName(propertyName);
      case EDGE:
        return graph.getEdgePropertyByName(propertyName);
      default:
        throw new UnsupportedOperationException(entityType.toString());
    }
  }

  /**
   * Graph properties hold a value for every vertex or edge.
   */
  @Override
  public boolean isDenseProperty(String propertyName, EntityType entityType) {
    // The answer is the same whatever the name or entity type, even for a property the graph does
    // not hold.
    return true;
  }

  @Override
  public VertexKeyMapping getVertexKeyMapping() {
    return graph.getGraph().getVertexKeyMapping();
  }

  @Override
  public EdgeKeyMapping getEdgeKeyMapping() {
    return graph.getGraph().getEdgeKeyMapping();
  }

  @Override
  public GmStringProperty getEdgeLabel() {
    return graph.getEdgeLabel();
  }

  @Override
  public GmSetProperty<String> getVertexLabels() {
    return graph.getVertexLabels();
  }

  @Override
  public boolean isGraphDirected() {
    return graph.getGraph().isDirected();
  }
}
