package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.GmPropertyUtil;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Graph with properties object.
 */
public class GmGraphWithProperties implements GraphWithProperties {

  private static final Logger LOG = LoggerFactory.getLogger(GmGraphWithProperties.class);
  private final boolean isResourceOwner;

  public static final GmSetProperty<String> NO_VERTEX_LABELS = null;
  public static final GmStringProperty NO_EDGE_LABELS = null;

  private final GmGraph graph;

  protected final Map<String, GmVertexTableWithProperties> vertexTables;

  protected final GmVertexTableWithPropertiesDictionary vertexTableDictionary;

  protected final Map<String, GmEdgeTableWithProperties> edgeTables;

  protected final GmEdgeTableWithPropertiesDictionary edgeTableDictionary;

  @Deprecated
  public GmGraphWithProperties(DataStructureFactory dataStructureFactory) {
    this(new GmGraph(dataStructureFactory),
        Collections.emptyList(),
        Collections.emptyList(),
        NO_VERTEX_LABELS,
        NO_EDGE_LABELS);
  }

  /**
   * Main constructor to create a GmGraphWithProperties from a previously
   * constructed graph and vertex/edge tables.
   *
   * @param dataStructureFactory
   *     The data structure factory to use for graph creation
   * @param graph
   *     The graph structure.
   * @param vertexTables
   *     The vertex tables for this graph.
   * @param edgeTables
   *     The edge tables for this graph.
   */
  public GmGraphWithProperties(
      DataStructureFactory dataStructureFactory,
      GmGraph graph,
      Map<String, GmVertexTableWithProperties> vertexTables,
      Map<String, GmEdgeTableWithProperties> edgeTables) {
    this(dataStructureFactory, graph, vertexTables, edgeTables, true);
  }

  /**
   * Main constructor to create a GmGraphWithProperties from a previously
   * constructed graph and vertex/edge tables.
   *
   * @param dataStructureFactory
   *     The data structure factory to use for graph creation
   * @param graph
   *     The graph structure.
   * @param vertexTables
   *     The vertex tables for this graph.
   * @param edgeTables
   *     The edge tables for this graph.
   * @param isResourceOwner
   *     True if the returned graph owns its memory
   */
  public GmGraphWithProperties(
      DataStructureFactory dataStructureFactory,
      GmGraph graph,
      Map<String, GmVertexTableWithProperties> vertexTables,
      Map<String, GmEdgeTableWithProperties> edgeTables,
      boolean isResourceOwner) {
    // A LinkedHashMap keeps insertion order, so iteration over tables (copy, empower, close, size)
    // follows the order in which tables were added.
    this.vertexTables = new LinkedHashMap<>(); // order needed
    this.edgeTables = new LinkedHashMap<>(); // order needed
    this.isResourceOwner = isResourceOwner;
    this.graph = graph;
    // Tables are added before the dictionaries exist, so addVertexTable and addEdgeTable skip the
    // dictionary update here; the dictionaries are built afterwards from the graph's own table
    // dictionaries.
    vertexTables.forEach((String name, GmVertexTableWithProperties nt) -> addVertexTable(name, nt));
    edgeTables.forEach((String name, GmEdgeTableWithProperties et) -> addEdgeTable(name, et));

    // Both dictionaries are created last because they take this object and rely on the table maps
    // already being filled.
    this.vertexTableDictionary =
        new GmVertexTableWithPropertiesDictionary(this, graph.getVertexTableDictionary());
    this.edgeTableDictionary =
        new GmEdgeTableWithPropertiesDictionary(this, graph.getEdgeTableDictionary());
  }

  /**
   * Constructs GmGraphWithProperties from a homogeneous graph (single vertex table and edge table).
   *
   * @param graph
   *     the homogeneous graph.
   * @param nodeProps
   *     the vertex properties.
   * @param edgeProps
   *     the edge properties.
   * @param vertexLabels
   *     the vertex labels.
   * @param edgeLabel
   *     the edge label.
   * @param isResourceOwner
   *     flag indicating if graph memory belongs to the graph
   */
  @Deprecated
  public GmGraphWithProperties(
      GmGraph graph,
      PropertyMap nodeProps,
      PropertyMap edgeProps,
      GmSetProperty<String> vertexLabels,
      GmStringProperty edgeLabel,
      boolean isResourceOwner) {
    this.vertexTables = new LinkedHashMap<>(); // order needed
    this.edgeTables = new LinkedHashMap<>(); // order needed
    this.isResourceOwner = isResourceOwner;
    this.graph = graph;
    GmVertexTableWithProperties nodeTable =
        new GmVertexTableWithProperties(
            this.graph.getMainVertexTable(), nodeProps, vertexLabels, isResourceOwner);
    GmEdgeTableWithProperties edgeTable =
        new GmEdgeTableWithProperties(
            nodeTable,
            nodeTable,
            this.graph.getMainEdgeTable(),
            edgeProps,
            edgeLabel,
            isResourceOwner);
    // The homogeneous constructors register their single tables under the fixed names "V" and "E";
    // getMainVertexTable, getMainEdgeTable and isHeterogeneous look them up by exactly these
    // names.
    this.addVertexTable("V", nodeTable);
    this.addEdgeTable("E", edgeTable);
    this.vertexTableDictionary =
        new GmVertexTableWithPropertiesDictionary(this, graph.getVertexTableDictionary());
    this.edgeTableDictionary =
        new GmEdgeTableWithPropertiesDictionary(this, graph.getEdgeTableDictionary());
  }

  /**
   * Constructs GmGraphWithProperties from a homogeneous graph (single vertex table and edge table).
   *
   * @param graph
   *     the homogeneous graph.
   * @param nodeProps
   *     the vertex properties.
   * @param edgeProps
   *     the edge properties.
   * @param vertexLabels
   *     the vertex labels.
   * @param edgeLabel
   *     the edge label.
   */
  @Deprecated
  public GmGraphWithProperties(
      GmGraph graph,
      PropertyMap nodeProps,
      PropertyMap edgeProps,
      GmSetProperty<String> vertexLabels,
      GmStringProperty edgeLabel) {
    this(graph, nodeProps, edgeProps, vertexLabels, edgeLabel, true);
  }

  /**
   * Constructs homogeneous GmGraphWithProperties.
   *
   * @param graph
   *     the homogeneous graph.
   * @param nodeProps
   *     the vertex properties.
   * @param edgeProps
   *     the edge properties.
   * @param isResourceOwner
   *     flag indicating if graph memory belongs to the graph
   */
  @Deprecated
  public GmGraphWithProperties(
      GmGraph graph, PropertyMap nodeProps, PropertyMap edgeProps, boolean isResourceOwner) {
    this(graph, nodeProps, edgeProps, NO_VERTEX_LABELS, NO_EDGE_LABELS, isResourceOwner);
  }

  /**
   * Constructs homogeneous GmGraphWithProperties.
   *
   * @param graph
   *     the homogeneous graph.
   * @param nodeProps
   *     the vertex properties.
   * @param edgeProps
   *     the edge properties.
   */
  @Deprecated
  public GmGraphWithProperties(GmGraph graph, PropertyMap nodeProps, PropertyMap edgeProps) {
    this(graph, nodeProps, edgeProps, true);
  }

  /**
   * Constructs GmGraphWithProperties from a homogeneous graph (single vertex table and edge table).
   *
   * @param graph
   *     the homogeneous graph.
   * @param nodeProps
   *     the vertex properties.
   * @param edgeProps
   *     the edge properties.
   * @param vertexLabels
   *     the vertex labels.
   * @param edgeLabel
   *     the edge label.
   */
  @Deprecated
  public GmGraphWithProperties(
      GmGraph graph,
      List<GmProperty<?>> nodeProps,
      List<GmProperty<?>> edgeProps,
      GmSetProperty<String> vertexLabels,
      GmStringProperty edgeLabel) {
    this(graph, nodeProps, edgeProps, vertexLabels, edgeLabel, true);
  }

  /**
   * Constructs GmGraphWithProperties from a homogeneous graph (single vertex table and edge table).
   *
   * @param graph
   *     the homogeneous graph.
   * @param nodeProps
   *     the vertex properties.
   * @param edgeProps
   *     the edge properties.
   * @param vertexLabels
   *     the vertex labels.
   * @param edgeLabel
   *     the edge label.
   * @param isResourceOwner
   *     flag indicating if graph memory belongs to the graph
   */
  @Deprecated
  public GmGraphWithProperties(
      GmGraph graph,
      List<GmProperty<?>> nodeProps,
      List<GmProperty<?>> edgeProps,
      GmSetProperty<String> vertexLabels,
      GmStringProperty edgeLabel,
      boolean isResourceOwner) {
    this.vertexTables = new LinkedHashMap<>(); // order needed
    this.edgeTables = new LinkedHashMap<>(); // order needed
    this.isResourceOwner = isResourceOwner;
    this.graph = graph;
    GmVertexTableWithProperties nodeTable =
        new GmVertexTableWithProperties(
            this.graph.getMainVertexTable(), nodeProps, vertexLabels, isResourceOwner);
    GmEdgeTableWithProperties edgeTable =
        new GmEdgeTableWithProperties(
            nodeTable,
            nodeTable,
            this.graph.getMainEdgeTable(),
            edgeProps,
            edgeLabel,
            isResourceOwner);
    this.addVertexTable("V", nodeTable);
    this.addEdgeTable("E", edgeTable);

    this.vertexTableDictionary =
        new GmVertexTableWithPropertiesDictionary(this, graph.getVertexTableDictionary());
    this.edgeTableDictionary =
        new GmEdgeTableWithPropertiesDictionary(this, graph.getEdgeTableDictionary());
  }

  /**
   * Constructs GmGraphWithProperties from a homogeneous graph (single vertex table and edge table).
   *
   * @param graph
   *     the homogeneous graph.
   * @param vertexLabels
   *     the vertex labels.
   * @param edgeLabel
   *     the edge label.
   * @param nodeProps
   *     the vertex properties.
   * @param edgeProps
   *     the edge properties.
   */
  @Deprecated
  public GmGraphWithProperties(
      GmGraph graph,
      GmSetProperty<String> vertexLabels,
      GmStringProperty edgeLabel,
      PropertyMap nodeProps,
      PropertyMap edgeProps) {
    this(graph, vertexLabels, edgeLabel, nodeProps, edgeProps, true);
  }

  /**
   * Constructs GmGraphWithProperties from a homogeneous graph (single vertex table and edge table).
   *
   * @param graph
   *     the homogeneous graph.
   * @param vertexLabels
   *     the vertex labels.
   * @param edgeLabel
   *     the edge label.
   * @param nodeProps
   *     the vertex properties.
   * @param edgeProps
   *     the edge properties.
   * @param isResourceOwner
   *     flag indicating if graph memory belongs to the graph
   */
  @Deprecated
  public GmGraphWithProperties(
      GmGraph graph,
      GmSetProperty<String> vertexLabels,
      GmStringProperty edgeLabel,
      PropertyMap nodeProps,
      PropertyMap edgeProps,
      boolean isResourceOwner) {
    this.vertexTables = new LinkedHashMap<>(); // order needed
    this.edgeTables = new LinkedHashMap<>(); // order needed
    this.isResourceOwner = isResourceOwner;
    this.graph = graph;
    GmVertexTableWithProperties nodeTable =
        new GmVertexTableWithProperties(
            this.graph.getMainVertexTable(), nodeProps, vertexLabels, isResourceOwner);
    GmEdgeTableWithProperties edgeTable =
        new GmEdgeTableWithProperties(
            nodeTable,
            nodeTable,
            this.graph.getMainEdgeTable(),
            edgeProps,
            edgeLabel,
            isResourceOwner);
    this.addVertexTable("V", nodeTable);
    this.addEdgeTable("E", edgeTable);

    this.vertexTableDictionary =
        new GmVertexTableWithPropertiesDictionary(this, graph.getVertexTableDictionary());
    this.edgeTableDictionary =
        new GmEdgeTableWithPropertiesDictionary(this, graph.getEdgeTableDictionary());
  }

  /**
   * Constructs homogeneous GmGraphWithProperties.
   *
   * @param graph
   *     the homogeneous graph.
   * @param nodeProps
   *     the vertex properties.
   * @param edgeProps
   *     the edge properties.
   */
  @Deprecated
  public GmGraphWithProperties(
      GmGraph graph, List<GmProperty<?>> nodeProps, List<GmProperty<?>> edgeProps) {
    this(graph, nodeProps, edgeProps, true);
  }

  /**
   * Constructs homogeneous GmGraphWithProperties.
   *
   * @param graph
   *     the homogeneous graph.
   * @param nodeProps
   *     the vertex properties.
   * @param edgeProps
   *     the edge properties.
   * @param isResourceOwner
   *     flag indicating if graph memory belongs to the graph
   */
  @Deprecated
  public GmGraphWithProperties(
      GmGraph graph,
      List<GmProperty<?>> nodeProps,
      List<GmProperty<?>> edgeProps,
      boolean isResourceOwner) {
    this(graph, nodeProps, edgeProps, NO_VERTEX_LABELS, NO_EDGE_LABELS, isResourceOwner);
  }

  /**
   * Adds a vertex table.
   *
   * @param name
   *     the name of the vertex table.
   * @param table
   *     the vertex table to add.
   */
  public void addVertexTable(String name, GmVertexTableWithProperties table) {
    if (name == null) {
      // A null name becomes "anonymous_" plus the current table count, e.g. the third unnamed
      // table added to a map holding two gets "anonymous_2". If a table already holds that name,
      // put replaces it.
      name = "anonymous_" + vertexTables.values().size();
    }
    // A table already present under any name is not added again, so adding the same table twice
    // keeps its first name. The check is a linear scan over the values.
    if (!vertexTables.values().contains(table)) {
      vertexTables.put(name, table);
      // The dictionary is null while a constructor is still running; afterwards each new table
      // also gets its code word from the graph's vertex table dictionary.
      if (vertexTableDictionary != null) {
        int tableIndex = graph.getVertexTableDictionary().getCodeWord(table.getEntityTable());
        vertexTableDictionary.putIfAbsent(table, tableIndex);
      }
    }
  }

  public void addVertexTable(GmVertexTableWithProperties table) {
    addVertexTable(null, table);
  }

  /**
   * Adds an edge table.
   *
   * @param name
   *     the name of the edge table.
   * @param table
   *     the edge table to add.
   */
  public void addEdgeTable(String name, GmEdgeTableWithProperties table) {
    if (name == null) {
      name = "anonymous_" + edgeTables.values().size();
    }
    if (!edgeTables.values().contains(table)) {
      edgeTables.put(name, table);
      if (edgeTableDictionary != null) {
        int tableIndex = graph.getEdgeTableDictionary().getCodeWord(table.getEntityTable());
        edgeTableDictionary.putIfAbsent(table, tableIndex);
      }
    }
    // The source and destination links are registered even when the table was already present, so
    // adding the same edge table twice calls these again.
    table.getSourceTable().addEdgeTableWhereSource(table);
    table.getDestinationTable().addEdgeTableWhereDestination(table);
  }

  public void addEdgeTable(GmEdgeTableWithProperties table) {
    addEdgeTable(null, table);
  }

  /**
   * Checks whether the graph has more than one vertex table or more than one edge table.
   *
   * @return True if it has multiple vertex/ edge tables. False otherwise.
   */
  public boolean isMultiTable() {
    return vertexTables.size() > 1 || edgeTables.size() > 1;
  }

  /**
   * Checks whether the graph is multi-table or lacks the main vertex or edge table.
   *
   * @return True if the graph is heterogeneous. False otherwise.
   */
  public boolean isHeterogeneous() {
    if (this.isMultiTable()) {
      return true;
    }

    // A single-table graph still counts as heterogeneous when its tables are not named "V" and
    // "E", as with tables added under other or anonymous names.
    return vertexTables.get("V") == null || edgeTables.get("E") == null;
  }

  public GmVertexTableWithPropertiesDictionary getVertexTableWithPropertiesDictionary() {
    return vertexTableDictionary;
  }

  public GmEdgeTableWithPropertiesDictionary getEdgeTableWithPropertiesDictionary() {
    return edgeTableDictionary;
  }

  /**
   * Retrieve vertex table with properties that has name "V".
   *
   * @return The GmVertexTableWithProperties table
   */
  @Deprecated
  public GmVertexTableWithProperties getMainVertexTable() {
    return vertexTables.get("V");
  }

  /**
   * Retrieve edge table with properties that has name "E".
   *
   * @return The GmEdgeTableWithProperties table
   */
  @Deprecated
  public GmEdgeTableWithProperties getMainEdgeTable() {
    return edgeTables.get("E");
  }

  /**
   * Throws an UnsupportedOperationException exception if this is a multi table {@link
   * GmGraphWithProperties}.
   */
  public final void throwIfMultiTable() {
    // The deprecated single-table accessors call this first, because with several tables there is
    // no single main table to answer for the whole graph.
    if (isMultiTable()) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_OP_ON_MULTITABLE_GRAPH"));
    }
  }

  /**
   * Constructs a GmGraphWithProperties backed by a GmGraph without properties.
   *
   * @param graph
   *     the graph without properties.
   * @param vertexLabels
   *     the vertex labels.
   * @param edgeLabel
   *     the edge labels.
   */
  @Deprecated
  public GmGraphWithProperties(
      GmGraph graph, GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel) {
    this(graph, Collections.<GmProperty<?>>emptyList(), Collections.<GmProperty<?>>emptyList(), vertexLabels, edgeLabel);
  }

  @Override
  public GmGraph getGraph() {
    return graph;
  }

  /**
   * The live map is returned, so callers that change it change this graph's tables directly and
   * bypass the dictionaries.
   */
  public Map<String, GmVertexTableWithProperties> getVertexTablesWithNames() {
    return vertexTables;
  }

  public List<GmVertexTableWithProperties> getVertexTables() {
    // A snapshot copy is returned; later additions to the graph do not show in it, and the list
    // itself cannot be modified.
    return Collections.unmodifiableList(new ArrayList<>(vertexTables.values()));
  }

  public Map<String, GmEdgeTableWithProperties> getEdgeTablesWithNames() {
    return edgeTables;
  }

  public List<GmEdgeTableWithProperties> getEdgeTables() {
    return Collections.unmodifiableList(new ArrayList<>(edgeTables.values()));
  }

  @Override
  @Deprecated
  public List<GmProperty<?>> getNodeProps() {
    throwIfMultiTable();
    // With at most one vertex table but none named "V", getMainVertexTable returns null and this
    // call throws a NullPointerException.
    return this.getMainVertexTable().getVertexProps();
  }

  /**
   * Get node properties.
   *
   * @return The node properties.
   */
  @Deprecated
  public List<GmProperty<?>> getVertexProps() {
    return getNodeProps();
  }

  /**
   * Get node properties and their names.
   *
   * @return The node properties and their names.
   */
  @Deprecated
  public PropertyMap getVertexPropertiesWithNames() {
    throwIfMultiTable();
    return this.getMainVertexTable().getVertexPropertiesWithNames();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Deprecated
  public List<GmProperty<?>> getEdgeProps() {
    throwIfMultiTable();
    return this.getMainEdgeTable().getEdgeProps();
  }

  /**
   * Get edge properties and their names.
   *
   * @return The edge properties and their names.
   */
  @Deprecated
  public PropertyMap getEdgePropertiesWithNames() {
    throwIfMultiTable();
    return this.getMainEdgeTable().getEdgePropertiesWithNames();
  }

  /**
   * Add a node property and its name.
   *
   * @param propertyName
   *     The name of the property to add
   * @param property
   *     The node property
   */
  public void addVertexPropertyByName(String propertyName, GmProperty<?> property) {
    // This writes into the main vertex table's property map, so it throws on a multi-table graph
    // like the getters it uses.
    this.getVertexPropertiesWithNames().put(propertyName, property);
  }

  /**
   * Add an edge property and its name.
   *
   * @param propertyName
   *     The name of the property to add
   * @param property
   *     The edge property
   */
  public void addEdgePropertyByName(String propertyName, GmProperty<?> property) {
    this.getEdgePropertiesWithNames().put(propertyName, property);
  }

  /**
   * Get node property by name.
   *
   * @param propertyName
   *     The name of the property to retrieve
   * @return The node property
   */
  public GmProperty<?> getVertexPropertyByName(String propertyName) {
    return this.getVertexPropertiesWithNames().get(propertyName);
  }

  /**
   * Get edge property by name.
   *
   * @param propertyName
   *     The name of the property to retrieve
   * @return The edge property
   */
  public GmProperty<?> getEdgePropertyByName(String propertyName) {
    return this.getEdgePropertiesWithNames().get(propertyName);
  }

  /**
   * Get the vertex labels property.
   *
   * @return The vertex labels property
   */
  @Override
  @Deprecated
  public GmSetProperty<String> getVertexLabels() {
    throwIfMultiTable();
    return this.getMainVertexTable().getVertexLabels();
  }

  /**
   * Get the edge label property.
   *
   * @return The edge label property
   */
  @Override
  @Deprecated
  public GmStringProperty getEdgeLabel() {
    throwIfMultiTable();
    return this.getMainEdgeTable().getEdgeLabel();
  }

  @Override
  public void close() {
    if (isResourceOwner) {}
    // The graph is closed before the vertex and edge tables. Tables are closed whether or not this
    // object owns its resources.
    AutoCloseableHelper.closeAll(graph);
    for (GmVertexTableWithProperties nodeTable : vertexTables.values()) {
      nodeTable.close();
    }
    for (GmEdgeTableWithProperties edgeTable : edgeTables.values()) {
      edgeTable.close();
    }
  }

  /**
   * Compare a vertex from a vertex table in this graph to another vertex from another vertex table
   * in this graph.
   *
   * @param tableA
   *     The first vertex table
   * @param indexA
   *     The first vertex index
   * @param tableB
   *     The second vertex table
   * @param indexB
   *     The second vertex index
   * @return integer value that is less than zero if the node from the first table is smaller than
   *     the node from the second table, equal to zero if they are equal, and greater than zero if
   *     the node from the first table is greater than the node from the second table
   */
  public int compare(
      GmVertexTableWithProperties tableA,
      int indexA,
      GmVertexTableWithProperties tableB,
      int indexB) {
    return graph.compare(
        tableA.getEntityTable(), indexA, tableB.getEntityTable(), indexB);
  }

  /**
   * Compare a edge from an edge table in this graph to another edge from another edge table in this
   * graph.
   *
   * @param tableA
   *     The first edge table
   * @param indexA
   *     The first edge index
   * @param tableB
   *     The second edge table
   * @param indexB
   *     The second edge index
   * @return integer value that is less than zero if the edge from the first table is smaller than
   *     the edge from the second table, equal to zero if they are equal, and greater than zero if
   *     the edge from the first table is greater than the edge from the second table
   */
  public int compare(
      GmEdgeTableWithProperties tableA,
      long indexA,
      GmEdgeTableWithProperties tableB,
      long indexB) {
    return graph.compare(
        tableA.getEntityTable(), indexA, tableB.getEntityTable(), indexB);
  }

  /**
   * Invalidates all caches associated with this graph.
   */
  public void invalidateCaches() {

    graph.invalidateCaches();
    // The graph's caches are cleared first, then those of every vertex table and every edge table.
    vertexTables.values().forEach(GmEntityTableWithProperties::invalidateCaches);
    edgeTables.values().forEach(GmEntityTableWithProperties::invalidateCaches);
  }

  /**
   * Empower the graph by adding auxiliary data structures.
   *
   * @param doSemiSort
   *     Perform the semi-sorting of each neighbor list
   * @param createReverseEdges
   *     Construct reverse edges.
   * @param generateDegreeCaches
   *     Generate degree caches
   */
  public void empower(
      boolean doSemiSort, boolean createReverseEdges, boolean generateDegreeCaches) {
    LOG.info("Empowering graph...");

    // Edge tables are empowered before vertex tables, so when degree caches are generated the
    // reverse edges, if requested, already exist.
    this.getEdgeTables().forEach(
        edgeTable -> edgeTable.empower(doSemiSort, createReverseEdges));

    this.getVertexTables().forEach(
        vertexTable -> vertexTable.empower(generateDegreeCaches));
  }

  /**
   * Optimize the internal data structures of all entity tables such that the memory footprint is as
   * small as possible.
   */
  public void optimize() {
    vertexTables.values().forEach(GmVertexTableWithProperties::optimize);
    edgeTables.values().forEach(GmEdgeTableWithProperties::optimize);
  }

  @Override
  public long getSizeInBytes() {
    long nodeTablesSize = 0;
    for (GmVertexTableWithProperties nodeTable : vertexTables.values()) {
      nodeTablesSize += nodeTable.getSizeInBytes();
    }
    long edgeTablesSize = 0;
    for (GmEdgeTableWithProperties edgeTable : edgeTables.values()) {
      edgeTablesSize += edgeTable.getSizeInBytes();
    }
    // Only table sizes are summed; the size of the GmGraph held in graph is not counted here.
    LOG.info("Graph size in bytes: node tables " + nodeTablesSize + "B, edge tables "
        + edgeTablesSize + "B");
    return nodeTablesSize + edgeTablesSize;
  }

  /**
   * Makes a copy of this graph.
   *
   * @return The copy of this graph.
   */
  public GmGraphWithProperties copy() {
    return copy(graph.getArrayFactory());
  }

  /**
   * Makes a copy of this graph.
   *
   * @param dataStructureFactory
   *     The data structure factory to use for the data structures of the copied graph.
   * @return The copy of this graph.
   */
  public GmGraphWithProperties copy(DataStructureFactory dataStructureFactory) {
    return copy(dataStructureFactory, true);
  }

  /**
   * Makes a copy of this graph.
   *
   * @param dataStructureFactory
   *     The data structure factory to use for the data structures of the copied graph.
   * @param deepCopy
   *     Set to true if all data should be copied.
   * @return The copy of this graph.
   */
  public GmGraphWithProperties copy(DataStructureFactory dataStructureFactory, boolean deepCopy) {
    return copy(dataStructureFactory, null, null, deepCopy);
  }

  /**
   * Makes a copy of this graph.
   *
   * @param dataStructureFactory
   *     The data structure factory to use for the data structures of the copied graph.
   * @param oldNodeTablesToNewNodeTables
   *     An empty map that will be filled with entries mapping the nodes tables of this graph to the
   *     node tables of the copied graph.
   * @param oldEdgeTablesToNewEdgeTables
   *     An empty map that will be filled with entries mapping the edge tables of this graph to the
   *     edge tables of the copied graph.
   * @param deepCopy
   *     Set to true if all data should be copied.
   * @return The copy of this graph.
   */
  public GmGraphWithProperties copy(
      DataStructureFactory dataStructureFactory,
      LinkedHashMap<GmVertexTableWithProperties, GmVertexTableWithProperties>
          oldNodeTablesToNewNodeTables,
      LinkedHashMap<GmEdgeTableWithProperties, GmEdgeTableWithProperties>
          oldEdgeTablesToNewEdgeTables,
      boolean deepCopy) {
    // A null vertex map is replaced with a local one, because the edge loop needs old-to-new
    // vertex table lookups. A null edge map is simply not filled.
    if (null == oldNodeTablesToNewNodeTables) {
      oldNodeTablesToNewNodeTables = new LinkedHashMap<>();
    }

    Map<String, GmVertexTableWithProperties> vertexTableWithProperties = new LinkedHashMap<>();

    for (Map.Entry<String, GmVertexTableWithProperties> v :
      this.vertexTables.entrySet()) {
      String sourceName = v.getKey();
      GmVertexTableWithProperties sourceVertexTable = v.getValue();
      GmVertexTableWithProperties vertexTable;
      if (deepCopy) {
        vertexTable = sourceVertexTable.copy(dataStructureFactory);
      } else {
        vertexTable = sourceVertexTable.shallowCopy(dataStructureFactory);
      }
      // Every vertex table must be copied and recorded before any edge table, since each edge copy
      // is wired to the new copies of its source and destination tables.
      oldNodeTablesToNewNodeTables.put(sourceVertexTable, vertexTable);
      vertexTableWithProperties.put(sourceName, vertexTable);
    }

    Map<String, GmEdgeTableWithProperties> edgeTablesWithProperties = new LinkedHashMap<>();

    for (Map.Entry<String, GmEdgeTableWithProperties> e : this.edgeTables.entrySet()) {
      String sourceName = e.getKey();
      GmEdgeTableWithProperties sourceEdgeTable = e.getValue();
      GmVertexTableWithProperties oldSourceTable = sourceEdgeTable.getSourceTable();
      GmVertexTableWithProperties oldDestinationTable = sourceEdgeTable.getDestinationTable();
      // Lookup is by table identity from the map filled above; an edge table whose endpoint is not
      // one of this graph's vertex tables yields null here and fails below.
      GmVertexTableWithProperties sourceTable = oldNodeTablesToNewNodeTables.get(oldSourceTable);
      GmVertexTableWithProperties destinationTable =
          oldNodeTablesToNewNodeTables.get(oldDestinationTable);
      GmEdgeTableWithProperties edgeTable;
      if (deepCopy) {
        edgeTable = sourceEdgeTable.copy(dataStructureFactory, sourceTable, destinationTable);
      } else {
        edgeTable = sourceEdgeTable.shallowCopy(dataStructureFactory, sourceTable, destinationTable);
      }
      if (oldEdgeTablesToNewEdgeTables != null) {
        oldEdgeTablesToNewEdgeTables.put(sourceEdgeTable, edgeTable);
      }
      // The new edge table is registered with its new vertex tables at the properties level here,
      // and at the plain table level in the loop further down.
      sourceTable.addEdgeTableWhereSource(edgeTable);
      destinationTable.addEdgeTableWhereDestination(edgeTable);
      edgeTablesWithProperties.put(sourceName, edgeTable);
    }

    List<GmVertexTable> vertexTables =
        vertexTableWithProperties.values().stream()
            .map(vertexTable -> vertexTable.getVertexTable())
            .collect(Collectors.toList());
    List<GmEdgeTable> edgeTables =
        edgeTablesWithProperties.values().stream()
            .map(edgeTable_ -> edgeTable_.getEdgeTable())
            .collect(Collectors.toList());

    for (GmEdgeTable edgeTable : edgeTables) {
      GmVertexTable sourceNodeTable = edgeTable.getSourceTable();
      GmVertexTable destinationNodeTable = edgeTable.getDestinationTable();
      sourceNodeTable.addEdgeTableWhereSource(edgeTable);
      destinationNodeTable.addEdgeTableWhereDestination(edgeTable);
    }

    // The deepCopy flag is passed on as the ownership flag: a deep copy owns its memory, a shallow
    // copy does not.
    GmGraph newGraph = new GmGraph(dataStructureFactory, vertexTables, edgeTables, deepCopy);
    return new GmGraphWithProperties(
        dataStructureFactory,
        newGraph,
        vertexTableWithProperties,
        edgeTablesWithProperties,
        deepCopy);
  }

  /**
   * Makes a shallow copy of this graph.
   */
  public GmGraphWithProperties shallowCopy() {
    // The copy uses the same array factory as this graph.
    return shallowCopy(graph.getArrayFactory());
  }

  /**
   * Makes a shallow copy of this graph.
   */
  public GmGraphWithProperties shallowCopy(
      LinkedHashMap<GmVertexTableWithProperties, GmVertexTableWithProperties>
          oldNodeTablesToNewNodeTables,
      LinkedHashMap<GmEdgeTableWithProperties, GmEdgeTableWithProperties>
          oldEdgeTablesToNewEdgeTables) {
    return shallowCopy(
        graph.getArrayFactory(), oldNodeTablesToNewNodeTables, oldEdgeTablesToNewEdgeTables);
  }

  /**
   * Makes a shallow copy of this graph.
   *
   * @param dataStructureFactory
   *     The data structure factory to use for the data structures of the copied graph.
   * @return The copy of this graph.
   */
  public GmGraphWithProperties shallowCopy(DataStructureFactory dataStructureFactory) {
    // Shallow copies run through the same copy path with deepCopy set to false, so vertex and edge
    // tables are copied with shallowCopy.
    return copy(dataStructureFactory, false);
  }

  /**
   * Makes a shallow copy of this graph.
   *
   * @param dataStructureFactory
   *     The data structure factory to use for the data structures of the copied graph.
   * @param oldNodeTablesToNewNodeTables
   *     An empty map that will be filled with entries mapping the nodes tables of this graph to the
   *     node tables of the copied graph.
   * @param oldEdgeTablesToNewEdgeTables
   *     An empty map that will be filled with entries mapping the edge tables of this graph to the
   *     edge tables of the copied graph.
   * @return The copy of this graph.
   */
  public GmGraphWithProperties shallowCopy(
      DataStructureFactory dataStructureFactory,
      LinkedHashMap<GmVertexTableWithProperties, GmVertexTableWithProperties>
          oldNodeTablesToNewNodeTables,
      LinkedHashMap<GmEdgeTableWithProperties, GmEdgeTableWithProperties>
          oldEdgeTablesToNewEdgeTables) {
    return copy(
        dataStructureFactory,
        oldNodeTablesToNewNodeTables,
        oldEdgeTablesToNewEdgeTables,
        false);
  }

  @SuppressWarnings("unchecked")
  private static <T, P extends GmProperty<T>> P cloneProperty(
      DataStructureFactory dataStructureFactory, P property) {
    // A null property, such as an absent label property, is passed through as null rather than
    // cloned.
    if (property == null) {
      return null;
    }
    return (P) GmPropertyUtil.clonePropertyParallel(dataStructureFactory, property);
  }

  private static List<GmProperty<?>> cloneProperties(
      DataStructureFactory dataStructureFactory, List<GmProperty<?>> props) {
    return props.stream()
        .map(prop -> GmPropertyUtil.clonePropertyParallel(dataStructureFactory, prop))
        .collect(Collectors.toList());
  }

  /**
   * The graph is checked first, then every vertex table, then every edge table.
   */
  public void validate() {
    graph.validate();
    for (GmVertexTableWithProperties vertexTableWithProperties : vertexTables.values()) {
      vertexTableWithProperties.validate();
    }
    for (GmEdgeTableWithProperties edgeTableWithProperties : edgeTables.values()) {
      edgeTableWithProperties.validate();
    }
  }
}
