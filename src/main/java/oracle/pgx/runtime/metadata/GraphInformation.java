package oracle.pgx.runtime.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Objects;

import oracle.pgx.common.util.JsonUtil;

/**
 * Information about an in-memory graph.
 */
public class GraphInformation {

  private final String graphName;
  private final boolean reverseEdges;
  private final boolean containsDfs;
  private final boolean containsBfs;
  private final boolean containsMsBfs;
  private final boolean segmentIndexStore;
  private final GraphKind graphKind;
  private final boolean hasVertexLabels;
  private final boolean hasEdgeLabel;

  /**
   * <p>Constructor for GraphInformation.</p>
   *
   * @param graphName        the name of the graph
   * @param reverseEdges     <code>true</code> if this graph has reverse edges (in-edges), <code>false</code> otherwise
   * @param containsDfs      <code>true</code> if this graph has DFS index
   * @param containsBfs      <code>true</code> if this graph has BFS index
   * @param containsMsBfs    <code>true</code> if this graph has MS-BFS index
   * @param segmentIndexStore <code>true</code> if this graph uses a segment index store,
   *                         <code>false</code> otherwise
   * @param graphKind        the graph kind of this graph. Either of <b>directed</b>,
   *                         <b>undirected</b> or <b>both</b>
   * @param hasVertexLabels  <code>true</code> if the vertices of this graph have vertex labels
   * @param hasEdgeLabel     <code>true</code> if the edges of this graph have edge label
   */
  public GraphInformation(String graphName, boolean reverseEdges, boolean containsDfs, boolean containsBfs,
      boolean containsMsBfs, boolean segmentIndexStore, GraphKind graphKind, boolean hasVertexLabels,
      boolean hasEdgeLabel) {
    this.graphName = graphName;
    this.reverseEdges = reverseEdges;
    this.containsDfs = containsDfs;
    this.containsBfs = containsBfs;
    this.containsMsBfs = containsMsBfs;
    this.segmentIndexStore = segmentIndexStore;
    this.graphKind = graphKind;
    this.hasVertexLabels = hasVertexLabels;
    this.hasEdgeLabel = hasEdgeLabel;
  }

  /**
   * Creates a default graph info for freshly created graph.
   */
  public GraphInformation() {
    // A fresh graph has no name, no indexes and no labels, and its kind is BOTH.
    this(null, false, false, false, false, false, GraphKind.BOTH, false, false);
  }

  /**
   * Create a new GraphInformation from a JSON node
   * @param rawGraphInformation : The GraphInformation object represented
   *                              as a tree according to Jackson specification.
   */
  static GraphInformation createFromJsonNode(JsonNode rawGraphInformation) {
    try {
      // Deserialization needs Jackson to be able to build this class from the JSON properties;
      // whether that works depends on the mapper's configuration, since the constructor has no
      // JsonCreator.
      return JsonUtil.OBJECT_MAPPER.treeToValue(rawGraphInformation, GraphInformation.class);
    } catch (IOException e) {
      // Jackson failures are rethrown unchecked, keeping the cause.
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * <p>Getter for the field <code>graphName</code>.</p>
   *
   * @return the name of this graph
   */
  @JsonProperty("graph_name")
  public String getGraphName() {
    return graphName;
  }

  /**
   * <p>isReverseEdges.</p>
   *
   * @return true if this graph has reverse edges (in-edges), false otherwise
   */
  @JsonProperty("reverse_edges")
  public boolean isReverseEdges() {
    return reverseEdges;
  }

  /**
   * <p>isContainsDfs.</p>
   *
   * @return true if this graph has DFS index
   */
  @JsonProperty("DFS")
  public boolean isContainsDfs() {
    return containsDfs;
  }

  /**
   * <p>isContainsBfs.</p>
   *
   * @return true if this graph has BFS index
   */
  @JsonProperty("BFS")
  public boolean isContainsBfs() {
    return containsBfs;
  }

  /**
   * <p>isContainsMsBfs.</p>
   *
   * @return true if this graph has MS-BFS index
  */
  @JsonProperty("MS-BFS")
  public boolean isContainsMsBfs() {
    return containsMsBfs;
  }

  /**
   * <p>isSegmentIndexStore.</p>
   *
   * @return true if this graph uses a segment index store
   */
  @JsonProperty("segment_index_store")
  public boolean isSegmentIndexStore() {
    return segmentIndexStore;
  }

  /**
   * <p>Getter for the field <code>graphKind</code>.</p>
   *
   * @return the graph kind of this graph. Either <b>directed</b>, <b>undirected</b> or <b>both</b>.
   */
  @JsonProperty("graph_nature")
  public GraphKind getGraphKind() {
    return graphKind;
  }

  /**
   * <p>isHasVertexLabels.</p>
   *
   * @return true if this graph may contain vertex with vertex labels
   */
  @JsonProperty("node_labels")
  public boolean isHasVertexLabels() {
    return hasVertexLabels;
  }

  /**
   * <p>isHasEdgeLabel.</p>
   *
   * @return true if this graph may contain edges with edge label
   */
  @JsonProperty("edge_label")
  public boolean isHasEdgeLabel() {
    return hasEdgeLabel;
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match; a subclass is never equal to a GraphInformation.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GraphInformation that = (GraphInformation) o;
    return reverseEdges == that.reverseEdges &&
        containsDfs == that.containsDfs &&
        containsBfs == that.containsBfs &&
        containsMsBfs == that.containsMsBfs &&
        segmentIndexStore == that.segmentIndexStore &&
        hasVertexLabels == that.hasVertexLabels &&
        hasEdgeLabel == that.hasEdgeLabel &&
        Objects.equals(graphName, that.graphName) &&
        graphKind == that.graphKind;
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode() {
    return Objects
        .hash(graphName, reverseEdges, containsDfs, containsBfs, containsMsBfs, segmentIndexStore, graphKind,
            hasVertexLabels, hasEdgeLabel);
  }
}
