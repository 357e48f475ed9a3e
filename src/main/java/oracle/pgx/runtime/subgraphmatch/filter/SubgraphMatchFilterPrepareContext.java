/*
 * Adapts a SubgraphMatchContext to the PrepareContext API so that filter expressions can be
 * prepared against the tables of a subgraph match. Table counts, tables, property descriptors, key
 * mappings, degree caches and labels are all read from the wrapped context, by table index. The
 * two slot maps turn the table slot used by a filter into such a table index. Property lookups
 * come in two forms: local ones per table index, and globalized ones by name alone. A missing
 * descriptor gives null for type and property lookups and false for density.
 */
package oracle.pgx.runtime.subgraphmatch.filter;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GlobalPropertyDescriptor;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.LocalPropertyDescriptor;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

public class SubgraphMatchFilterPrepareContext extends PrepareContext {

  /**
   * Wrapped context behind every lookup here; its UDF manager is also handed to the superclass.
   */
  private final SubgraphMatchContext subMatchCtx;

  /**
   * @return mapping from table slot to table id from {@link SubgraphMatchContext} (assumes a single
   *         table per type with ID 0)
   */
  private static Map<Integer, Integer> getDefaultVertexTableSlotMapping() {
    // Maps only slot 0 to table 0, the single-table case; any other slot has no entry.
    final Map<Integer, Integer> mapping = new HashMap<>();
    mapping.put(0, 0);
    return mapping;
  }

  /**
   * @return mapping from table slot to table id from {@link SubgraphMatchContext} (assumes a single
   *         table per type with ID 0)
   */
  private static Map<Integer, Integer> getDefaultEdgeTableSlotMapping() {
    final Map<Integer, Integer> mapping = new HashMap<>();
    mapping.put(0, 0);
    return mapping;
  }

  /**
   * Read only by getTableIndexAtSlot: keys are table slots, values are table indexes into
   * subMatchCtx.
   */
  private final Map<Integer, Integer> vertexTableSlotToVertexTableIdMap;
  private final Map<Integer, Integer> edgeTableSlotToEdgeTableIdMap;

  public SubgraphMatchFilterPrepareContext(SubgraphMatchContext subMatchCtx) {
    this(subMatchCtx, getDefaultVertexTableSlotMapping(), getDefaultEdgeTableSlotMapping());
  }

  public SubgraphMatchFilterPrepareContext(SubgraphMatchContext subMatchCtx, boolean noDefaultMappings) {
    // Both slot maps start empty here, unlike the one-argument constructor, which maps slot 0 to
    // table 0.
    this(subMatchCtx, new HashMap<>(), new HashMap<>());
  }

  public SubgraphMatchFilterPrepareContext(
      SubgraphMatchContext subMatchCtx,
      Map<Integer, Integer> vertexTableSlotToVertexTableIdMap,
      Map<Integer, Integer> edgeTableSlotToEdgeTableIdMap) {
    super(subMatchCtx.getUdfManager());
    this.subMatchCtx = subMatchCtx;
    // The maps are kept by reference, so later changes the caller makes to them show up in slot
    // lookups.
    this.vertexTableSlotToVertexTableIdMap = vertexTableSlotToVertexTableIdMap;
    this.edgeTableSlotToEdgeTableIdMap = edgeTableSlotToEdgeTableIdMap;
  }

  public SubgraphMatchContext getSubMatchCtx() {
    return subMatchCtx;
  }

  @Override
  public int getNumTables(EntityType entityType) {
    switch (entityType) {
      case EDGE:
        return subMatchCtx.getEdgeTables().size();
      case VERTEX:
        return subMatchCtx.getVertexTables().size();
      default:
        // Only EDGE and VERTEX are handled; every other entity type throws, as in the other
        // switches below.
        throw new UnsupportedOperationException(
            ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE", entityType));
    }
  }

  @Override
  public GmEdgeTable getEdgeTable(int edgeTableIndex) {
    return subMatchCtx.getEdgeTableFromIndex(edgeTableIndex);
  }

  @Override
  public GmVertexTable getVertexTable(int vertexTableIndex) {
    return subMatchCtx.getVertexTableFromIndex(vertexTableIndex);
  }

  @Override
  public int getTableIndexAtSlot(EntityType entityType, int tableSlot) {
    // Slot resolution is only for non-globalized access; with assertions enabled, a globalized
    // context fails here.
    assert !getGlobalizedAccesses();
    switch (entityType) {
      case EDGE:
        // An unmapped slot makes get return null, and unboxing that to int throws
        // NullPointerException; for example, slot 1 under the default mappings.
        return edgeTableSlotToEdgeTableIdMap.get(tableSlot);
      case VERTEX:
        return vertexTableSlotToVertexTableIdMap.get(tableSlot);
      default:
        throw new UnsupportedOperationException(
            ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE", entityType));
    }
  }

  @Override
  public LocalPropertyDescriptor getPropertyDescriptor(
      String propertyName,
      EntityType entityType,
      int tableIndex) {
    switch (entityType) {
      case EDGE:
        return subMatchCtx.getEdgePropertyDescriptor(tableIndex, propertyName);
      case VERTEX:
        return subMatchCtx.getVertexPropertyDescriptor(tableIndex, propertyName);
      default:
        throw new UnsupportedOperationException(
            ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE", entityType));
    }
  }


  @Override
  public PropertyType getTypeInfo(String propertyName, EntityType entityType, int tableIndex) {
    LocalPropertyDescriptor localPropertyDescriptor =
        getPropertyDescriptor(propertyName, entityType, tableIndex);
    // A missing descriptor gives a null type rather than an exception, so callers must check for
    // null.
    if (localPropertyDescriptor == null) {
      return null;
    } else {
      return localPropertyDescriptor.getPropertyType();
    }
  }

  @Override
  public GmProperty<?> getProperty(String propertyName, EntityType entityType, int tableIndex) {
    LocalPropertyDescriptor localPropertyDescriptor =
        getPropertyDescriptor(propertyName, entityType, tableIndex);
    if (localPropertyDescriptor == null) {
      return null;
    } else {
      return localPropertyDescriptor.getProperty();
    }
  }

  @Override
  public GlobalPropertyDescriptor getGlobalPropertyDescriptor(
      String propertyName,
      EntityType entityType) {
    switch (entityType) {
      case EDGE:
        // Unlike the local lookups, these take no table index; the descriptor returned carries an
        // array of properties (see getGlobalizedProperty).
        return subMatchCtx.getGlobalizedEdgePropertyDescriptor(propertyName);
      case VERTEX:
        return subMatchCtx.getGlobalizedVertexPropertyDescriptor(propertyName);
      default:
        throw new UnsupportedOperationException(
            ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE", entityType));
    }
  }

  @Override
  public PropertyType getGlobalTypeInfo(String propertyName, EntityType entityType) {
    final GlobalPropertyDescriptor propertyDescriptor =
        this.getGlobalPropertyDescriptor(propertyName, entityType);
    if (propertyDescriptor == null) {
      return null;
    } else {
      return propertyDescriptor.getPropertyType();
    }
  }

  @Override
  public GmProperty<?>[] getGlobalizedProperty(String propertyName, EntityType entityType) {
    final GlobalPropertyDescriptor propertyDescriptor =
        this.getGlobalPropertyDescriptor(propertyName, entityType);
    if (propertyDescriptor == null) {
      return null;
    } else {
      return propertyDescriptor.getProperties();
    }
  }

  @Override
  public boolean isDenseProperty(String propertyName, EntityType entityType, int tableIndex) {
    LocalPropertyDescriptor lpd = getPropertyDescriptor(propertyName, entityType, tableIndex);

    // Dense means present and non-nullable: an unknown property or a nullable one both give false.
    return lpd != null && !lpd.isNullable();
  }

  @Override
  public VertexKeyMapping getVertexKeyMapping(int tableIndex) {
    // The table is dereferenced with no null check, so an index that subMatchCtx cannot resolve
    // fails here.
    return subMatchCtx.getVertexTableFromIndex(tableIndex).getVertexKeyMapping();
  }

  @Override
  public EdgeKeyMapping getEdgeKeyMapping(int tableIndex) {
    return subMatchCtx.getEdgeTableFromIndex(tableIndex).getEdgeKeyMapping();
  }

  @Override
  public LongArray getInDegreeCache(int tableIndex) {
    return subMatchCtx.getInDegreeCache(tableIndex);
  }

  @Override
  public LongArray getOutDegreeCache(int tableIndex) {
    return subMatchCtx.getOutDegreeCache(tableIndex);
  }

  @Override
  public boolean isGraphDirected() {
    // Directedness is a property of the whole graph, not of the table.
    return subMatchCtx.getGraph().isDirected();
  }

  @Override
  public GmStringProperty getEdgeLabel(int edgeTableIndex) {
    return subMatchCtx.getEdgeLabel(edgeTableIndex);
  }

  @Override
  public GmSetProperty<String> getVertexLabels(int vertexTableIndex) {
    return subMatchCtx.getVertexLabel(vertexTableIndex);
  }
}
