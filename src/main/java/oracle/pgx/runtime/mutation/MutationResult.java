package oracle.pgx.runtime.mutation;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a mutated graph together with its vertex and edge properties and labels, which are passed
 * around as one result.
 */
public class MutationResult<G extends GmGraph> implements AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(MutationResult.class);

  /**
   * The new graph
   */
  private final G g;

  /**
   * vertexProps is a map of property names to property values. It contains the vertex properties of the result
   * graph.
   */
  public final PropertyMap vertexProps;

  /**
   * edgeProps is a map of property names to property values. It contains the edge properties of the result
   * graph.
   */
  public final PropertyMap edgeProps;

  /**
   * {@code G}'s vertex labels.
   */
  public final GmSetProperty<String> vertexLabels;

  /**
   * {@code G}'s edge labels.
   */
  public final GmStringProperty edgeLabels;

  /**
   * Default constructor for a mutation result.
   *
   * @param g the new graph
   * @param vertexProps the vertex properties of the new graph
   * @param edgeProps the edge properties of the new graph
   */
  public MutationResult(G g, PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels,
      GmStringProperty edgeLabels) {
    this.g = g;
    this.vertexProps = vertexProps;
    this.edgeProps = edgeProps;
    this.vertexLabels = vertexLabels;
    this.edgeLabels = edgeLabels;
  }

  public PropertyMap getEdgeProperties() {
    return edgeProps;
  }

  public G getGraph() {
    return g;
  }

  public PropertyMap getVertexProperties() {
    return vertexProps;
  }

  /**
   * Releases nothing, so closing a result never invalidates a graph or properties that are still
   * in use. Whoever owns those objects must close them.
   */
  @Override
  public void close() {
    // intentionally does not close the graph, labels or properties
  }

  /**
   * Builds a new wrapper from the held graph, labels and properties. Calling close() afterwards
   * does not affect it.
   */
  public GmGraphWithProperties toGmGraphWithProperties() {
    return new GmGraphWithProperties(g, vertexLabels, edgeLabels, vertexProps, edgeProps);
  }
}
