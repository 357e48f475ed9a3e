package oracle.pgx.filter.evaluation;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.Format;
import oracle.pgx.filter.nodes.exceptions.FilterTypeCheckingException;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GlobalPropertyDescriptor;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.LocalPropertyDescriptor;
import oracle.pgx.runtime.udf.Udf;
import oracle.pgx.runtime.udf.UdfExecutor;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * This class implements a context for evaluation operations within the filter expression hierarchy.
 */
public abstract class PrepareContext {

  /**
   * Starts with no target and no filter type; one of the for* methods below sets both before the
   * context is used for a specific filter.
   */
  private FilterTarget target = FilterTarget.NONE;
  private FilterType filterType = FilterType.NONE;
  /**
   * Set only by forStreamFilter and forDBFilter; the other for* methods leave whatever value was
   * stored before, which may be null.
   */
  private Format format = null;
  private final UdfManager udfManager;
  private final boolean supportExtendedPropertyTypes;
  private boolean globalizedAccesses = false;

  public PrepareContext(UdfManager udfManager, boolean supportExtendedPropertyTypes) {
    this.supportExtendedPropertyTypes = supportExtendedPropertyTypes;
    this.udfManager = udfManager;
  }

  /**
   * The base context always reports a single table, so every table-indexed method below delegates
   * to its single-table overload with index 0.
   */
  public int getNumTables(EntityType entityType) {
    return 1;
  }

  public GmEdgeTable getEdgeTable(int edgeTableIndex) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("NOT_IMPLEMENTED"));
  }

  public GmVertexTable getVertexTable(int vertexTableIndex) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("NOT_IMPLEMENTED"));
  }

  protected PrepareContext(UdfManager udfManager) {
    this.udfManager = udfManager;
    this.supportExtendedPropertyTypes = false;
  }

  /**
   * With only one table every slot maps to table 0; this mapping holds only for non-globalized
   * accesses, hence the assertion.
   */
  public int getTableIndexAtSlot(EntityType entityType, int tableSlot) {
    assert !getGlobalizedAccesses();

    return 0;
  }

  /**
   * Single-table bridge: the asserts hold in this base class, and subclasses with several tables
   * override this overload.
   */
  public LocalPropertyDescriptor getPropertyDescriptor(String propertyName, EntityType entityType,
      int tableIndex) {
    assert getNumTables(entityType) == 1;
    assert tableIndex == 0;
    return getPropertyDescriptor(propertyName, entityType);
  }

  public PropertyType getTypeInfo(String propertyName, EntityType entityType, int tableIndex) {
    assert getNumTables(entityType) == 1;
    assert tableIndex == 0;
    return getTypeInfo(propertyName, entityType);
  }

  public GmProperty<?> getProperty(String propertyName, EntityType entityType, int tableIndex) {
    assert getNumTables(entityType) == 1;
    assert tableIndex == 0;
    return getProperty(propertyName, entityType);
  }

  /**
   * A property without type info is treated as absent; it becomes nullable and its GmProperty is
   * not fetched at all.
   */
  public LocalPropertyDescriptor getPropertyDescriptor(String propertyName, EntityType entityType) {
    assert getNumTables(entityType) == 1;

    PropertyType type = getTypeInfo(propertyName, entityType, 0);
    boolean nullable = type == null;

    GmProperty<?> property = type != null ? getProperty(propertyName, entityType, 0) : null;

    return new LocalPropertyDescriptor(propertyName, type, nullable, property);
  }

  /**
   * Returns the type info of the specified property. In case of vertex or edge properties, the
   * specified node or edge type is used.
   *
   * @param propertyName
   *          the name of the property to query
   * @param entityType
   *          the entity type of the property to query
   * @return the property type info
   *
   * @deprecated
   */
  @Deprecated
  public PropertyType getTypeInfo(String propertyName, EntityType entityType) {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the property for the specified property and table type. In case of vertex or edge
   * properties, the specified node or edge type is used. The context must support providing the
   * property, e.g. must be bound to a graph.
   *
   * @param propertyName
   *          the name of the property to query
   * @param entityType
   *          the entity type of the property to query
   * @return the property
   * @deprecated
   */
  @Deprecated
  public GmProperty<?> getProperty(String propertyName, EntityType entityType) {
    throw new UnsupportedOperationException();
  }

  /**
   * For a missing property (type null) the properties array stays null, and the null check
   * short-circuits before Arrays.stream would be reached. Any table lacking the property also
   * makes it nullable.
   */
  public GlobalPropertyDescriptor getGlobalPropertyDescriptor(String propertyName,
      EntityType entityType) {
    assert getNumTables(entityType) == 1;

    PropertyType type = getGlobalTypeInfo(propertyName, entityType);
    Set<PropertyType> allTypes = Collections.singleton(type);

    GmProperty<?>[] properties =
        type != null ? getGlobalizedProperty(propertyName, entityType) : null;

    boolean nullable = (type == null) || Arrays.stream(properties).anyMatch(Objects::isNull);

    return new GlobalPropertyDescriptor(propertyName, type, allTypes, nullable, properties);
  }

  /**
   * Merges the type across all tables, skipping tables where the property is missing. Example:
   * INTEGER, null, INTEGER gives INTEGER, while INTEGER, LONG throws a type-checking error.
   * Returns null only if no table has the property.
   */
  public PropertyType getGlobalTypeInfo(String propertyName, EntityType entityType) {
    PropertyType foundType = null;

    int numTables = getNumTables(entityType);

    for (int tableIndex = 0; tableIndex < numTables; ++tableIndex) {
      PropertyType otherFoundType = getTypeInfo(propertyName, entityType, tableIndex);
      if (otherFoundType != null) {
        if (foundType == null) {
          foundType = otherFoundType;
        } else if (!foundType.equals(otherFoundType)) {
          throw new FilterTypeCheckingException(ValueType.fromPropertyType(foundType),
              ValueType.fromPropertyType(otherFoundType));
        }
      }
    }

    return foundType;
  }

  /**
   * The array has one entry per table in table order, and entries may be null where a table lacks
   * the property.
   */
  public GmProperty<?>[] getGlobalizedProperty(String propertyName, EntityType entityType) {
    int numTables = getNumTables(entityType);

    GmProperty<?>[] globalizedProperty = new GmProperty[numTables];

    for (int tableIndex = 0; tableIndex < numTables; ++tableIndex) {
      globalizedProperty[tableIndex] = getProperty(propertyName, entityType, tableIndex);
    }

    return globalizedProperty;
  }

  public boolean isDenseProperty(String propertyName, EntityType entityType, int tableIndex) {
    assert getNumTables(entityType) == 1;
    assert tableIndex == 0;
    return isDenseProperty(propertyName, entityType);
  }

  /**
   * Returns whether the specified property is a dense property for the specified graph element type.
   * In case of vertex or edge properties, the specified node or edge type is used.
   *
   * @param propertyName
   *          the name of the property to query
   * @param entityType
   *          the entity type of the property to query
   * @return {@code true} if the property is dense, {@code false} otherwise
   * @deprecated
   */
  @Deprecated
  public boolean isDenseProperty(String propertyName, EntityType entityType) {
    throw new UnsupportedOperationException();
  }

  /**
   * True only when every table is dense; with zero tables it is vacuously true.
   */
  public boolean isGloballyDenseProperty(String propertyName, EntityType entityType) {
    int numTables = getNumTables(entityType);
    for (int tableIndex = 0; tableIndex < numTables; tableIndex++) {
      if (!isDenseProperty(propertyName, entityType, tableIndex)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the vertex key mapping of the queried persistent graph.
   * 
   * @return vertex key mapping of graph being filtered
   */
  public VertexKeyMapping getVertexKeyMapping(int tableIndex) {
    assert getNumTables(EntityType.VERTEX) == 1;
    assert tableIndex == 0;
    return getVertexKeyMapping();
  }

  @Deprecated
  public VertexKeyMapping getVertexKeyMapping() {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the edge key mapping of the queried persistent graph.
   *
   * @return edge key mapping of graph being filtered
   */
  public EdgeKeyMapping getEdgeKeyMapping(int tableIndex) {
    assert getNumTables(EntityType.EDGE) == 1;
    assert tableIndex == 0;
    return getEdgeKeyMapping();
  }

  @Deprecated
  public EdgeKeyMapping getEdgeKeyMapping() {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the cached in degree vector of the queried graph, or {@code null} if no such vector is
   * available.
   * 
   * @return in degree vector of graph being filtered or {@code null} if graph's in-degree is not
   *         cached.
   */
  public LongArray getInDegreeCache(int tableIndex) {
    return null;
  }

  /**
   * Returns the cached out degree vector of the queried graph, or {@code null} if no such vector is
   * available.
   * 
   * @return out degree vector of graph being filtered or {@code null} if graph's out-degree is not
   *         cached.
   */
  public LongArray getOutDegreeCache(int tableIndex) {
    return null;
  }

  /**
   * Specifies whether the queried graph is directed or not.
   * 
   * @return true if the graph is directed; false otherwise.
   */
  public abstract boolean isGraphDirected();

  /**
   * Path finding, subgraph, stream and DB filters accept only vertex or edge filters; only
   * subgraph match also allows GENERIC.
   */
  private static void requireNodeOrEdgeType(FilterType filterType) {
    if (filterType != FilterType.EDGE && filterType != FilterType.VERTEX) {
      throw new IllegalArgumentException("Node or edge filter required");
    }
  }

  private static void requireFilterType(FilterType filterType, FilterType... allowedTypes) {
    if (!Arrays.asList(allowedTypes).contains(filterType)) {
      throw new IllegalArgumentException(Arrays.toString(allowedTypes) + " filter type required");
    }
  }

  /**
   * The for* methods mutate this instance and return it for chaining, so a context configured for
   * one target is reconfigured in place rather than copied.
   */
  public final PrepareContext forPathFindingFilter(FilterType filterType) {
    requireNodeOrEdgeType(filterType);

    this.target = FilterTarget.PATH_FINDING;
    this.filterType = filterType;

    return this;
  }

  public final PrepareContext forSubgraphFilter(FilterType filterType) {
    requireNodeOrEdgeType(filterType);

    this.target = FilterTarget.SUB_GRAPH;
    this.filterType = filterType;

    return this;
  }

  public final PrepareContext forStreamFilter(FilterType filterType, Format format) {
    requireNodeOrEdgeType(filterType);

    this.target = FilterTarget.STREAM;
    this.filterType = filterType;
    this.format = format;

    return this;
  }

  public final PrepareContext forDBFilter(FilterType filterType, Format format) {
    requireNodeOrEdgeType(filterType);

    this.target = FilterTarget.DB;
    this.filterType = filterType;
    this.format = format;

    return this;
  }

  public final PrepareContext forSubgraphMatchFilter(FilterType filterType) {
    requireFilterType(filterType, FilterType.EDGE, FilterType.VERTEX, FilterType.GENERIC);

    this.target = FilterTarget.SUB_GRAPH_MATCH;
    this.filterType = filterType;

    return this;
  }

  public final Udf getUdf(String namespace, String functionName) {
    return udfManager.getUdf(namespace, functionName);
  }

  public final UdfExecutor createUdfExecutor(Udf udf) {
    return this.udfManager.createExecutor(udf);
  }

  public final FilterType getFilterType() {
    return this.filterType;
  }

  public final FilterTarget getFilterTarget() {
    return this.target;
  }

  public final Format getFormat() {
    return this.format;
  }

  /**
   * Specifies whether the accesses performed by this prepare context will be globalized, i.e.,
   * vertex/edge IDs are global and not table-local.
   * 
   * @return true if accesses will be globalized; false otherwise.
   */
  public boolean getGlobalizedAccesses() {
    return globalizedAccesses;
  }

  /**
   * Setter method for globalized accesses
   * 
   * @param globalizedAccesses
   *          whether accesses are globalized
   * @return prepare context object
   */
  public PrepareContext setGlobalizedAccesses(boolean globalizedAccesses) {
    this.globalizedAccesses = globalizedAccesses;
    return this;
  }

  /**
   * Only the table count is asserted; edgeTableIndex itself is ignored and the single-table label
   * is returned.
   */
  public GmStringProperty getEdgeLabel(int edgeTableIndex) {
    assert getNumTables(EntityType.EDGE) == 1;
    return getEdgeLabel();
  }

  /**
   * Returns the edge label of the queried persistent graph.
   *
   * @deprecated
   * @return edge label of the graph being filtered, must not be {@code null}
   */
  @Deprecated
  public GmStringProperty getEdgeLabel() {
    throw new UnsupportedOperationException();
  }

  /**
   * Only the table count is asserted; vertexTableIndex itself is ignored.
   */
  public GmSetProperty<String> getVertexLabels(int vertexTableIndex) {
    assert getNumTables(EntityType.VERTEX) == 1;
    return getVertexLabels();
  }

  public boolean supportsExtendedPropertyTypes() {
    return supportExtendedPropertyTypes;
  }

  /**
   * Returns the vertex label of the queried persistent graph.
   *
   * @deprecated
   * @return vertex label of the graph being filtered, must not be {@code null}
   */
  @Deprecated
  public GmSetProperty<String> getVertexLabels() {
    throw new UnsupportedOperationException();
  }
}
