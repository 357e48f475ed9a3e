package oracle.pgx.api.filter;

/**
 * A filter on the vertices or edges of a graph. A filter either holds an expression in the filter
 * language, or combines two other filters.
 */
public abstract class GraphFilter {

  private final FilterType type;

  protected GraphFilter(FilterType type) {
    this.type = type;
  }

  public FilterType getType() {
    return type;
  }

  /**
   * @return true if this filter holds a filter expression
   */
  public boolean hasExpression() {
    return false;
  }

  /**
   * Each as-method throws UnsupportedOperationException unless a subclass overrides it, so check
   * hasExpression or isBinaryOperation first.
   */
  public GraphFilterWithExpression asGraphFilterWithExpression() {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " has no filter expression");
  }

  /**
   * @return true if this filter combines two filters
   */
  public boolean isBinaryOperation() {
    return false;
  }

  public BinaryGraphFilterOperation asBinaryGraphFilterOperation() {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " is not a binary filter operation");
  }

  /**
   * GraphFilterWithExpression overrides this for filters of type EDGE.
   */
  public EdgeFilter asEdgeFilter() {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " is not an edge filter");
  }

}
