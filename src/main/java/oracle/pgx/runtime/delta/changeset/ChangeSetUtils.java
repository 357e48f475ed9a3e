package oracle.pgx.runtime.delta.changeset;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.List;
import java.util.Set;

import oracle.pgx.common.Pair;
import oracle.pgx.common.types.ChangeType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.delta.graphbuilder.PropertyConfigExtractor;
import oracle.pgx.runtime.delta.update.ChangeSetUpdateFactory;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for converting graphs to change sets.
 *
 * <p><b>Graphs to Change Sets</b><br> In this section we examine different ways of converting
 * graphs to change sets. All of these conversions can be expressed in terms of primitive graph and
 * change set operations.
 *
 * <p>The general mapping function converts nodes to vertex changes and edges to edge changes.
 * Properties and labels are converted to those of vertex and edge changes. As a concrete example,
 * we define a mapping function M to change sets as follows:
 *
 * <ul>
 * <li>Each node n is converted to a new node change, with the key of n, the labels of n and the V
 * property values of n. We call this new vertex change M(n).
 * <li>Each edge e from source node s to destination node d is converted to a new edge change with
 * the key of e, source M(s), destination M(d), labels of e and the E property values of e. We call
 * this new edge change M(e).
 * </ul>
 */
public final class ChangeSetUtils {

  private static final Logger LOG = LoggerFactory.getLogger(ChangeSetUtils.class);

  // prevent instantiation as this class only has static methods
  private ChangeSetUtils() {
  }

  /**
   * Builds one change set holding the nodes with ids startNode to startNode + numNodes - 1, each
   * node's outgoing edges, and their property values and labels. An edge is included with its
   * source node, so every edge lands in exactly one range.
   */
  private static ChangeSet createChangeSetFromRange(GmGraphWithProperties graphWithProperties,
      GraphConfig config, int startNode, int numNodes) {
    assert startNode >= 0 : startNode;
    assert startNode + numNodes <= graphWithProperties.getGraph().numNodes() : numNodes;
    // The edge capacity hint reuses numNodes. It is only a sizing hint, so graphs with more edges
    // than nodes still convert.
    ChangeSet changeSet = new ChangeSet(numNodes, numNodes);

    GmGraph graph = graphWithProperties.getGraph();
    List<GmProperty<?>> vertexProps = graphWithProperties.getNodeProps();
    List<GmProperty<?>> edgeProps = graphWithProperties.getEdgeProps();
    GmSetProperty<String> vertexLabels = graphWithProperties.getVertexLabels();
    GmStringProperty edgeLabel = graphWithProperties.getEdgeLabel();

    for (int n = startNode; n < startNode + numNodes; n++) {
      Object vertexKey = graph.vertexIdToKey(n);
      changeSet.addVertex(vertexKey);
      addAllVertexProperties(config, n, vertexKey, vertexProps, changeSet);
      addAllVertexLabels(n, vertexKey, vertexLabels, changeSet);

      // Out-edges of n occupy the edge id range begin(n) to begin(n + 1). For the last node this
      // reads begin(numNodes), so the graph must expose that end bound.
      for (long e = graph.begin(n); e < graph.begin(n + 1); e++) {
        int destN = graph.nodeIdx(e);
        Object destKey = graph.vertexIdToKey(destN);
        long edgeKey = graph.edgeId2LongKey(e);
        changeSet.addEdge(edgeKey, vertexKey, destKey);
        addAllEdgeProperties(config, edgeProps, changeSet, e, edgeKey, vertexKey, destKey);
        // A graph without edge labels has a null edge label property. In that case no label change
        // is recorded, rather than setting a null label.
        if (edgeLabel != null) {
          changeSet.setEdgeLabel(edgeKey, vertexKey, destKey, edgeLabel.GET(e));
        }
      }
    }

    return changeSet;
  }

  /**
   * Creates a graph from a change set.
   *
   * <p>A new empty graph is created based on the PropertyConfig extracted from the input change
   * set, and is then updated by the input change set using the {@link ChangeSetUpdateFactory}.
   *
   * @param dataStructureFactory the data structure factory to use.
   * @param changeSet the change set to convert.
   *
   * @return a <code>Pair</code> consisting of the newly created graph and the property configuration
   *         extracted from the given <code>changeSet</code>.
   */
  public static Pair<GmGraphWithProperties, PropertyConfigExtractor> createGraphFromChangeSet(
      DataStructureFactory dataStructureFactory, ChangeSet changeSet) {
    PropertyConfigExtractor extractor = PropertyConfigExtractor.extractPropertyConfig(changeSet);
    List<GraphPropertyConfig> vertexPropConfig = extractor.getVertexPropertyConfig();
    List<GraphPropertyConfig> edgePropConfig = extractor.getEdgePropertyConfig();
    IdType vertexIdType = extractor.getVertexIdType();
    GmGraphWithProperties gmGraphWithProperties =
        createGraphFromChangeSet(dataStructureFactory, changeSet, vertexPropConfig, edgePropConfig,
            vertexIdType);
    return new Pair<>(gmGraphWithProperties, extractor);
  }

  /**
   * Create a new GmGraphWithProperties from a given change set and PropertyMaps.
   *
   * @param oldGraph old graph
   * @param vertexPropertyConfig configuration of the vertex properties
   * @param edgePropertyConfig configuration of edge properties
   * @param newVertexProps the new vertex property map
   * @param newEdgeProps the new edge property map
   * @param changeSet change set to apply
   * @param vertexIdType id type of the vertex keys
   * @return new updated graph.
   */
  public static GmGraphWithProperties updateGraphFromChangeSet(GmGraphWithProperties oldGraph,
      List<GraphPropertyConfig> vertexPropertyConfig, List<GraphPropertyConfig> edgePropertyConfig,
      PropertyMap newVertexProps, PropertyMap newEdgeProps, ChangeSet changeSet,
      IdType vertexIdType) {
    GmSetProperty<String> vertexLabels = oldGraph.getVertexLabels();
    boolean hasVertexLabelChanges = changeSet.hasVertexLabelChanges();
    // If the change set touches vertex labels but the old graph had none, an empty label property
    // is allocated. This gives the update a property to write into. Without label changes a null
    // property is passed through unchanged.
    if (hasVertexLabelChanges && vertexLabels == null) {
      vertexLabels = (GmSetProperty<String>) JavaPropertyFactory.allocatePropertyForSize(oldGraph
          .getGraph().getArrayFactory(), PropertyType.RO_STRING_SET, 0);
    }

    GmStringProperty edgeLabel = oldGraph.getEdgeLabel();
    boolean hasEdgeLabelChanges = changeSet.hasEdgeLabelChanges();
    if (hasEdgeLabelChanges && edgeLabel == null) {
      edgeLabel = (GmStringProperty) JavaPropertyFactory.allocatePropertyForSize(oldGraph.getGraph()
          .getArrayFactory(), PropertyType.STRING, 0);
    }

    // The new wrapper shares the old graph's topology object. Only the labels and property maps
    // may be replaced.
    GmGraphWithProperties newGraph =
        new GmGraphWithProperties(oldGraph.getGraph(), vertexLabels, edgeLabel, newVertexProps,
            newEdgeProps);
    return ChangeSetUpdateFactory.applyChangeSet(newGraph.getGraph().getArrayFactory(), newGraph,
        changeSet, vertexPropertyConfig, edgePropertyConfig, vertexIdType);
  }

  public static GmGraphWithProperties createGraphFromChangeSet(
      DataStructureFactory dataStructureFactory, ChangeSet changeSet,
      List<GraphPropertyConfig> vertexPropConfig, List<GraphPropertyConfig> edgePropConfig,
      IdType vertexIdType) {
    // The start is a graph with zero vertices and zero edges, including empty edge and vertex key
    // mappings of the requested id type. The change set's ADD actions can then fill it by key.
    GmGraph gmGraph = new GmGraph(dataStructureFactory);
    gmGraph.createEdgeKeyMapping(dataStructureFactory.allocateLongArray(0));
    VertexKeyMapping emptyVertexKeyMapping =
        VertexKeyMapping.createVertexKeyMapping(dataStructureFactory, 0, vertexIdType);
    gmGraph.overrideVertexKeyMapping(emptyVertexKeyMapping);
    GmStringProperty edgeLabel = null;
    boolean hasEdgeLabelChanges = changeSet.hasEdgeLabelChanges();
    // Label properties are only allocated when the change set carries label changes. Otherwise the
    // resulting graph has null labels, the same shape that createChangeSetFromRange and
    // reverseChangeSet treat as "no labels".
    if (hasEdgeLabelChanges) {
      edgeLabel = (GmStringProperty) JavaPropertyFactory.allocatePropertyForSize(
          dataStructureFactory, PropertyType.STRING, 0);
    }
    GmSetProperty<String> vertexLabels = null;
    boolean hasVertexLabelChanges = changeSet.hasVertexLabelChanges();
    if (hasVertexLabelChanges) {
      vertexLabels = (GmSetProperty<String>) JavaPropertyFactory.allocatePropertyForSize(
          dataStructureFactory, PropertyType.RO_STRING_SET, 0);
    }
    PropertyMap vertexProps = new PropertyMap();
    PropertyMap edgeProps = new PropertyMap();
    for (GraphPropertyConfig graphPropertyConfig : vertexPropConfig) {
      vertexProps.put(graphPropertyConfig.getName(), JavaPropertyFactory.allocatePropertyForSize(
          dataStructureFactory, graphPropertyConfig.getType(), 0));
    }
    for (GraphPropertyConfig graphPropertyConfig : edgePropConfig) {
      edgeProps.put(graphPropertyConfig.getName(), JavaPropertyFactory.allocatePropertyForSize(
          dataStructureFactory, graphPropertyConfig.getType(), 0));
    }

    GmGraphWithProperties sourceGraph =
        new GmGraphWithProperties(gmGraph, vertexLabels, edgeLabel, vertexProps, edgeProps);

    // An empty change set returns the empty source graph itself. The source graph is still in use
    // in that case, so it must not be closed.
    if (changeSet.getTotalChanges() == 0) {
      return sourceGraph;
    }
    GmGraphWithProperties graphWithChanges =
        ChangeSetUpdateFactory.applyChangeSet(dataStructureFactory, sourceGraph, changeSet,
            vertexPropConfig, edgePropConfig, vertexIdType);
    // applyChangeSet yields a separate graph, so the empty starting graph is closed once it is no
    // longer needed. The returned graph must not depend on it.
    AutoCloseableHelper.closeAll(gmGraph);

    return graphWithChanges;
  }

  /**
   * Converts a graph to a change set.
   *
   * <p>This conversion generates one change set containing all nodes and edges from the graph.
   * All of the graph's properties and labels are properly propagated.
   *
   * @param graphWithProperties the graph to convert
   * @param config the graph config of the graph
   * @return the resulting change set
   */
  public static ChangeSet convertGraphToChangeSet(GmGraphWithProperties graphWithProperties,
      GraphConfig config) {
    return createChangeSetFromRange(graphWithProperties, config, 0, graphWithProperties.getGraph()
        .numNodes());
  }

  /**
   * Converts a graph to a change set collection.
   *
   * <p>This conversion generates multiple change sets from a given graph and a target number of
   * change sets.
   *
   * @param graphWithProperties the graph to convert
   * @param config the graph config of the graph
   * @param numChangesets the number of change sets to generate
   * @return the resulting change set collection.
   */
  public static ChangeSetCollection convertGraphToChangeSetCollection(
      GmGraphWithProperties graphWithProperties, GraphConfig config, int numChangesets) {

    ChangeSetCollection collection = new ChangeSetCollection();
    GmGraph graph = graphWithProperties.getGraph();

    // Integer division spreads the nodes over the change sets. With 10 nodes and 3 change sets,
    // sets 0 to 2 get 3 nodes each (ids 0 to 8), and the remainder node 9 goes into an extra set
    // at index 3. A numChangesets of zero throws ArithmeticException.
    int nodesPerChangeSet = graph.numNodes() / numChangesets;
    for (int i = 0; i < numChangesets; i++) {
      ChangeSet changeSet =
          createChangeSetFromRange(graphWithProperties, config, i * nodesPerChangeSet,
              nodesPerChangeSet);
      collection.addChanges(i, changeSet);
    }

    // When the node count does not divide evenly, the collection holds numChangesets + 1 change
    // sets, not numChangesets.
    if (graph.numNodes() % numChangesets != 0) {
      int converted_nodes = numChangesets * nodesPerChangeSet;
      int rest_nodes = graph.numNodes() - converted_nodes;
      ChangeSet changeSet =
          createChangeSetFromRange(graphWithProperties, config, converted_nodes, rest_nodes);
      collection.addChanges(numChangesets, changeSet);
    }

    return collection;
  }

  /**
   * Property lists are matched by position. The i-th entry of config.getEdgeProps() must describe
   * edgeProps.get(i).
   */
  private static void addAllEdgeProperties(GraphConfig config, List<GmProperty<?>> edgeProps,
      ChangeSet changeSet, long edgeId, long edgeKey, Object sourceKey, Object destKey) {
    List<GraphPropertyConfig> edgePropConfigs = config.getEdgeProps();
    for (int i = 0; i < edgePropConfigs.size(); i++) {
      String propName = edgePropConfigs.get(i).getName();
      Object propValue = edgeProps.get(i).GET(edgeId);
      changeSet.setEdgePropertyValue(edgeKey, sourceKey, destKey, propName, propValue);
    }
  }

  /**
   * Positional matching applies here too. The i-th vertex property config must describe
   * nodeProps.get(i).
   */
  private static void addAllVertexProperties(GraphConfig config, int vertexId, Object vertexKey,
      List<GmProperty<?>> nodeProps, ChangeSet changeSet) {
    List<GraphPropertyConfig> vertexPropConfigs = config.getVertexProps();
    for (int i = 0; i < vertexPropConfigs.size(); i++) {
      String propName = vertexPropConfigs.get(i).getName();
      Object propValue = nodeProps.get(i).GET(vertexId);
      changeSet.setVertexPropertyValue(vertexKey, propName, propValue);
    }
  }

  /**
   * Creates a reverse change set.
   * <p>
   * A reverse change set contains all operations necessary to revert the given change set and
   * re-assign property values if such where modified or deleted
   *
   * @param changeSet the change set to be reversed
   * @param graphWithProperties the graph on which the change set should be rolled back
   * @param config the graph config of the graph
   *
   * @return the reverse change set
   */
  public static ChangeSet reverseChangeSet(ChangeSet changeSet,
      GmGraphWithProperties graphWithProperties, GraphConfig config) {
    // Property names map to their position in the graph's property lists. The default of -1 marks
    // unknown names. Looking up a name missing from the config makes list access fail with an
    // index exception.
    Object2IntMap<String> vertexPropNames = new Object2IntOpenHashMap<>();
    vertexPropNames.defaultReturnValue(-1);
    Object2IntMap<String> edgePropNames = new Object2IntOpenHashMap<>();
    edgePropNames.defaultReturnValue(-1);
    for (int i = 0; i < config.numNodeProperties(); i++) {
      vertexPropNames.put(config.getNodePropertyName(i), i);
    }
    for (int i = 0; i < config.numEdgeProperties(); i++) {
      edgePropNames.put(config.getEdgePropertyName(i), i);
    }

    GmGraph graph = graphWithProperties.getGraph();
    List<GmProperty<?>> nodeProps = graphWithProperties.getNodeProps();
    List<GmProperty<?>> edgeProps = graphWithProperties.getEdgeProps();
    GmSetProperty<String> vertexLabels = graphWithProperties.getVertexLabels();
    GmStringProperty edgeLabel = graphWithProperties.getEdgeLabel();

    ChangeSet reverseChangeSet = new ChangeSet();

    // The reverse values are read from the graph as it is now. The graph must therefore still be
    // in the state before the change set was applied, otherwise the current values would be
    // recorded instead of the old ones.
    for (VertexChangeSetAction vertexChange : changeSet.getVertexChanges()) {
      Object vertexKey = vertexChange.getVertexKey();
      switch (vertexChange.getChangeType()) {
        case ADD:
          reverseChangeSet.removeVertex(vertexChange.getVertexKey());
          break;
        case MODIFY:
          createReversePropertyUpdate(vertexPropNames, graph, nodeProps, reverseChangeSet,
              vertexChange);
          createReverseVertexLabelUpdate(reverseChangeSet, vertexChange);
          break;
        // A removed vertex is restored with its key, all its property values and its labels, so
        // the vertex must still exist in the graph.
        case REMOVE:
          reverseChangeSet.addVertex(vertexChange.getVertexKey());
          int vertexId = graph.vertexKeyToId(vertexKey);
          addAllVertexProperties(config, vertexId, vertexKey, nodeProps, reverseChangeSet);
          addAllVertexLabels(vertexId, vertexKey, vertexLabels, reverseChangeSet);
          break;
        default:
          break;
      }
    }

    // Edges are reversed after vertices, so the reverse set re-adds vertices that a change had
    // removed before their edges are restored.
    for (EdgeChangeSetAction edgeChange : changeSet.getEdgeChanges()) {
      switch (edgeChange.getChangeType()) {
        case ADD:
          reverseChangeSet.removeEdge(edgeChange.getEdgeKey(), edgeChange.getSourceKey(),
              edgeChange.getDestKey());
          break;
        case MODIFY:
          createReversePropertyUpdate(edgePropNames, graph, edgeProps, reverseChangeSet, edgeChange);
          setEdgeLabel(graph, edgeLabel, reverseChangeSet, edgeChange);
          break;
        // The edge id is resolved from the edge key and both endpoint ids, so all three keys must
        // still resolve in the graph.
        case REMOVE:
          reverseChangeSet.addEdge(edgeChange.getEdgeKey(), edgeChange.getSourceKey(),
              edgeChange.getDestKey());
          long edgeId =
              graph.edgeKeyToId(edgeChange.getEdgeKey(), graph.vertexKeyToId(edgeChange
                  .getSourceKey()), graph.vertexKeyToId(edgeChange.getDestKey()));
          addAllEdgeProperties(config, edgeProps, reverseChangeSet, edgeId, edgeChange.getEdgeKey(),
              edgeChange.getSourceKey(), edgeChange.getDestKey());
          setEdgeLabel(graph, edgeLabel, reverseChangeSet, edgeChange);
          break;
        default:
          break;
      }
    }

    return reverseChangeSet;
  }

  /**
   * Records the edge's current label so a label change or an edge removal can be undone. This does
   * nothing when the graph has no edge labels.
   */
  private static void setEdgeLabel(GmGraph graph, GmStringProperty edgeLabel,
      ChangeSet reverseChangeSet, EdgeChangeSetAction edgeChange) {
    if (edgeLabel == null) {
      return;
    }
    Object sourceKey = edgeChange.getSourceKey();
    int sourceId = graph.vertexKeyToId(sourceKey);

    Object destKey = edgeChange.getDestKey();
    int destId = graph.vertexKeyToId(destKey);

    long edgeKey = edgeChange.getEdgeKey();

    long edgeId = graph.edgeKeyToId(edgeKey, sourceId, destId);
    // Label changes on edges are stored as MODIFY actions, matching LabelChangeAction.setLabel in
    // EdgeChangeSetAction.
    assert edgeChange.getLabelChangeAction() == null
        || edgeChange.getLabelChangeAction().getChangeType() == ChangeType.MODIFY;
    reverseChangeSet.setEdgeLabel(edgeChange.getEdgeKey(), sourceKey, destKey,
        edgeLabel.GET(edgeId));
  }

  private static void addAllVertexLabels(int vertexId, Object vertexKey,
      GmSetProperty<String> vertexLabels, ChangeSet reverseChangeSet) {
    if (vertexLabels == null) {
      return;
    }
    Set<String> labelsForThisVertex = vertexLabels.GET(vertexId);
    // A vertex may have no label set at all. It then contributes no label changes.
    if (labelsForThisVertex == null) {
      return;
    }
    for (String label : labelsForThisVertex) {
      reverseChangeSet.addVertexLabel(vertexKey, label);
    }
  }

  private static void createReverseVertexLabelUpdate(ChangeSet reverseChangeSet,
      VertexChangeSetAction vertexChange) {
    Object vertexKey = vertexChange.getVertexKey();
    // Each label change is inverted: an added label is removed and a removed label is re-added. A
    // MODIFY here is a broken change set and fails fast.
    for (LabelChangeAction action : vertexChange.getLabelChanges()) {
      switch (action.getChangeType()) {
        case ADD:
          reverseChangeSet.removeVertexLabel(vertexKey, action.getLabel());
          break;
        case REMOVE:
          reverseChangeSet.addVertexLabel(vertexKey, action.getLabel());
          break;
        case MODIFY:
          throw new IllegalStateException("Vertex labels can never be modified");
        default:
          break;
      }
    }
  }

  private static void createReversePropertyUpdate(Object2IntMap<String> vertexPropNames,
      GmGraph graph, List<GmProperty<?>> vertexProps, ChangeSet reverseChangeSet,
      VertexChangeSetAction vertexChangeSetAction) {
    Object vertexKey = vertexChangeSetAction.getVertexKey();
    int nodeId = graph.vertexKeyToId(vertexKey);
    assert nodeId != -1;
    // Only the properties touched by the change are restored, each to its current graph value.
    for (String propKey : vertexChangeSetAction.getPropertyUpdates().keySet()) {
      int vertexPropIdx = vertexPropNames.getInt(propKey);
      GmProperty<?> vertexProp = vertexProps.get(vertexPropIdx);
      reverseChangeSet.setVertexPropertyValue(vertexKey, propKey, vertexProp.GET(nodeId));
    }
  }

  private static void createReversePropertyUpdate(Object2IntMap<String> edgePropNames,
      GmGraph graph, List<GmProperty<?>> edgeProps, ChangeSet reverseChangeSet,
      EdgeChangeSetAction edgeChangeSetAction) {
    Object sourceKey = edgeChangeSetAction.getSourceKey();
    int sourceId = graph.vertexKeyToId(sourceKey);

    Object destKey = edgeChangeSetAction.getDestKey();
    int destId = graph.vertexKeyToId(destKey);

    long edgeKey = edgeChangeSetAction.getEdgeKey();

    long edgeId = graph.edgeKeyToId(edgeKey, sourceId, destId);
    // The edge must exist in the graph. Its id is looked up from the edge key together with the
    // endpoint ids.
    assert edgeId != -1 : edgeId;
    for (String propKey : edgeChangeSetAction.getPropertyUpdates().keySet()) {
      int edgePropIdx = edgePropNames.getInt(propKey);
      GmProperty<?> edgeProp = edgeProps.get(edgePropIdx);
      reverseChangeSet.setEdgePropertyValue(edgeKey, sourceKey, destKey, propKey, edgeProp
          .GET(edgeId));
    }
  }
}
