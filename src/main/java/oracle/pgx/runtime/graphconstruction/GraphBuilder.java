package oracle.pgx.runtime.graphconstruction;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.StaticConfig;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.mutation.Undirect;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides infrastructure and convenience methods for loading of graph data (or constructing data in memory).
 * <p>
 * <b>Expected workflow :</b>
 *
 * <pre>
 * 1) For each vertex property, add a column.
 * 2) For each edge property, add a column.
 * 3) Load vertices into the builder, adding their key and properties if any.
 * 4) Load edges into the builder, adding their key, src, dst and properties if any.
 * 5) Call build() to create a GmGraph.
 * 6) Do operations on the graph
 * </pre>
 * <p>
 * <b>Invariants</b>:
 * <ul>
 * <li>Vertex and Edge IDs are per-table, and start at 0 (important for auto-allocated keys).</li>
 * </ul>
 *
 */
public final class GraphBuilder implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(GraphBuilder.class);

    /**
     * Read once when the class loads, so changing the static config later does not affect builders
     * in the same JVM.
     */
    private static final boolean IS_LIMIT_GRAPH_SIZE = StaticConfig.get().isLimitGraphSize();
    private static final int MAX_NUM_EDGES = StaticConfig.get().getMaxNumEdges();

    private final List<VertexTableBuilder> vertexTableBuilders;
    private final List<EdgeTableBuilder> edgeTableBuilders;
    private final DataStructureFactory dataStructureFactory;
    private final List<GraphBuilderListener> listeners;
    private final DateFormat dateFormat;

    /**
     * Defaults that every edge table builder gets, whether made here or later, so tables built at
     * different times behave alike.
     */
    private boolean semiSort = true;
    private boolean createReverseEdges = true;
    private boolean makeUndirected = false;

    /**
     * Construct a {@link GraphBuilder}.
     *
     * @param noDefaultTables
     *         if default, empty vertex and edge table builders should not be constructed
     */
    public GraphBuilder(boolean noDefaultTables) {
        // Uses the default factory, integer vertex keys, no listeners and the default date format,
        // but passes noDefaultTables through.
        this(noDefaultTables, DataStructureFactoryUtils.getDataStructureFactory(), IdType.INTEGER,
                Collections.emptyList(), PropertyType.getDefaultDateFormat());
    }

    /**
     * Construct an {@link GraphBuilder} without listener
     */
    public GraphBuilder() {
        this(DataStructureFactoryUtils.getDataStructureFactory(), IdType.INTEGER, Collections.emptyList(),
                PropertyType.getDefaultDateFormat());
    }

    /**
     * Construct an {@link GraphBuilder} without edge index.
     *
     * @param noDefaultTables
     *         if default, empty vertex and edge table builders should not be constructed
     * @param dataStructureFactory
     *         data structure factory to use
     * @param nodeKeyType
     *         node key type
     * @param listener
     *         listener
     * @param dateFormat
     *         A date format used to read the data source. It should be a joined Date/DateTime. It can be null, in
     *         that case a default format is used.
     */
    public GraphBuilder(
        boolean noDefaultTables,
        DataStructureFactory dataStructureFactory,
        IdType nodeKeyType,
        List<GraphBuilderListener> listener,
        DateFormat dateFormat
    ) {
        this(noDefaultTables, dataStructureFactory, nodeKeyType, listener, dateFormat, false);
    }

    /**
     * Construct an {@link GraphBuilder} without edge index.
     *
     * @param dataStructureFactory
     *         data structure factory to use
     * @param nodeKeyType
     *         node key type
     * @param listener
     *         listener
     * @param dateFormat
     *         A date format used to read the data source. It should be a joined Date/DateTime. It can be null, in
     *         that case a default format is used.
     */
    public GraphBuilder(
        DataStructureFactory dataStructureFactory,
        IdType nodeKeyType,
        List<GraphBuilderListener> listener,
        DateFormat dateFormat
    ) {
        this(dataStructureFactory, nodeKeyType, listener, dateFormat, false);
    }

    /**
     * Construct an {@link GraphBuilder} without edge index.
     *
     * @param noDefaultTables
     *         if default, empty vertex and edge table builders should not be constructed
     * @param dataStructureFactory
     *         data structure factory to use
     * @param nodeKeyType
     *         node key type
     * @param listener
     *         listener
     * @param dateFormat
     *         A date format used to read the data source. It should be a joined Date/DateTime. It can be null, in
     *         that case a default format is used.
     * @param hasEdgeKeys
     *         true if the builder uses edge keys
     */
    public GraphBuilder(
        boolean noDefaultTables,
        DataStructureFactory dataStructureFactory,
        IdType nodeKeyType,
        List<GraphBuilderListener> listener,
        DateFormat dateFormat,
        boolean hasEdgeKeys
    ) {
        this(
            noDefaultTables, dataStructureFactory, nodeKeyType, listener, dateFormat, hasEdgeKeys, false, false
        );
    }

    /**
     * Construct an {@link GraphBuilder} without edge index.
     *
     * @param dataStructureFactory
     *         data structure factory to use
     * @param nodeKeyType
     *         node key type
     * @param listener
     *         listener
     * @param dateFormat
     *         A date format used to read the data source. It should be a joined Date/DateTime. It can be null, in
     *         that case a default format is used.
     * @param hasEdgeKeys
     *         true if the builder uses edge keys
     */
    public GraphBuilder(
        DataStructureFactory dataStructureFactory,
        IdType nodeKeyType,
        List<GraphBuilderListener> listener,
        DateFormat dateFormat,
        boolean hasEdgeKeys
    ) {
        this(dataStructureFactory, nodeKeyType, listener, dateFormat, hasEdgeKeys, false, false);
    }

    /**
     * Construct an {@link GraphBuilder} without edge index.
     *
     * @param noDefaultTables
     *         if default, empty vertex and edge table builders should not be constructed
     * @param hasEdgeKeys
     *         true if the builder uses edge keys
     * @param loadVertexLabels
     *         true if the builder uses vertex label
     * @param loadEdgeLabel
     *         true if the builder uses edge labels
     */
    public GraphBuilder(
        boolean noDefaultTables,
        boolean hasEdgeKeys,
        boolean loadVertexLabels,
        boolean loadEdgeLabel
    ) {
        this(
            noDefaultTables, DataStructureFactoryUtils.getDataStructureFactory(), IdType.INTEGER,
            Collections.emptyList(), PropertyType.getDefaultDateFormat(), hasEdgeKeys, loadVertexLabels, loadEdgeLabel
        );
    }

    /**
     * Construct an {@link GraphBuilder} with default data structure factory and without edge index and listener.
     *
     * @param hasEdgeKeys
     *         true if the builder uses edge keys
     * @param loadVertexLabels
     *         true if the builder uses vertex label
     * @param loadEdgeLabel
     *         true if the builder uses edge labels
     */
    public GraphBuilder(boolean hasEdgeKeys, boolean loadVertexLabels, boolean loadEdgeLabel) {
        this(
            DataStructureFactoryUtils.getDataStructureFactory(), IdType.INTEGER, Collections.emptyList(),
            PropertyType.getDefaultDateFormat(), hasEdgeKeys, loadVertexLabels, loadEdgeLabel
        );
    }

    /**
     * Construct an {@link GraphBuilder} with the default vertex and edge table builders.
     *
     * @param dataStructureFactory
     *         data structure factory to use
     * @param nodeKeyType
     *         node key type
     * @param listener
     *         listener
     * @param dateFormat
     *         A date format used to read the data source. It should be a joined Date/DateTime. It can be null, in
     *         that case a default format is used.
     * @param hasEdgeKeys
     *         true if the builder uses edge keys
     * @param loadVertexLabels
     *         true if the builder uses vertex label
     * @param loadEdgeLabel
     *         true if the builder uses edge labels
     */
    public GraphBuilder(
        DataStructureFactory dataStructureFactory,
        IdType nodeKeyType,
        List<GraphBuilderListener> listener,
        DateFormat dateFormat,
        boolean hasEdgeKeys,
        boolean loadVertexLabels,
        boolean loadEdgeLabel
    ) {
        this(
            false, dataStructureFactory, nodeKeyType, listener, dateFormat, hasEdgeKeys, loadVertexLabels,
            loadEdgeLabel
        );
    }

    /**
     * Construct an {@link GraphBuilder} with labels.
     *
     * @param noDefaultTables
     *         if true, the builder does not contain the V and E default vertex and edge table builders
     * @param dataStructureFactory
     *         data structure factory to use
     * @param nodeKeyType
     *         node key type
     * @param listener
     *         listener
     * @param dateFormat
     *         A date format used to read the data source. It should be a joined Date/DateTime. It can be null, in
     *         that case a default format is used.
     * @param hasEdgeKeys
     *         true if the builder uses edge keys
     * @param loadVertexLabels
     *         true if the builder uses vertex label
     * @param loadEdgeLabel
     *         true if the builder uses edge labels
     */
    public GraphBuilder(
        boolean noDefaultTables,
        DataStructureFactory dataStructureFactory,
        IdType nodeKeyType,
        List<GraphBuilderListener> listener,
        DateFormat dateFormat,
        boolean hasEdgeKeys,
        boolean loadVertexLabels,
        boolean loadEdgeLabel
    ) {
        // Both lists keep insertion order; when the default tables are made they sit at index 0,
        // and the main builder getters depend on that.
        vertexTableBuilders = new ArrayList<>();
        edgeTableBuilders = new ArrayList<>();

        if (!noDefaultTables) {
            // The default edge table uses this one vertex table builder as both source and
            // destination, so every edge added through the main table links two vertices of table
            // "V".
            VertexTableBuilder mainVertexTableBuilder = new VertexTableBuilder(
                "V", dataStructureFactory, nodeKeyType, listener, dateFormat, loadVertexLabels
            );
            vertexTableBuilders.add(mainVertexTableBuilder);

            EdgeTableBuilder mainEdgeTableBuilder = new EdgeTableBuilder(
                "E", dataStructureFactory, mainVertexTableBuilder, mainVertexTableBuilder,
                listener, dateFormat, hasEdgeKeys, loadEdgeLabel
            );
            edgeTableBuilders.add(mainEdgeTableBuilder);
        }

        // The listener list is kept by reference and handed to every table builder made later, so
        // all tables report to the same listeners.
        this.dataStructureFactory = dataStructureFactory;
        this.listeners = listener;
        this.dateFormat = dateFormat;
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Only edge table builders that already exist are updated here; ones made later read the
     * stored field when they are created.
     */
    public void setDoSemiSort(boolean b) {
        semiSort = b;

        // set sub-property too
        for (EdgeTableBuilder edgeTableBuilder : edgeTableBuilders) {
            edgeTableBuilder.setDoSemiSort(b);
        }
    }

    /**
     * Like setDoSemiSort, this reaches builders that already exist and is stored for later ones.
     */
    public void setCreateReverseEdges(boolean b) {
        createReverseEdges = b;

        // set sub-property too
        for (EdgeTableBuilder edgeTableBuilder : edgeTableBuilders) {
            edgeTableBuilder.setCreateReverseEdges(b);
        }
    }

    /**
     * Read only in buildGraph, so it can be set at any time before a build call.
     */
    public void setMakeUndirected(boolean b) {
        makeUndirected = b;
    }

    /**
     * With noDefaultTables and nothing added yet, the list is empty and this throws
     * IndexOutOfBoundsException; otherwise it returns the first table added.
     */
    public VertexTableBuilder getMainVertexTableBuilder() {
        return vertexTableBuilders.get(0);
    }

    /**
     * Same rule as the vertex getter: the first edge table builder, or IndexOutOfBoundsException
     * when the list is empty.
     */
    public EdgeTableBuilder getMainEdgeTableBuilder() {
        return edgeTableBuilders.get(0);
    }

    /**
     * The name is based on the current count, so with the default "V" present the next names are
     * "V#1", "V#2". Names taken explicitly can collide with these, and build would then keep only
     * one table of that name.
     */
    private String getDefaultVertexTableName() {
        return "V#" + vertexTableBuilders.size();
    }

    /**
     * Unlike the default table, this one always gets integer keys and no labels.
     */
    public VertexTableBuilder getNewVertexTableBuilder() {
        return getNewVertexTableBuilder(IdType.INTEGER, false);
    }

    public VertexTableBuilder getNewVertexTableBuilder(IdType nodeKeyType, boolean loadVertexLabels) {
        return getNewVertexTableBuilder(getDefaultVertexTableName(), nodeKeyType, loadVertexLabels);
    }

    public VertexTableBuilder getNewVertexTableBuilder(String vertexTableName, IdType nodeKeyType, boolean loadVertexLabels) {
        VertexTableBuilder vertexTableBuilder =
            new VertexTableBuilder(vertexTableName, dataStructureFactory, nodeKeyType, listeners, dateFormat, loadVertexLabels);

        vertexTableBuilders.add(vertexTableBuilder);
        return vertexTableBuilder;
    }

    /**
     * Same naming rule as vertex tables; with the default "E" present the first extra table is
     * "E#1".
     */
    public String getDefaultEdgeTableName() {
        return "E#" + edgeTableBuilders.size();
    }

    public EdgeTableBuilder getNewEdgeTableBuilder(
        VertexTableBuilder sourceBuilder,
        VertexTableBuilder destinationBuilder
    ) {
        return getNewEdgeTableBuilder(sourceBuilder, destinationBuilder, false, false);
    }

    public EdgeTableBuilder getNewEdgeTableBuilder(
        VertexTableBuilder sourceBuilder,
        VertexTableBuilder destinationBuilder,
        boolean hasEdgeKeys,
        boolean loadEdgeLabel
    ) {
        return getNewEdgeTableBuilder(
            getDefaultEdgeTableName(), sourceBuilder, destinationBuilder, hasEdgeKeys,
            loadEdgeLabel
        );
    }

    public EdgeTableBuilder getNewEdgeTableBuilder(
        String edgeTableName,
        VertexTableBuilder sourceBuilder,
        VertexTableBuilder destinationBuilder,
        boolean hasEdgeKeys,
        boolean loadEdgeLabel
    ) {
        EdgeTableBuilder edgeTableBuilder = new EdgeTableBuilder(
            edgeTableName, dataStructureFactory, sourceBuilder, destinationBuilder, listeners, dateFormat,
            hasEdgeKeys, loadEdgeLabel
        );

        // The builder is made directly with the constructor, so the current flags have to be
        // copied onto it here.
        edgeTableBuilder.setDoSemiSort(semiSort);
        edgeTableBuilder.setCreateReverseEdges(createReverseEdges);

        edgeTableBuilders.add(edgeTableBuilder);
        return edgeTableBuilder;
    }

    /**
     * Add a vertex property to the main vertex table.
     *
     * @param type
     *         property type
     * @param defaultValue
     *         default value
     * @param vertexKeyType
     *         vertex key type
     * @throws GmParseException if problems occur while parsing the default value
     */
    @Deprecated
    public void addVertexProperty(
        PropertyType type,
        Object defaultValue,
        IdType vertexKeyType
    ) throws GmParseException {
        // All the shortcuts below act on the main tables only; they fail when the builder was made
        // without default tables and no table has been added.
        getMainVertexTableBuilder().addVertexProperty(type, defaultValue, vertexKeyType);
    }

    /**
     * Add a vertex property.
     *
     * @param propertyName
     *         property name
     * @param type
     *         property type
     * @param defaultValue
     *         default value
     * @param vertexKeyType
     * @throws GmParseException if problems occur while parsing the default value
     */
    public void addVertexProperty(
        String propertyName,
        PropertyType type,
        Object defaultValue,
        IdType vertexKeyType
    ) throws GmParseException {
        getMainVertexTableBuilder().addVertexProperty(propertyName, type, defaultValue, vertexKeyType);
    }

    /**
     * Add an edge property to the main edge table builder.
     *
     * @param type
     *         property type
     * @param defaultValue
     *         default value
     * @param edgeKeyType
     *         edge key type
     * @throws GmParseException if problems occur while parsing the default value
     */
    @Deprecated
    public void addEdgeProperty(
        PropertyType type,
        Object defaultValue,
        IdType edgeKeyType
    ) throws GmParseException {
        getMainEdgeTableBuilder().addEdgeProperty(type, defaultValue, edgeKeyType);
    }

    /**
     * Add an edge property.
     *
     * @param propertyName
     *         edge name
     * @param type
     *         property type
     * @param defaultValue
     *         default value
     * @param edgeKeyType
     * @throws GmParseException if problems occur while parsing the default value
     */
    public void addEdgeProperty(
        String propertyName,
        PropertyType type,
        Object defaultValue,
        IdType edgeKeyType
    ) throws GmParseException {
        getMainEdgeTableBuilder().addEdgeProperty(propertyName, type, defaultValue, edgeKeyType);
    }

    /**
     * See if the vertex key already exists.
     *
     * @param key
     * @return true if exists, else false
     */
    public boolean hasVertex(Object key) {
        return getMainVertexTableBuilder().hasVertex(key);
    }

    /**
     * Add a vertex and return its VID
     *
     * @return new vertex ID
     */
    public int addVertex() {
        // Ids are per table and start at 0, so an id from one table means nothing in another.
        return getMainVertexTableBuilder().addVertex();
    }

    /**
     * Add a vertex and return its VID.
     *
     * @param key
     *         key of the vertex
     * @return new vertex ID
     */
    public int addVertex(Object key) {
        return getMainVertexTableBuilder().addVertex(key);
    }

    /**
     * Add an edge and return its EID.
     *
     * @param src
     * @param dstId
     * @return edge ID
     */
    public long addEdge(Object src, int dstId) {
        // The overloads differ in whether each endpoint is given as an internal id (int) or a key
        // (Object); the key goes first when the edge has one.
        return getMainEdgeTableBuilder().addEdge(src, dstId);
    }
    /**
     * Add an edge and return its EID.
     *
     * @param src
     * @param dst
     * @return edge ID
     */
    public long addEdge(Object src, Object dst) {
        return getMainEdgeTableBuilder().addEdge(src, dst);
    }

    /**
     * Add an edge and return its EID.
     *
     * @param key
     * @param srcId
     * @param dstId
     * @return new edge ID
     */
    public long addEdge(Object key, int srcId, int dstId) {
        return getMainEdgeTableBuilder().addEdge(key, srcId, dstId);
    }

    /**
     * Add an edge and return its EID.
     *
     * @param key
     * @param srcId
     * @param dst
     * @return new edge ID
     */
    public long addEdge(Object key, int srcId, Object dst) {
        return getMainEdgeTableBuilder().addEdge(key, srcId, dst);
    }

    /**
     * Add an edge and return its EID.
     *
     * @param key
     * @param src
     * @param dst
     * @return new edge ID
     */
    public long addEdge(Object key, Object src, Object dst) {
        return getMainEdgeTableBuilder().addEdge(key, src, dst);
    }

    /**
     * Add an edge and return its EID
     *
     * @param srcId
     * @param dstId
     * @return new edge ID
     */
    public long addEdge(int srcId, int dstId) {
        return getMainEdgeTableBuilder().addEdge(srcId, dstId);
    }

    /**
     * Add an edge and return its EID.
     *
     * @param srcId
     * @param dst
     * @return new edge ID
     */
    public long addEdge(int srcId, Object dst) {
        return getMainEdgeTableBuilder().addEdge(srcId, dst);
    }

    /**
     * Return the vertex property value for the given property id and given string token.
     *
     * @param propertyId
     * @param token
     * @return value
     * @throws GmParseException if problems occur while parsing the token
     */
    public Object getVertexPropertyValueFor(int propertyId, String token) throws GmParseException {
        return getMainVertexTableBuilder().getVertexPropertyValueFor(propertyId, token);
    }

    /**
     * Return the edge property value for the given property id and given string token.
     *
     * @param propertyId
     * @param token
     * @return value
     * @throws GmParseException if problems occur while parsing the token
     */
    public Object getEdgePropertyValueFor(int propertyId, String token) throws GmParseException {
        return getMainEdgeTableBuilder().getEdgePropertyValueFor(propertyId, token);
    }

    /**
     * Add vertex property value from its string form and the provided vertex ID
     *
     * @throws GmParseException if problems occur while parsing the token
     */
    public void addVertexPropertyValue(
        int propertyId,
        int vertexId,
        String token
    ) throws GmParseException {
        getMainVertexTableBuilder().addVertexPropertyValue(propertyId, vertexId, token);
    }

    /**
     * Add vertex property value and the provided vertex ID
     *
     * @throws GmParseException if problems occur while parsing the token
     */
    public void addVertexPropertyValue(
        int propertyId,
        int vertexId,
        Object value
    ) throws GmParseException {
        getMainVertexTableBuilder().addVertexPropertyValue(propertyId, vertexId, value);
    }

    /**
     * Add edge property value from its string form.
     *
     * @param propertyId
     *            the property ID
     * @param edgeId
     *            the edge ID
     * @param token
     *            the string form
     * @throws GmParseException
     *             if problems occur while parsing the token
     */
    public void addEdgePropertyValue(
        int propertyId,
        long edgeId,
        String token
    ) throws GmParseException {
        getMainEdgeTableBuilder().addEdgePropertyValue(propertyId, edgeId, token);
    }

    /**
     * Add edge property value.
     *
     * @param propertyId
     *            the property ID
     * @param edgeId
     *            the edge ID
     * @param value
     *            the object
     * @throws GmParseException
     *             if problems occur while parsing the token
     */
    public void addEdgePropertyValue(
        int propertyId,
        long edgeId,
        Object value
    ) throws GmParseException {
        getMainEdgeTableBuilder().addEdgePropertyValue(propertyId, edgeId, value);
    }

    /**
     * Add VertexLabels value relatively to the vertex ID
     *  @param vertexId
     *            the vertex ID
     * @param labels
     */
    public void addVertexLabelsValue(int vertexId, Set<String> labels) throws GmParseException {
        getMainVertexTableBuilder().addVertexLabelsValue(vertexId, labels);
    }

    /**
     * Add edgeLabel value relatively to the edge ID.
     *
     * @param edgeId
     *            the edge ID
     * @param label
     *            the object
     * @throws GmParseException
     *             if problems occur while parsing the token
     */
    public void addEdgeLabelValue(long edgeId, String label) throws GmParseException {
        getMainEdgeTableBuilder().addEdgeLabelValue(edgeId, label);
    }

    @Override
    public void close() {
        // Closes every vertex and edge table builder, including the ones added after construction.
        AutoCloseableHelper.closeAll(vertexTableBuilders, edgeTableBuilders);
    }

    /**
     * Builds a graph from all vertex and edge table builders, and
     * returns a {@link GmGraph}.
     *
     * @return the graph
     */
    public GmGraph build() {
        // Throwaway maps for callers that do not need the mapping from builder to table.
        Map<VertexTableBuilder,GmVertexTable> vertexBuilderToTableMapping = new HashMap<>();
        Map<EdgeTableBuilder,GmEdgeTable> edgeBuilderToTableMapping = new HashMap<>();
        return build(vertexBuilderToTableMapping, edgeBuilderToTableMapping);
    }

    /**
     * Builds a graph from all vertex and edge table builders, and
     * returns a {@link GmGraph}.
     *
     * @param vertexTableBuildersToTables
     *          a map to fill in with unique {@link VertexTableBuilder} instances to constructed {@link GmVertexTable}s mappings
     * @param edgeBuilderToTableMapping
     *          a map to fill in with unique {@link EdgeTableBuilder} instances to constructed {@link GmEdgeTable}s mappings
     * @return the graph
     */
    public GmGraph build(
        Map<VertexTableBuilder,GmVertexTable> vertexTableBuildersToTables,
        Map<EdgeTableBuilder,GmEdgeTable> edgeBuilderToTableMapping
    ) {
        LOG.debug("Building multi-table graph");

        Map<String, GmVertexTable> vertexTables = new HashMap<>();
        for (VertexTableBuilder tableBuilder : vertexTableBuilders) {
            // An empty property map and a null label holder, so this path builds the topology only
            // and keeps no properties or labels.
            Map<String, GmProperty<?>> vertexProps = Collections.emptyMap();
            ObjectHolder<GmSetProperty<String>> vertexLabels = null;
            // Vertex tables have to exist before the edge loop runs, because each edge table looks
            // up its source and destination tables in the map filled here.
            GmVertexTable vertexTable = tableBuilder.build(vertexProps, vertexLabels);

            vertexTableBuildersToTables.put(tableBuilder, vertexTable);
            vertexTables.put(tableBuilder.getVertexTableName(), vertexTable);
        }

        Map<String, GmEdgeTable> edgeTables = new HashMap<>();
        for (EdgeTableBuilder tableBuilder : edgeTableBuilders) {
            // A source or destination builder that is not in this builder's list gives null here.
            GmVertexTable sourceTable = vertexTableBuildersToTables.get(tableBuilder.getSourceTableBuilder());
            GmVertexTable destinationTable = vertexTableBuildersToTables.get(tableBuilder.getDestinationTableBuilder());
            LinkedHashMap<String, GmProperty<?>> edgeProps = new LinkedHashMap<>();
            ObjectHolder<GmStringProperty> edgeLabel = null;
            GmEdgeTable edgeTable = tableBuilder.build(sourceTable, destinationTable, edgeProps, edgeLabel);

            edgeBuilderToTableMapping.put(tableBuilder, edgeTable);
            edgeTables.put(tableBuilder.getEdgeTableName(), edgeTable);
        }

        // The tables go through a HashMap keyed by name, so their order follows hashing and not
        // the order they were added. Two tables with the same name keep only the last one.
        return buildGraph(new ArrayList<>(vertexTables.values()), new ArrayList<>(edgeTables.values()));
    }

    private GmGraph buildGraph(List<GmVertexTable> vertexTables, List<GmEdgeTable> edgeTables) {
        GmGraph g = new GmGraph(dataStructureFactory, vertexTables, edgeTables);
        if (makeUndirected) {
            // Undirecting replaces the graph with a new one; the table maps the caller received
            // still point at the tables from before.
            g = Undirect.undirect(g.getArrayFactory(), g, false, false, true).getGraph();
        }
        return g;
    }

    /**
     * Builds a graph with properties from the table builders, and returns a {@link GmGraphWithProperties}.
     *
     * @return the resulting graph
     */
    public GmGraphWithProperties buildGraphWithProperties() {
        Map<VertexTableBuilder, GmVertexTableWithProperties> vertexBuilderToTableMapping = new HashMap<>();
        Map<EdgeTableBuilder, GmEdgeTableWithProperties> edgeBuilderToTableMapping = new HashMap<>();
        return buildGraphWithProperties(vertexBuilderToTableMapping, edgeBuilderToTableMapping);
    }

    /**
     * Builds a graph with properties from the table builders, and returns a {@link GmGraphWithProperties}
     * @param vertexTableBuildersToTables
     *          a map to fill in with unique {@link VertexTableBuilder} instances to constructed
     *          {@link GmVertexTableWithProperties}s mappings
     *
     * @param edgeTableBuildersToTables
     *          a map to fill in with unique {@link EdgeTableBuilder} instances to constructed
     *          {@link GmEdgeTableWithProperties}s mappings
     * @return the resulting graph
     */
    public GmGraphWithProperties buildGraphWithProperties(
        Map<VertexTableBuilder, GmVertexTableWithProperties> vertexTableBuildersToTables,
        Map<EdgeTableBuilder, GmEdgeTableWithProperties> edgeTableBuildersToTables
    ) {
        LOG.debug("Building Graph with properties");
        Map<String, GmVertexTableWithProperties> vertexTablesWithProperties =
            buildVertexTablesWithProperties(vertexTableBuildersToTables);

        Map<String, GmEdgeTableWithProperties> edgeTablesWithProperties =
            buildEdgeTablesWithProperties(vertexTableBuildersToTables, edgeTableBuildersToTables);

        return buildGraphWithPropertiesFromBuiltTables(vertexTablesWithProperties, edgeTablesWithProperties);
    }

    /**
     * Builds a edge tables with properties from the table builders, and returns a Map
     * of their names and {@link GmEdgeTableWithProperties}s.
     *
     * @param  vertexTableBuildersToTables
     *          already built vertex tables with properties
     * @param edgeTableBuildersToTables
     *          a map to fill in with unique {@link EdgeTableBuilder} instances to constructed
     *          {@link GmEdgeTableWithProperties}s mappings
     * @return the resulting map of edge tables by name
     */
    public Map<String, GmEdgeTableWithProperties> buildEdgeTablesWithProperties(
        final Map<VertexTableBuilder, GmVertexTableWithProperties> vertexTableBuildersToTables,
        final Map<EdgeTableBuilder, GmEdgeTableWithProperties> edgeTableBuildersToTables
    ) {
        final Map<String, GmEdgeTableWithProperties> edgeTablesWithProperties = new HashMap<>();
        // Construct all edge tables with properties in parallel
        Parallel.foreach(new ThreadPool.ForEachInt(0, edgeTableBuilders.size(), 1) {
            @Override
            public void doSegment(int from, int to) {
                for (int i = from; i < to; ++i) {
                    EdgeTableBuilder tableBuilder = edgeTableBuilders.get(i);
                    GmVertexTableWithProperties sourceTableWithProperties = vertexTableBuildersToTables
                        .get(tableBuilder.getSourceTableBuilder());
                    // If the source builder was not built into the map, this is null and the call
                    // throws NullPointerException.
                    GmVertexTable sourceTable = sourceTableWithProperties.getVertexTable();
                    GmVertexTableWithProperties destinationTableWithProperties = vertexTableBuildersToTables
                        .get(tableBuilder.getDestinationTableBuilder());
                    GmVertexTable destinationTable = destinationTableWithProperties.getVertexTable();
                    PropertyMap edgeProps = new PropertyMap();
                    ObjectHolder<GmStringProperty> edgeLabel = new ObjectHolder<>();

                    GmEdgeTable edgeTable = tableBuilder.build(sourceTable, destinationTable, edgeProps, edgeLabel);
                    GmEdgeTableWithProperties edgeTableWithProperties = new GmEdgeTableWithProperties(
                        sourceTableWithProperties, destinationTableWithProperties, edgeTable, edgeProps, edgeLabel.get()
                    );

                    // Both maps are updated under one lock on the caller's map, since the tasks
                    // run in parallel and the maps themselves are not thread safe.
                    synchronized (edgeTableBuildersToTables) {
                        edgeTableBuildersToTables.put(tableBuilder, edgeTableWithProperties);
                        edgeTablesWithProperties.put(tableBuilder.getEdgeTableName(), edgeTableWithProperties);
                    }
                }
            }
        });
        return edgeTablesWithProperties;
    }

    /**
     * Builds a vertex tables with properties from the table builders, and returns a Map
     * of their names and {@link GmVertexTableWithProperties}s.
     *
     * @param vertexTableBuildersToTables
     *          a map to fill in with unique {@link VertexTableBuilder} instances to constructed
     *          {@link GmVertexTableWithProperties}s mappings
     * @return the resulting vertex tables
     */
    public Map<String, GmVertexTableWithProperties> buildVertexTablesWithProperties(
        final Map<VertexTableBuilder, GmVertexTableWithProperties> vertexTableBuildersToTables
    ) {
        final Map<String, GmVertexTableWithProperties> vertexTablesWithProperties = new HashMap<>();
        // Construct all vertex tables with properties in parallel
        Parallel.foreach(new ThreadPool.ForEachInt(0, vertexTableBuilders.size(), 1) {
            @Override
            public void doSegment(int from, int to) {
                for (int i = from; i < to; ++i) {
                    VertexTableBuilder tableBuilder = vertexTableBuilders.get(i);
                    PropertyMap vertexProps = new PropertyMap();
                    ObjectHolder<GmSetProperty<String>> vertexLabels = new ObjectHolder<>();
                    GmVertexTable vertexTable = tableBuilder.build(vertexProps, vertexLabels);

                    GmVertexTableWithProperties vertexTableWithProperties = new GmVertexTableWithProperties(
                        vertexTable, vertexProps, vertexLabels.get()
                    );
                    // The lock object is the caller's map, so other code that synchronizes on that
                    // map while a build runs will contend with it.
                    synchronized (vertexTableBuildersToTables) {
                        vertexTableBuildersToTables.put(tableBuilder, vertexTableWithProperties);
                        vertexTablesWithProperties.put(tableBuilder.getVertexTableName(), vertexTableWithProperties);
                    }
                }
            }
        });
        return vertexTablesWithProperties;
    }

    /**
     * Build graph with properties from already built vertex and edge tables
     *
     * @param vertexTablesWithProperties
     *          vertex tables with properties by table name
     * @param edgeTablesWithProperties
     *          edge tables with properties by table name
     * @return resulting graph with properties
     */
    public GmGraphWithProperties buildGraphWithPropertiesFromBuiltTables(
        Map<String, GmVertexTableWithProperties> vertexTablesWithProperties,
        Map<String, GmEdgeTableWithProperties> edgeTablesWithProperties
    ) {
        // The table order comes from iterating the HashMap values, so the graph's table order is
        // not the order the tables were added.
        List<GmVertexTable> vertexTables = vertexTablesWithProperties.values().stream()
            .map(GmVertexTableWithProperties::getVertexTable)
            .collect(Collectors.toList());
        List<GmEdgeTable> edgeTables = edgeTablesWithProperties.values().stream()
            .map(GmEdgeTableWithProperties::getEdgeTable)
            .collect(Collectors.toList());
        GmGraph g = buildGraph(vertexTables, edgeTables);
        return new GmGraphWithProperties(
            dataStructureFactory, g, vertexTablesWithProperties, edgeTablesWithProperties
        );
    }

    public static void onVertexAdded(List<GraphBuilderListener> listeners, int vertexCount) {
        for (GraphBuilderListener listener : listeners) {
            // The counts are cumulative. With a frequency of 10000, a listener fires at 10000,
            // 20000 and so on. The listener constructor rules out a zero frequency, which would
            // make this modulo fail.
            if (vertexCount % listener.vertexCallbackFrequency == 0) {
                listener.onKVerticesLoaded(vertexCount);
            }
        }
    }

    public static void onEdgeAdded(List<GraphBuilderListener> listeners, long edgeCount) {
        // Checked before the listeners run, so once the limit is on, adding edge number
        // MAX_NUM_EDGES + 1 throws. Reaching exactly MAX_NUM_EDGES is still allowed.
        if (IS_LIMIT_GRAPH_SIZE && edgeCount > MAX_NUM_EDGES) {
            throw new UnsupportedOperationException(
                ErrorMessages.getMessage("GRAPH_SIZE_LIMITED", MAX_NUM_EDGES));
        }
        for (GraphBuilderListener listener : listeners) {
            if (edgeCount % listener.edgeCallbackFrequency == 0) {
                listener.onKEdgesLoaded(edgeCount);
            }
        }
    }

    public static void onRowAdded(List<GraphBuilderListener> listeners, long rowCount) {
        for (GraphBuilderListener listener : listeners) {
            if (rowCount % listener.rowCallbackFrequency == 0) {
                listener.onKRowsLoaded(rowCount);
            }
        }
    }

    /**
     * If loading is done using primary keys, this method can be used to implicitly create dangling vertices.
     *
     * @param srcKey
     *          source vertex key
     * @param dstKey
     *          destination vertex key
     */
    @SuppressWarnings("PMD.DangerousNonOptimalAutoboxing")
    public void addEdgeUsingKeys(int srcKey, int dstKey) {
        // addVertex with a key is expected to return the existing id when the key is already
        // present, so repeated endpoints do not create duplicate vertices.
        int srcId = addVertex(srcKey);
        int dstId = addVertex(dstKey);
        addEdge(srcId, dstId);
    }
}
