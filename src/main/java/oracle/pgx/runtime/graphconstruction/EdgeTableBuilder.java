package oracle.pgx.runtime.graphconstruction;

import it.unimi.dsi.fastutil.BigArrays;
import it.unimi.dsi.fastutil.BigSwapper;
import it.unimi.dsi.fastutil.ints.IntBigArrayBigList;
import it.unimi.dsi.fastutil.longs.LongComparator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.GraphLoadingConfig;
import oracle.pgx.config.StaticConfig;
import oracle.pgx.runtime.EdgeKeyMappingBuilder;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An EdgeTableBuilder allows to populate an edge table with a list of edge pairs with the
 * corresponding edge properties.
 */
public class EdgeTableBuilder implements MemoryResource {

  private static final Logger LOG = LoggerFactory.getLogger(EdgeTableBuilder.class);
  private static final int INIT_SIZE = 1 << 16;
  private static final int INIT_LONG_SIZE = 1 << 21;
  private static final boolean IS_LIMIT_GRAPH_SIZE = StaticConfig.get().isLimitGraphSize();
  private static final int MAX_NUM_EDGES = StaticConfig.get().getMaxNumEdges();
  private final VertexTableBuilder sourceTableBuilder;
  private final VertexTableBuilder destinationTableBuilder;

  private IntBigArrayBigList srcIds = new IntBigArrayBigList();
  private IntBigArrayBigList dstIds = new IntBigArrayBigList();
  private final DataStructureFactory dataStructureFactory;

  private EdgeKeyMappingBuilder edgeKeyBuilder;

  private final List<GraphBuilderListener> listeners;

  private final Map<String, PropertyBuilder<?>> edgePropertyBuilder = new LinkedHashMap<>();
  private final List<PropertyBuilder<?>> edgePropertyBuilderList = new ArrayList<>();

  private PropertyBuilder<?> edgeLabelParser = null;

  private final DateFormat dateFormat;
  private final boolean loadEdgeLabel;
  private final boolean hasEdgeKeys;

  private long edgeCount = 0;
  private boolean semiSort = true;
  private boolean createReverseEdges = true;
  private boolean makeUndirected = false;

  private final String edgeTableName;

  /**
   * Constructs an {@link EdgeTableBuilder}.
   *
   * @param name the name of the edge table
   * @param dataStructureFactory the data structure factory to be used to allocate backing arrays
   * @param sourceTableBuilder the corresponding source vertex table builder
   * @param destinationTableBuilder the corresponding destination vertex table builder
   * @param listener graph builder listener listening to the loading
   * @param dateFormat the {@link DateFormat} to be used to parse potential dates
   * @param hasEdgeKeys true iff edge keys should be used
   *
   */
  public EdgeTableBuilder(String name, DataStructureFactory dataStructureFactory,
                          VertexTableBuilder sourceTableBuilder,
                          VertexTableBuilder destinationTableBuilder,
                          List<GraphBuilderListener> listener,
                          DateFormat dateFormat, boolean hasEdgeKeys,
                          boolean loadEdgeLabel) {
    this.edgeTableName = name;
    this.sourceTableBuilder = sourceTableBuilder;
    this.destinationTableBuilder = destinationTableBuilder;
    this.dataStructureFactory = dataStructureFactory;
    this.listeners = listener;
    this.dateFormat = dateFormat;
    this.hasEdgeKeys = hasEdgeKeys;
    this.loadEdgeLabel = loadEdgeLabel;
    // The edge key mapping exists only when hasEdgeKeys is set; the keyed addEdge overloads depend
    // on it.
    this.edgeKeyBuilder = hasEdgeKeys ? new EdgeKeyMappingBuilder(dataStructureFactory, INIT_LONG_SIZE) : null;
    if (loadEdgeLabel) {
      edgeLabelParser = PropertyBuilder
        .createPropertyBuilder(dataStructureFactory, PropertyType.STRING, "", null, dateFormat);
    } else {
      edgeLabelParser = null;
    }
  }

  public String getEdgeTableName() {
    return edgeTableName;
  }

  public VertexTableBuilder getSourceTableBuilder() {
    return sourceTableBuilder;
  }

  public VertexTableBuilder getDestinationTableBuilder() {
    return destinationTableBuilder;
  }

  public DateFormat getDateFormat() {
    return dateFormat;
  }

  public void setDoSemiSort(boolean b) {
    this.semiSort = b;
  }

  public void setCreateReverseEdges(boolean b) {
    this.createReverseEdges = b;
  }

  public void setMakeUndirected(boolean b) {
    this.makeUndirected = b;
  }

  private String getDefaultPropertyName() {
    return "anonymous_" + edgePropertyBuilder.size();
  }


  /**
   * Add an additional edge property to the edge of GmEdgeTable after reading the graph file,
   * before construction of edge table
   *
   * @param type
   *       the type of property to be added
   * @param defaultValue
   *       the default value of the property
   * @param edgeKeyType
   *       the edge key type to be used
   *
   * @throws GmParseException
   *       if the data type is not parseable according to the data types currently supported
   */
  public void addEdgeProperty(PropertyType type, Object defaultValue, IdType edgeKeyType)
      throws GmParseException {
    addEdgeProperty(getDefaultPropertyName(), type, defaultValue, edgeKeyType);
  }

  /**
   * Add an additional edge property to the edge of GmEdgeTable after reading the graph file,
   * before construction of edge table
   *
   * @param propertyName
   *          Name of the property
   * @param type
   *          the type of property to be added
   * @param defaultValue
   *          the default value of the property
   * @param edgeKeyType
   *          the edge key type to be used
   *
   * @throws GmParseException
   *          if the data type is not parseable according to the data types currently supported
   */
  public void addEdgeProperty(String propertyName, PropertyType type, Object defaultValue, IdType edgeKeyType)
      throws GmParseException {
    PropertyBuilder<?> builder =
      PropertyBuilder.createPropertyBuilder(dataStructureFactory, type, defaultValue, edgeKeyType, dateFormat);
    edgePropertyBuilder.put(propertyName, builder);
    edgePropertyBuilderList.add(builder);
  }

  /**
   * Adds an edge to the {@link EdgeTableBuilder}.
   *
   * The source vertex is retrieved from the sourceTableBuilder
   * if it was added before.
   *
   * @param src the edge source
   * @param dstId the edge destination
   * @return a unique identifier for the edge
   */
  public long addEdge(Object src, int dstId) {
    int srcId = this.sourceTableBuilder.addVertex(src);
    return addEdge(srcId, dstId);
  }

  /**
   * Adds an edge to the {@link EdgeTableBuilder}.
   *
   * The source and destination vertices are retrieved from the respective VertexTableBuilders
   * if they were added before.
   *
   * @param src the edge source
   * @param dst the edge destination
   * @return a unique identifier for the edge
   */
  public long addEdge(Object src, Object dst) {
    int srcId = this.sourceTableBuilder.addVertex(src);
    return addEdge(srcId, dst);
  }

  /**
   * Adds an edge to the {@link EdgeTableBuilder}.
   *
   * @param key the edge key
   * @param srcId the edge source
   * @param dstId the edge destination
   * @return a unique identifier for the edge
   */
  public long addEdge(Object key, int srcId, int dstId) {
    if (!hasEdgeKeys) {
      throw new IllegalStateException(
          ErrorMessages.getMessage(
            "EDGE_KEY_MAPPING_NOT_DEFINED",
            GraphLoadingConfig.Field.CREATE_EDGE_ID_MAPPING));
    }
    long edgeId;


    // Checking and inserting the key while holding the lock makes a duplicate key return the
    // existing edge id instead of adding a second edge. Adding the pair, the key and the count
    // together keeps the key index aligned with the edge index.
    synchronized (this.edgeKeyBuilder) {
      edgeId = this.edgeKeyBuilder.keyToId(key);
      // -1 means the key is new; only then is an edge added and counted.
      if (edgeId == -1L) {
        addInternalEdge(srcId, dstId);
        edgeId = this.edgeKeyBuilder.addEdgeKey(key);
        ++edgeCount;
        onEdgeAdded(this.listeners, edgeCount);
      }
    }
    return edgeId;
  }

  /**
   * Adds an edge to the {@link EdgeTableBuilder}.
   *
   * The destination vertex is retrieved from the destinationTableBuilder
   * if it was added before.
   *
   * @param key the edge key
   * @param srcId the edge source
   * @param dst the edge destination
   * @return a unique identifier for the edge
   */
  public long addEdge(Object key, int srcId, Object dst) {
    int dstId = this.destinationTableBuilder.addVertex(dst);
    return addEdge(key, srcId, dstId);
  }

  /**
   * Adds an edge to the {@link EdgeTableBuilder}.
   *
   * The source and destination vertices are retrieved from the respective VertexTableBuilders
   * if they were added before.
   *
   * @param key the edge key
   * @param src the edge source
   * @param dst the edge destination
   * @return a unique identifier for the edge
   */
  public long addEdge(Object key, Object src, Object dst) {
    int srcId = this.sourceTableBuilder.addVertex(src);
    return addEdge(key, srcId, dst);
  }

  /**
   * Adds an edge to the {@link EdgeTableBuilder}.
   *
   * @param srcId the edge source
   * @param dstId the edge destination
   * @return a unique identifier for the edge
   */
  public long addEdge(int srcId, int dstId) {
    // Without keys, the edge id is the insertion index, so it equals the position in srcIds and
    // dstIds before sorting. This path does not synchronize.
    long edgeId = edgeCount;
    addInternalEdge(srcId, dstId);
    ++edgeCount;
    onEdgeAdded(this.listeners, edgeCount);
    return edgeId;
  }

  /**
   * Adds an edge to the {@link EdgeTableBuilder}.
   *
   * The destination vertex is retrieved from the destinationTableBuilder
   * if it was added before.
   *
   * @param srcId the edge source
   * @param dst the edge destination
   * @return a unique identifier for the edge
   */
  public long addEdge(int srcId, Object dst) {
    int dstId = this.destinationTableBuilder.addVertex(dst);
    return addEdge(srcId, dstId);
  }

  /**
   * Adds an edge to the {@link EdgeTableBuilder}.
   *
   * @param srcId the edge source
   * @param dstId the edge destination
   */
  private void addInternalEdge(int srcId, int dstId) {
    srcIds.add(srcId);
    dstIds.add(dstId);
    // The source and destination lists must stay the same length; edge index i pairs srcIds[i]
    // with dstIds[i].
    assert (srcIds.size64() == dstIds.size64());
  }

  /**
   * Parses a value for the edge property at the given index.
   *
   * @param propertyIdx the property index
   * @param token String to parse the property value from
   * @return the property value for that token
   * @throws GmParseException if the token cannot be parsed
   */
  public Object getEdgePropertyValueFor(int propertyIdx, String token) throws GmParseException {
    return edgePropertyBuilderList.get(propertyIdx).getValueFor(token);
  }

  /**
   * Adds a value of the edge property at the given index for an edge.
   *
   * @param propertyIdx the property index
   * @param edgeIdx the index of the edge
   * @param token String to parse the property value from
   * @throws GmParseException if the token cannot be parsed
   */
  public void addEdgePropertyValue(int propertyIdx, long edgeIdx, String token) throws GmParseException {
    edgePropertyBuilderList.get(propertyIdx).addPropertyValue(edgeIdx, token);
  }

  /**
   * Adds a value of the edge property at the given index for an edge.
   *
   * @param propertyIdx the property index
   * @param edgeIdx the index of the edge
   * @param value property value
   * @throws GmParseException if the token cannot be parsed
   */
  public void addEdgePropertyValue(int propertyIdx, long edgeIdx, Object value) throws GmParseException {
    edgePropertyBuilderList.get(propertyIdx).addPropertyValue(edgeIdx, value);
  }

  /**
   * Set an edge label property value.
   *
   * @param edgeIdx the index of the edge
   * @param label label value
   * @throws GmParseException if the label cannot be parsed
   */
  public void addEdgeLabelValue(long edgeIdx, String label) throws GmParseException {
    if (loadEdgeLabel) {
      edgeLabelParser.addPropertyValue(edgeIdx, label);
    }
  }

  @Override
  public void close() {
    // The finally block releases the lists and builders even if closing a builder throws. The
    // builder cannot be used after close.
    try {
      AutoCloseableHelper.closeAll(edgePropertyBuilder.values(),
          Arrays.<MemoryResource>asList(edgeLabelParser,
              edgeKeyBuilder));
    } finally {
      edgePropertyBuilder.clear();
      edgePropertyBuilderList.clear();
      edgeLabelParser = null;
      edgeKeyBuilder = null;
      srcIds.clear();
      srcIds = null;
      dstIds.clear();
      dstIds = null;
    }
  }

  public GmEdgeTable build(GmVertexTable sourceTable, GmVertexTable destinationTable) {
    Map<String, GmProperty<?>> edgeProps = new LinkedHashMap<>();
    GmEdgeTable edgeTable = build(sourceTable, destinationTable, edgeProps);
    // The finalized properties are not returned, so they are released here.
    AutoCloseableHelper.closeAll(edgeProps.values());
    return edgeTable;
  }

  public GmEdgeTable build(GmVertexTable sourceTable, GmVertexTable destinationTable,
     Map<String, GmProperty<?>> edgeProps) {
    return build(sourceTable, destinationTable, edgeProps, null);
  }

  public GmEdgeTable build(GmVertexTable sourceTable, GmVertexTable destinationTable,
     Map<String, GmProperty<?>> edgeProps, ObjectHolder<GmStringProperty> edgeLabel) {

    int numSrcVertices = this.sourceTableBuilder.getVertexCount();
    // Source ids from the builder index begin directly, so the built vertex table must hold
    // exactly as many vertices.
    if (numSrcVertices != sourceTable.numVertices()) {
      throw new IllegalStateException(
          "The number of vertices in the constructed source table doesn't match");
    }
    int numDstVertices = this.destinationTableBuilder.getVertexCount();
    if (numDstVertices != destinationTable.numVertices()) {
      throw new IllegalStateException(
         "The number of vertices in the constructed destination table doesn't match");
    }

    LOG.debug("Building Graph");
    LOG.debug("NumSrcVertices: " + numSrcVertices);
    LOG.debug("NumDstVertices: " + numDstVertices);
    LOG.debug("NumEdges: " + edgeCount);

    // sort edges by source vertex
    sortEdgesPhase();

    // One extra slot so that begin[v + 1] is defined for the last vertex; after the prefix sum it
    // holds the total edge count.
    final long[] begin = new long[numSrcVertices + 1];
    // count-by-sort
    int vertexId;
    for (long edge = 0; edge < edgeCount; edge++) {
      vertexId = srcIds.getInt(edge);
      begin[vertexId]++;
    }

    long prefixSum = 0;
    long prefixSumNext;
    // Exclusive prefix sum turning per-vertex counts into start offsets. Example: counts [2, 0, 1,
    // 0] become [0, 2, 2, 3], so vertex 0 owns edges 0-1 and vertex 2 owns edge 2.
    for (vertexId = 0; vertexId <= numSrcVertices; vertexId++) {
      prefixSumNext = prefixSum + begin[vertexId];
      begin[vertexId] = prefixSum;
      prefixSum = prefixSumNext;
    }

    assert (prefixSum == edgeCount);

    // create vertex idx
    final IntArray vertexIdx = dataStructureFactory.allocateIntArray(edgeCount);
    Parallel.foreach(new ThreadPool.ForEachInt(numSrcVertices) {
      @Override
      @LoopName("CreateVertexIdx")
      public void doSegment(int from, int to) throws InterruptedException {
        for (int vertexId = from; vertexId < to; vertexId++) {
          // After sorting, the edges of each vertex occupy begin[v] to begin[v+1], so vertices
          // write disjoint ranges and can run in parallel.
          for (long edge = begin[vertexId]; edge < begin[vertexId+1]; edge++) {
            vertexIdx.set(edge, dstIds.getInt(edge));
          }
        }
      }
    });

    return buildEdgeTable(sourceTable, destinationTable, begin, vertexIdx, edgeProps, edgeLabel);
  }

  private GmEdgeTable buildEdgeTable(GmVertexTable sourceTable, GmVertexTable destinationTable,
                                     long[] begin, IntArray vertexIdx,
                                     Map<String, GmProperty<?>> edgeProps,
                                     ObjectHolder<GmStringProperty> edgeLabel) {
    final GmEdgeTable edgeTable = new GmEdgeTable(this.dataStructureFactory, sourceTable, destinationTable);
    edgeTable.overrideGraphData(begin, vertexIdx);

    // EdgeProperty
    finalizeEdgeProperties(edgeProps);
    for (GmProperty<?> prop: edgeProps.values()) {
      // Only a warning is logged; a property with a different number of values than edges is still
      // kept.
      if ((prop).size() != edgeTable.numEdges()) {
        LOG.warn("Size mismatch: Read {} property values for {} edges", prop.size(),
            edgeTable.numEdges());
      }
    }

    // EdgeLabel
    if (edgeLabel != null && loadEdgeLabel) {
      finalizeEdgeLabel(edgeLabel);
    }

    // EdgeKeyMapping
    if (hasEdgeKeys) {
      // Must run before the semi-sort, which can reorder edges, so keys are attached in the order
      // they were swapped into.
      edgeTable.createEdgeKeyMapping(this.edgeKeyBuilder.toLongArray());
    }

    // Semi-Sort
    if (semiSort) {
      // We must call the semi-sort functionality to make sure that the nbrs are sorted such that it
      // is valid if sorted nbrs are requested later on.
      edgeTable.doSemiSort(edgeLabel, new ArrayList<>(edgeProps.values()));
    }

    if (this.createReverseEdges) {
      // Reverse edges
      edgeTable.makeReverseEdges();
    }
    return edgeTable;
  }

  private void sortEdgesPhase() {
    // Sort edges canonically
    final LongComparator comparator = new LongComparator() {
      @Override
      public int compare(long k1, long k2) {
        // Only the source id is compared. mergeSort is stable, so edges with the same source keep
        // their insertion order and destinations are not ordered here.
        return Integer.compare(srcIds.getInt(k1), srcIds.getInt(k2));
      }

      @Override
      public int compare(Long k1, Long k2) {
        return compare(k1.longValue(), k2.longValue());
      }
    };
    /*
     * Swaps source, destination, property values and edge keys of two edges,
     * so that all per-edge data stays aligned while sorting.
     */
    BigSwapper swapper = (a, b) -> {
      // Every per-edge array must be swapped together; leaving one out would pair values with the
      // wrong edge after sorting.
      int tmp;
      tmp = srcIds.getInt(a);
      srcIds.set(a, srcIds.getInt(b));
      srcIds.set(b, tmp);
      tmp = dstIds.getInt(a);
      dstIds.set(a, dstIds.getInt(b));
      dstIds.set(b, tmp);
      sortEdgePropertyParser(a, b);
      // Keys are swapped only when a key mapping exists.
      if (edgeKeyBuilder != null) {
        edgeKeyBuilder.swap(a, b);
      }
    };
    // The property and label builders are padded to the edge count first, since swap needs both
    // positions below their size.
    edgePropertyBuilder.values().forEach(parser -> parser.adjustSize(edgeCount - 1));
    if (edgeLabelParser != null) {
      edgeLabelParser.adjustSize(edgeCount - 1);
    }
    // Sorts edge indices in place through the comparator and the swapper, which stay valid beyond
    // int range.
    BigArrays.mergeSort(0, edgeCount, comparator, swapper);
  }

  private void sortEdgePropertyParser(final long a, final long b) {
    edgePropertyBuilder.values().forEach(parser -> parser.swap(a, b));
    // the label moves with its edge like the property values
    if (edgeLabelParser != null) {
      edgeLabelParser.swap(a, b);
    }
  }

  private void finalizeEdgeProperties(Map<String, GmProperty<?>> properties) {
    edgePropertyBuilder.forEach((propertyName, parser) -> {
      // Any existing map entry with the same name is replaced.
      @SuppressWarnings("unused")
      GmProperty<?> property = properties.put(propertyName, parser.finalizeProperty(edgeCount));
    });
  }

  private void finalizeEdgeLabel(ObjectHolder<GmStringProperty> edgeLabel) {
    assert edgeLabelParser != null;
    edgeLabel.set((GmStringProperty) edgeLabelParser.finalizeProperty(edgeCount));
  }

  /**
   * This method is called after every vertex creation and notifies the registered listener if
   * necessary
   *
   * @param vertexCount
   *          the number of vertices added so far
   * @param listeners
   *          the listeners to notify
   */
  public static void onVertexAdded(List<GraphBuilderListener> listeners, int vertexCount) {
    for (GraphBuilderListener listener : listeners) {
      // Called for every vertex, but a listener is notified only at multiples of its frequency,
      // e.g. every 1000 vertices.
      if (vertexCount % listener.vertexCallbackFrequency == 0) {
        listener.onKVerticesLoaded(vertexCount);
      }
    }
  }

  /**
   * This method is called after every edge creation and notifies the registered listener if
   * necessary
   *
   * @param edgeCount
   *          the number of edges added so far
   * @param listeners
   *          the listeners to notify
   */
  public static void onEdgeAdded(List<GraphBuilderListener> listeners, long edgeCount) {
    // Checked on every added edge, so loading stops as soon as the count passes the configured
    // maximum. The edge that crossed the limit has already been stored.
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

  public void addEdgeUsingKeys(int srcKey, int dstKey) {
    int srcId = this.sourceTableBuilder.addVertex(Integer.valueOf(srcKey));
    int dstId = this.destinationTableBuilder.addVertex(Integer.valueOf(dstKey));
    this.addEdge(srcId, dstId);
  }
}
