/*
 * Splits a single-table property graph into several vertex and edge tables, grouping vertices by
 * label set and edges by label plus the tables of their endpoints. mutate first copies every
 * vertex into the builder for its table and records, per source vertex index, that builder and the
 * vertex's new index. It then builds the vertex tables, drops properties whose values all equal a
 * strategy default, and optimizes them. Edges are copied next, using those two per-vertex arrays,
 * so the vertex pass must finish first. The edge tables go through the same build, drop and
 * optimize steps before the graph is assembled.
 */
package oracle.pgx.runtime.mutation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.mutations.HeterogenizeStrategy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.graphconstruction.EdgeTableBuilder;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.graphconstruction.VertexTableBuilder;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Heterogenize extends MutatorWithProperties<GmGraphWithProperties, GmGraphWithProperties> {
  /**
   * Logs under the GmGraphWithProperties logger name rather than this class's name.
   */
  private static final Logger LOG = LoggerFactory.getLogger(GmGraphWithProperties.class);
  /**
   * Supplies the table names, whether edge keys are kept, and the per-property default values used
   * for dropping properties.
   */
  private final HeterogenizeStrategy strategy;

  /**
   * Uses the strategy from createDefaultStrategy with a fixed argument, so the naming rules come
   * from that factory.
   */
  private Heterogenize(DataStructureFactory dataStructureFactory, GmGraphWithProperties source) {
    super(dataStructureFactory, source);
    strategy = HeterogenizeStrategy.createDefaultStrategy("graph_heterogenized");
  }

  private Heterogenize(DataStructureFactory dataStructureFactory, GmGraphWithProperties source,
      HeterogenizeStrategy strategy) {
    super(dataStructureFactory, source);
    this.strategy = strategy;
  }

  /**
   * Heterogenize the input {@code g}, according to the given {@code strategy}
   *
   * @param g the graph to heterogenize
   * @return a new heterogenized graph
   */
  public static GmGraphWithProperties heterogenize(DataStructureFactory dataStructureFactory,
      GmGraphWithProperties g, HeterogenizeStrategy strategy) {
    // Each call builds a fresh mutator around g, and mutate reads only from that source.
    Heterogenize heterogenize = new Heterogenize(dataStructureFactory, g, strategy);
    return heterogenize.mutate();
  }

  public static GmGraphWithProperties heterogenize(DataStructureFactory dataStructureFactory,
      GmGraphWithProperties g) {
    Heterogenize heterogenize = new Heterogenize(dataStructureFactory, g);
    return heterogenize.mutate();
  }

  /**
   * Naming order: an explicit map entry wins, then the label join (only when there is no default
   * name), then the default name. Example: with no entry and a null default, {"Person"} gives
   * "Person" and an empty set gives "". The lookup uses set equality, but the join follows the
   * set's iteration order, so {A,B} may be named "A,B" or "B,A".
   */
  private String generateVertexTableName(Set<String> vLabels) {
    Map<Set<String>, String> vLabelsToTableNameMap = strategy.getVertexLabelsToTableNameMap();
    String defaultName = strategy.getDefaultVertexTableName();
    String userDefinedTableName = vLabelsToTableNameMap.get(vLabels);
    if (userDefinedTableName != null) {
      // If the user provided a name to use for this vertex-label-set, then return that name.
      return userDefinedTableName;
    } else if (defaultName == null) {
      // If no name was provided for this vertex-label-set, and there's no default name, create a name by
      // concatenating the labels in the set, separated by commas.
      return vLabels.stream().collect(Collectors.joining(","));
    } else {
      // If no name was provided for this vertex-label-set, but a default name is defined, use the default name.
      return defaultName;
    }
  }

  /**
   * Unlabeled edges arrive here as "", so without a map entry or a default they share the base
   * name "".
   */
  private String generateEdgeTableBaseName(String eLabel) {
    Map<String, String> eLabelToTableNameMap = strategy.getEdgeLabelToTableNameMap();
    String defaultName = strategy.getDefaultEdgeTableName();
    String userDefinedTableName = eLabelToTableNameMap.get(eLabel);
    if (userDefinedTableName != null) {
      // If the user provided a name to use for this edge-label, then return that name.
      return userDefinedTableName;
    } else if (defaultName == null) {
      // If no name was provided for this edge label, and there's no default name, use the edge label itself.
      return eLabel;
    } else {
      // If no name was provided for this edge label, but a default name is defined, use the default name.
      return defaultName;
    }
  }

  /**
   * Example: base "knows", source "Person", destination "City" gives "knows#Person->City". Edges
   * with the same base name but different endpoint tables therefore land in separate edge tables.
   */
  public static String generateEdgeTableName(String eTableBaseName, String srcTableName, String dstTableName) {
    return eTableBaseName + "#" + srcTableName + "->" + dstTableName;
  }

  @Override
  public GmGraphWithProperties mutate() {
    GraphBuilder graphBuilder = new GraphBuilder(true, false, true, true);

    // Only the main vertex and edge tables are read below, so multi-table sources are rejected up
    // front.
    if (source.isMultiTable()) {
      throw new IllegalStateException(ErrorMessages.getMessage("UNSUPPORTED_OP_ON_MULTITABLE_GRAPH"));
    }

    GmVertexTableWithProperties mainVertexTableWithProperties = source.getMainVertexTable();
    GmVertexTable mainVertexTable = mainVertexTableWithProperties.getVertexTable();
    // The source vertex indices 0..numVertices-1 index the two per-vertex arrays below.
    int numVertices = mainVertexTable.numVertices();

    // all the vertex table builders, one per vertex table
    Map<String, VertexTableBuilder> vertexTableBuilders = new HashMap<>();

    // for each vertex in source, save the corresponding vertex table builder, and the new vertex ID it'll have in the new table
    VertexTableBuilder[] vertexToVertexTableBuilder = new VertexTableBuilder[numVertices];
    // A new id is a position within its own table, so vertices in different tables can share an
    // id. Only the pair of builder and id identifies a vertex.
    int[] vertexToNewVertexId = new int[numVertices];

    addAllVerticesFromVertexTable(graphBuilder, numVertices, vertexTableBuilders, vertexToVertexTableBuilder, vertexToNewVertexId, mainVertexTableWithProperties);

    // Map each vertex table builder to each vertex table. Used to build each ET, to give it references to its VTs.
    Map<VertexTableBuilder, GmVertexTableWithProperties> vertexTableBuildersToTables = new HashMap<>();
    Map<EdgeTableBuilder, GmEdgeTableWithProperties> edgeTableBuildersToTables = new HashMap<>();

    // Besides returning tables by name, this fills vertexTableBuildersToTables, which the edge
    // build later needs to link each edge table to its built endpoint tables.
    Map<String, GmVertexTableWithProperties> vertexTablesWithProperties =
        graphBuilder.buildVertexTablesWithProperties(vertexTableBuildersToTables);
    // The builder objects stay referenced from vertexToVertexTableBuilder, which the edge pass
    // uses for table names and as map keys.
    AutoCloseableHelper.closeAll(vertexTableBuilders.values());

    // Dropping happens before optimize, so optimization only sees the properties that remain.
    dropRedundantVertexProperties(vertexTablesWithProperties);

    // Optimize vertices before creating the ETs.
    vertexTablesWithProperties.values().forEach(GmVertexTableWithProperties::optimize);

    // Add all edges, creating ETs on-demand (i.e. whenever we hit a new (eLabel, srcVTLabel, dstVTLabel) tuple.
    GmEdgeTableWithProperties mainEdgeTableWithProperties = source.getMainEdgeTable();

    // Keyed by the full name, base plus both endpoint table names, so each distinct triple gets
    // its own builder.
    Map<String, EdgeTableBuilder> eTableBuilders = new HashMap<>();

    // Reads the per-vertex arrays filled by addAllVerticesFromVertexTable to translate endpoints
    // into their new tables and ids.
    addAllEdgesFromEdgeTable(graphBuilder, vertexToVertexTableBuilder, vertexToNewVertexId, eTableBuilders,
        mainEdgeTableWithProperties);

    Map<String, GmEdgeTableWithProperties> edgeTablesWithProperties =
        graphBuilder.buildEdgeTablesWithProperties(vertexTableBuildersToTables, edgeTableBuildersToTables);
    AutoCloseableHelper.closeAll(eTableBuilders.values());

    // Runs after the edge tables are built, because the check scans the built tables' property
    // values.
    dropRedundantEdgeProperties(edgeTablesWithProperties);

    // Optimize edges
    edgeTablesWithProperties.values().forEach(GmEdgeTableWithProperties::optimize);

    GmGraphWithProperties resultGraph =
        graphBuilder.buildGraphWithPropertiesFromBuiltTables(vertexTablesWithProperties, edgeTablesWithProperties);

    return resultGraph;
  }

  /**
   * Every edge table receives every source edge property, typed IdType.INTEGER, whether or not its
   * edges use it. Properties that turn out all-default can be removed later. GmParseException is
   * wrapped because the lambda cannot throw checked exceptions.
   */
  private EdgeTableBuilder createEdgeTableBuilder(GraphBuilder graphBuilder, VertexTableBuilder srcVertexTableBuilder,
      VertexTableBuilder dstVertexTableBuilder, String edgeTableName, boolean preserveEdgeKeys, boolean loadEdgeLabel,
      Map<String, GmProperty<?>> propertiesWithNames) {
    LOG.debug("Add ET '{}'", edgeTableName);
    EdgeTableBuilder newEdgeTableBuilder =
        graphBuilder.getNewEdgeTableBuilder(edgeTableName, srcVertexTableBuilder, dstVertexTableBuilder,
            preserveEdgeKeys, loadEdgeLabel);
    // now add all the props to the new builder
    propertiesWithNames.forEach((propertyName, prop) -> {
      try {
        newEdgeTableBuilder.addEdgeProperty(propertyName, prop.getType(), null, IdType.INTEGER);
      } catch (GmParseException e) {
        throw new IllegalArgumentException(e);
      }
    });
    return newEdgeTableBuilder;
  }

  /**
   * When keys are preserved, the source edge's key is passed to the builder. Otherwise the builder
   * assigns the edge itself. The returned id is where the label and property values are written.
   */
  private long getNewEdgeId(boolean preserveEdgeKeys, EdgeTableBuilder edgeTableBuilder, GmEdgeTable edgeTable,
      long edgeId, int newSrcVertexIdx, int newDstVertexIdx) {
    long newId;
    if (preserveEdgeKeys) {
      newId = edgeTableBuilder.addEdge(edgeTable.edgeId2Key(edgeId), newSrcVertexIdx, newDstVertexIdx);
    } else {
      newId = edgeTableBuilder.addEdge(newSrcVertexIdx, newDstVertexIdx);
    }
    return newId;
  }

  private void addAllEdgesFromEdgeTable(GraphBuilder graphBuilder, VertexTableBuilder[] vertexToVertexTableBuilder,
      int[] vertexToNewVertexId, Map<String, EdgeTableBuilder> edgeTableBuilders,
      GmEdgeTableWithProperties edgeTableWithProps) {
    Map<String, GmProperty<?>> propertiesWithNames = edgeTableWithProps.getEdgePropertiesWithNames();
    List<GmProperty<?>> properties = edgeTableWithProps.getEdgeProps();
    GmEdgeTable edgeTable = edgeTableWithProps.getEdgeTable();
    long numEdges = edgeTable.numElements();
    GmStringProperty edgeLabels = edgeTableWithProps.getEdgeLabel();
    final boolean loadEdgeLabel = edgeLabels != null;

    // Edges are visited in source id order and appended to their table builder, so within each
    // table they keep their relative source order.
    for (long i = 0L; i < numEdges; i++) {
      int srcVertexIdx = edgeTable.getEdgeSource(i);
      int dstVertexIdx = edgeTable.getEdgeDestination(i);
      // Both endpoints must already have an entry from the vertex pass. That holds because every
      // index below numVertices was filled.
      VertexTableBuilder srcVertexTableBuilder = vertexToVertexTableBuilder[srcVertexIdx];
      VertexTableBuilder dstVertexTableBuilder = vertexToVertexTableBuilder[dstVertexIdx];

      int newSrcVertexIdx = vertexToNewVertexId[srcVertexIdx];
      int newDstVertexIdx = vertexToNewVertexId[dstVertexIdx];

      // A missing label array or a null label both become "", so those edges get the base name
      // chosen for "".
      String edgeLabel = (edgeLabels != null && edgeLabels.GET(i) != null) ? edgeLabels.GET(i) : "";
      String eTableBaseName = generateEdgeTableBaseName(edgeLabel);
      String edgeTableName =
          generateEdgeTableName(eTableBaseName, srcVertexTableBuilder.getVertexTableName(),
              dstVertexTableBuilder.getVertexTableName());

      final boolean preserveEdgeKeys = strategy.isPreserveEdgeKeys();
      // The first edge with a given name creates the builder with its endpoint builders. Because
      // the name encodes both vertex table names, later edges in that table have the same
      // endpoints.
      EdgeTableBuilder edgeTableBuilder = edgeTableBuilders.computeIfAbsent(edgeTableName, unused -> {
        return createEdgeTableBuilder(graphBuilder, srcVertexTableBuilder, dstVertexTableBuilder, edgeTableName,
            preserveEdgeKeys, loadEdgeLabel, propertiesWithNames);
      });

      long newId = getNewEdgeId(preserveEdgeKeys, edgeTableBuilder, edgeTable, i, newSrcVertexIdx, newDstVertexIdx);
      try {
        if (loadEdgeLabel) {
          edgeTableBuilder.addEdgeLabelValue(newId, edgeLabel);
        }
        // propIdx is a position in getEdgeProps. It relies on that list following the same order
        // as getEdgePropertiesWithNames, which declared the properties on the builder.
        int propIdx = 0;
        for (GmProperty<?> prop : properties) {
          edgeTableBuilder.addEdgePropertyValue(propIdx, newId, prop.GET(i));
          propIdx++;
        }
      } catch (GmParseException e) {
        throw new IllegalArgumentException(e);
      }
    }
  }

  /**
   * Declares every source vertex property on each new table, using the source key type as the
   * property id type. Parse errors are rethrown unchecked.
   */
  private VertexTableBuilder createVertexTableBuilder(GraphBuilder graphBuilder, String vertexTableName,
      IdType vertexIdType, boolean loadVertexLabels, Map<String, GmProperty<?>> propertiesWithNames) {
    LOG.debug("Add VT '{}'", vertexTableName);
    VertexTableBuilder newVertexTableBuilder =
        graphBuilder.getNewVertexTableBuilder(vertexTableName, vertexIdType, loadVertexLabels);
    // now add all the props to the new builder
    propertiesWithNames.forEach((propertyName, prop) -> {
      try {
        newVertexTableBuilder.addVertexProperty(propertyName, prop.getType(), null, vertexIdType);
      } catch (GmParseException e) {
        throw new IllegalArgumentException(e);
      }
    });
    return newVertexTableBuilder;
  }

  private void addAllVerticesFromVertexTable(GraphBuilder graphBuilder, int numVertices,
      Map<String, VertexTableBuilder> vertexTableBuilders, VertexTableBuilder[] vertexToVertexTableBuilder,
      int[] vertexToNewVertexId, GmVertexTableWithProperties vertexTableWithProps) {
    Map<String, GmProperty<?>> propertiesWithNames = vertexTableWithProps.getVertexPropertiesWithNames();
    List<GmProperty<?>> properties = vertexTableWithProps.getVertexProps();
    GmVertexTable vertexTable = vertexTableWithProps.getVertexTable();
    GmSetProperty<String> vertexLabels = vertexTableWithProps.getVertexLabels();
    // Each new vertex table keeps the source's key type, so the source keys from vertexIdToKey can
    // be added unchanged.
    IdType vertexIdType = vertexTableWithProps.getVertexTable().getVertexKeyType();
    final boolean loadVertexLabels = vertexLabels != null;

    for (int i = 0; i < numVertices; i++) {
      // Unlabeled vertices get an empty set. With no mapping and a null default, they are grouped
      // into a table named "".
      Set<String> vertexLabelsSet = (vertexLabels != null && vertexLabels.GET(i) != null) ?
          vertexLabels.GET(i) :
          new HashSet<>();
      String vertexTableName = generateVertexTableName(vertexLabelsSet);

      // The first vertex whose label set maps to a new name creates that table's builder. Later
      // vertices with the same name reuse it.
      VertexTableBuilder vertexTableBuilder = vertexTableBuilders.computeIfAbsent(vertexTableName, unused -> {
        return createVertexTableBuilder(graphBuilder, vertexTableName, vertexIdType, loadVertexLabels,
            propertiesWithNames);
      });

      // add vertex
      int newId = vertexTableBuilder.addVertex(vertexTable.vertexIdToKey(i));

      // add vertex labels and properties
      try {
        if (loadVertexLabels) {
          vertexTableBuilder.addVertexLabelsValue(newId, vertexLabelsSet);
        }
        // As with edges, the property index relies on getVertexProps matching the order used to
        // declare properties in createVertexTableBuilder.
        int propIdx = 0;
        for (GmProperty<?> prop : properties) {
          vertexTableBuilder.addVertexPropertyValue(propIdx, newId, prop.GET(i));
          propIdx++;
        }
      } catch (GmParseException e) {
        throw new IllegalArgumentException(e);
      }

      // Recorded so the edge pass can find the table and new index of each endpoint by its source
      // index.
      vertexToVertexTableBuilder[i] = vertexTableBuilder;
      vertexToNewVertexId[i] = newId;
    }
  }

  private void dropRedundantVertexProperties(Map<String, GmVertexTableWithProperties> tables) {
    // Maps a property name to the value that counts as its default. A property is dropped from a
    // table only when all of its values equal that value.
    Map<String, Object> propsToDropIfDefault = strategy.getVertexPropsToDropIfDefault();
    tables.forEach((name, table) -> dropPropertiesInTable(propsToDropIfDefault, name, table));
  }

  private void dropRedundantEdgeProperties(Map<String, GmEdgeTableWithProperties> tables) {
    Map<String, Object> propsToDropIfDefault = strategy.getEdgePropsToDropIfDefault();
    tables.forEach((name, table) -> dropPropertiesInTable(propsToDropIfDefault, name, table));
  }

  /**
   * Logs the property count and names before and after dropping, so the debug log shows what each
   * table lost.
   */
  private void dropPropertiesInTable(Map<String, Object> propsToDropIfDefault, String name,
      GmEntityTableWithProperties table) {
    LOG.debug("{} properties initially in table '{}': [{}]", table.getProperties().size(), name,
        table.getPropertiesWithNames().keySet().stream().collect(Collectors.joining(",")));
    doDropProperties(name, table, propsToDropIfDefault);
    LOG.debug("{} properties finally in table '{}': [{}]", table.getProperties().size(), name,
        table.getPropertiesWithNames().keySet().stream().collect(Collectors.joining(",")));
  }

  private void doDropProperties(String tableName, GmEntityTableWithProperties table,
      Map<String, Object> propsToDropIfDefault) {
    // Removal goes through this iterator, so entries can be deleted during the loop without a
    // ConcurrentModificationException.
    Iterator<Map.Entry<String, GmProperty<?>>> iterator = table.getPropertiesWithNames().entrySet().iterator();
    long numElements = table.getEntityTable().numElements();
    while (iterator.hasNext()) {
      Map.Entry<String, GmProperty<?>> cur = iterator.next();
      String propName = cur.getKey();
      // A missing key and a null value look the same here, so a property cannot be marked for
      // dropping with a null default.
      Object defaultValue = propsToDropIfDefault.get(propName);
      if (defaultValue == null) {
        LOG.debug("Keeping property '{}' in table {}: not specified to be dropped", propName, tableName);
        continue;
      }
      boolean drop = checkDropProperty(tableName, numElements, cur, defaultValue);

      GmProperty<?> propValue = cur.getValue();

      if (drop) {
        // The property is closed before its entry is removed, releasing its storage since nothing
        // else in this pass keeps it.
        propValue.close();
        iterator.remove();
      }
    }
  }


  /**
   * Returns true when every element equals defaultValue, and stops at the first mismatch. Example:
   * values [0,0,0] with default 0 drop the property, while [0,5,0] stops at index 1 and keep it.
   * With zero elements the loop never runs, so the property is dropped. equals also compares
   * types, so an Integer 0 does not match a Long 0, which is why the log prints both classes.
   */
  boolean checkDropProperty(String tableName, long numElements, Map.Entry<String, GmProperty<?>> curProperty,
      Object defaultValue) {
    String propName = curProperty.getKey();
    GmProperty<?> propValue = curProperty.getValue();
    boolean drop = true;
    for (long i = 0L; i < numElements; i++) {
      if (!propValue.GET(i).equals(defaultValue)) {
        LOG.debug("Keeping property '{}' in table {}: found non-default value '{}':{} (default is '{}':{})", propName,
            tableName, propValue.GET(i), propValue.GET(i).getClass(), defaultValue, defaultValue.getClass());
        drop = false;
        break;
      }
    }
    if (drop) {
      LOG.debug("Dropping property '{}' in table {} with single, default value '{}'", propName, tableName,
          defaultValue);
    }
    return drop;
  }
}
