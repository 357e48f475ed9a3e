package oracle.pgx.api.filter;

/**
 * A filter expression evaluated on every edge of a graph.
 */
public class EdgeFilter extends GraphFilterWithExpression {

  /**
   * Always of type EDGE, so asEdgeFilter returns this same instance.
   */
  public EdgeFilter(String filterExpression) {
    super(filterExpression, FilterType.EDGE);
  }
}
