package oracle.pgx.api.filter;

/**
 * A filter expression evaluated on every vertex of a graph.
 */
public class VertexFilter extends GraphFilterWithExpression {

  public VertexFilter(String filterExpression) {
    super(filterExpression, FilterType.VERTEX);
  }
}
