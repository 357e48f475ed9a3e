/*
 * Holds a filter expression string with its filter type and reports itself as a filter with an
 * expression. Only a filter of type EDGE can be converted to an EdgeFilter.
 */
package oracle.pgx.api.filter;

/**
 * A graph filter given by an expression in the filter language, for example
 * {@code "src.age > 30 && edge.weight < 2.5"}.
 */
public class GraphFilterWithExpression extends GraphFilter {

  private final String filterExpression;

  public GraphFilterWithExpression(String filterExpression, FilterType type) {
    super(type);
    this.filterExpression = filterExpression;
  }

  public String getFilterExpression() {
    return filterExpression;
  }

  @Override
  public boolean hasExpression() {
    return true;
  }

  @Override
  public GraphFilterWithExpression asGraphFilterWithExpression() {
    return this;
  }

  @Override
  public EdgeFilter asEdgeFilter() {
    // Any other type falls through to GraphFilter, which throws UnsupportedOperationException.
    if (getType() != FilterType.EDGE) {
      return super.asEdgeFilter();
    }
    // A filter built directly with type EDGE is not an EdgeFilter instance, so a new EdgeFilter
    // with the same expression is returned.
    return this instanceof EdgeFilter ? (EdgeFilter) this : new EdgeFilter(filterExpression);
  }

  @Override
  public String toString() {
    return getType() + " filter: " + filterExpression;
  }
}
