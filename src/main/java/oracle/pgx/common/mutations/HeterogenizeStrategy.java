package oracle.pgx.common.mutations;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * How a homogeneous graph is split into vertex and edge tables: vertices by their label set, edges by their label.
 */
public class HeterogenizeStrategy {

  /**
   * The keys are label sets, so lookup ignores label order: {A, B} and {B, A} name the same table.
   * A key set must not change while it is in the map.
   */
  private final Map<Set<String>, String> vertexLabelsToTableNameMap;
  private final String defaultVertexTableName;
  private final Map<String, String> edgeLabelToTableNameMap;
  private final String defaultEdgeTableName;
  private final boolean preserveEdgeKeys;
  private final Map<String, Object> vertexPropsToDropIfDefault;
  private final Map<String, Object> edgePropsToDropIfDefault;

  /**
   * @param vertexLabelsToTableNameMap the table name of each vertex label set
   * @param defaultVertexTableName the table of the vertex label sets not in the map, null for a table per label
   *     set named after its labels
   * @param edgeLabelToTableNameMap the base table name of each edge label
   * @param defaultEdgeTableName the base table of the edge labels not in the map, null for the label itself
   * @param vertexPropsToDropIfDefault vertex properties dropped from a table where they hold only the given value
   * @param edgePropsToDropIfDefault edge properties dropped from a table where they hold only the given value
   */
  public HeterogenizeStrategy(Map<Set<String>, String> vertexLabelsToTableNameMap,
      String defaultVertexTableName, Map<String, String> edgeLabelToTableNameMap, String defaultEdgeTableName,
      boolean preserveEdgeKeys, Map<String, Object> vertexPropsToDropIfDefault,
      Map<String, Object> edgePropsToDropIfDefault) {
    // The maps are stored, and later returned, as passed, so changes made by the caller show in
    // this strategy.
    this.vertexLabelsToTableNameMap = vertexLabelsToTableNameMap;
    this.defaultVertexTableName = defaultVertexTableName;
    this.edgeLabelToTableNameMap = edgeLabelToTableNameMap;
    this.defaultEdgeTableName = defaultEdgeTableName;
    this.preserveEdgeKeys = preserveEdgeKeys;
    this.vertexPropsToDropIfDefault = vertexPropsToDropIfDefault;
    this.edgePropsToDropIfDefault = edgePropsToDropIfDefault;
  }

  /**
   * @param newGraphName name of the resulting graph; not kept, as the runtime does not read it
   * @return a strategy with a table per vertex label set and per edge label, keeping edge keys and every property
   */
  public static HeterogenizeStrategy createDefaultStrategy(String newGraphName) {
    // Empty maps with null defaults give every vertex label set and every edge label its own
    // table, keep edge keys and drop nothing. Collections.emptyMap is immutable, so callers cannot
    // add entries to the returned maps.
    return new HeterogenizeStrategy(Collections.emptyMap(), null, Collections.emptyMap(), null, true,
        Collections.emptyMap(), Collections.emptyMap());
  }

  public Map<Set<String>, String> getVertexLabelsToTableNameMap() {
    return vertexLabelsToTableNameMap;
  }

  public String getDefaultVertexTableName() {
    return defaultVertexTableName;
  }

  public Map<String, String> getEdgeLabelToTableNameMap() {
    return edgeLabelToTableNameMap;
  }

  public String getDefaultEdgeTableName() {
    return defaultEdgeTableName;
  }

  public boolean isPreserveEdgeKeys() {
    return preserveEdgeKeys;
  }

  public Map<String, Object> getVertexPropsToDropIfDefault() {
    return vertexPropsToDropIfDefault;
  }

  public Map<String, Object> getEdgePropsToDropIfDefault() {
    return edgePropsToDropIfDefault;
  }
}
