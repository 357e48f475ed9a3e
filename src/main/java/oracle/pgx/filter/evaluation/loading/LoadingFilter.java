/*
 * Binds a filter expression to an intermediate loading result for evaluation. One factory parses a
 * GraphFilter's expression with a prepare context that it configures for stream filtering in the
 * given format. The other factory clones an already-parsed expression and prepares it with a
 * context supplied by the caller. In both cases the resulting filter evaluates against a context
 * built on the same result.
 */
package oracle.pgx.filter.evaluation.loading;

import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.filter.GraphFilterWithExpression;
import oracle.pgx.config.Format;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.filter.nodes.FilterExpression;

/**
 * A filter evaluator to be applied on {@link IntermediateLoadingResult}s.
 */
public class LoadingFilter extends FilterEvaluator {

    /**
     * Created once in the constructor, so each LoadingFilter stays tied to the result it was built
     * with.
     */
    private IntermediateEvaluationContext evalContext;

    public LoadingFilter(FilterExpression filterExpression, IntermediateLoadingResult result) {
        super(filterExpression);
        this.evalContext = new IntermediateEvaluationContext(result);
    }


    public static LoadingFilter createFromIntermediateLoadingResult(GraphFilter filter, IntermediateLoadingResult result, Format format) {
        // Only filters that carry an expression can be applied during loading; any other filter
        // throws UnsupportedOperationException.
        if(!filter.hasExpression()) {
            throw new UnsupportedOperationException();
        }

        IntermediatePrepareContext context= new IntermediatePrepareContext(result);

        final GraphFilterWithExpression graphFilterWithExpression = filter.asGraphFilterWithExpression();
        // The context is configured with the filter type and format before parseAndPrepare uses
        // it.
        context.forStreamFilter(filter.getType(), format);
        FilterExpression preparedFilter = FilterEvaluator.parseAndPrepare(graphFilterWithExpression, context);
        return new LoadingFilter(preparedFilter, result);
    }

    public static LoadingFilter createFromIntermediateLoadingResult(FilterExpression filterExpression,
                                                                    IntermediateLoadingResult result, IntermediatePrepareContext prepareContext) {
        // Preparation is applied to a clone rather than to the caller's expression object.
        FilterExpression newFilterExpression = filterExpression.clone();
        newFilterExpression = newFilterExpression.prepare(prepareContext);
        return new LoadingFilter(newFilterExpression, result);
    }

    /**
     * Evaluates the current state of the underlying loading results.
     *
     * @return {@code true} if the current intermediate edge should be kept,
     *         {@code false} otherwise
     */
    public boolean evaluate() {
        return filterExpression.matches(evalContext);
    }
}
