/*
 * Base class for filter evaluators that hold a parsed filter expression. It also offers static
 * helpers that turn a filter's expression string into a tree through FilterParser, in three ways:
 * parse only, parse and prepare against a given context, or parse and type-check against a graph
 * configuration.
 */
package oracle.pgx.filter.evaluation;

import oracle.pgx.api.filter.GraphFilterWithExpression;
import oracle.pgx.common.Measurable;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.parser.FilterParser;
import oracle.pgx.filter.parser.TypeCheckingPrepareContext;

public abstract class FilterEvaluator implements Measurable {

  protected final FilterExpression filterExpression;

  protected FilterEvaluator(FilterExpression filterExpression) {
    this.filterExpression = filterExpression;
  }

  public static FilterExpression parseAndPrepare(GraphFilterWithExpression filter,
      PrepareContext context) {
    return FilterParser.parseAndPrepare(filter.getFilterExpression(), context);
  }

  public static FilterExpression parse(GraphFilterWithExpression filter) {
    return FilterParser.parse(filter.getFilterExpression());
  }

  public static FilterExpression parseAndTypecheck(GraphFilterWithExpression filter,
      GraphConfig graphConfig) {
    FilterExpression filterExpression;
    filterExpression = parse(filter);
    // Preparation with the type-checking context runs on a clone, so the check happens here while
    // the returned tree is still the unprepared result of the parse.
    filterExpression.clone()
        .prepare(new TypeCheckingPrepareContext(graphConfig, filter.getType()));
    return filterExpression;
  }

  @Override
  public long getSizeInBytes() {
    throw new UnsupportedOperationException();
  }
}
