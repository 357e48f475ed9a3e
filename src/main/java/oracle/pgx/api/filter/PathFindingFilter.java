package oracle.pgx.api.filter;

/**
 * A filter on the steps of a path search between two vertices, given by their keys. A vertex
 * filter holds on every vertex of an accepted step other than the search's source and destination.
 */
public class PathFindingFilter extends GraphFilter {

  private final GraphFilter graphFilter;
  private final Object sourceVertex;
  private final Object destinationVertex;

  /**
   * The type is always PATH_FINDING, so every as-method throws; read the inner filter through
   * getGraphFilter. The endpoints are vertex keys of any type.
   */
  public PathFindingFilter(GraphFilter graphFilter, Object sourceVertex, Object destinationVertex) {
    super(FilterType.PATH_FINDING);
    this.graphFilter = graphFilter;
    this.sourceVertex = sourceVertex;
    this.destinationVertex = destinationVertex;
  }

  public GraphFilter getGraphFilter() {
    return graphFilter;
  }

  public Object getSourceVertex() {
    return sourceVertex;
  }

  public Object getDestinationVertex() {
    return destinationVertex;
  }
}
