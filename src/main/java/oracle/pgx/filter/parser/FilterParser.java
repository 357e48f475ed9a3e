package oracle.pgx.filter.parser;

import oracle.pgx.api.CompileException;
import oracle.pgx.compilers.Compilation;
import oracle.pgx.compilers.Compilers;
import oracle.pgx.compilers.Language;
import oracle.pgx.compilers.PgxCompiler;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main API for parsing and preparing filter expressions.
 *
 */
public final class FilterParser {

    private static final Logger LOG = LoggerFactory.getLogger(FilterParser.class);

    private FilterParser() {
    }

    /**
     * Parses a filter expression. The returned expression is not prepared.
     *
     * @param expression
     *            the expression to parse
     * @return the parsed, unprepared expression
     *
     * @throws FilterParsingException
     *             if the filter expression string has a wrong/invalid format
     */
    public static FilterExpression createFilterExpression(String expression) {
        return parse(expression);
    }

    /**
     * Parses a filter expression and runs {@code FilterExpression#prepare(PrepareContext)} with the
     * given {@link PrepareContext}.
     *
     * @param expression
     *            the expression to parse
     * @param context
     *            the context used to prepare the filter
     * @return the parsed and prepared expression
     *
     * @throws FilterParsingException
     *             if the filter expression string has a wrong/invalid format
     * @throws FilterPreparationException
     *             if the filter expression preparation fails
     */
    public static FilterExpression createPreparedFilterExpression(
            String expression,
            PrepareContext context) {
        return parseAndPrepare(expression, context);
    }

    /**
     * Parses a filter expression. The returned expression is not prepared and can not be evaluated.
     * The returned expression is not optimized and should not be evaluated directly, but instead
     * processed by {@link #prepare(FilterExpression, PrepareContext)} first.
     *
     * @param expression
     *            the expression string
     * @return the parsed, unprepared expression
     */
    public static FilterExpression parse(String expression) {
        return parseInternal(expression);
    }

    /**
     * Prepares the given unprepared filter expression with the given prepare context. After
     * preparation, the returned expression is fully optimized and ready for evaluation. A usual
     * combination of parsing and preparing would look like this:
     *
     * <pre>
     * {@code
     * FilterExpression root = FilterParser.parse(expression);
     * FilterExpression preparedRoot = FilterParser.prepare(root, new FilterPrepareContext(NAMESPACE_0, graph)); // preparedRoot can be evaluated
     * }
     * </pre>
     *
     * @param unPreparedRoot
     *            the unprepared filter expression
     * @param context
     *            the context used for preparation
     * @return the prepared filter expression
     *
     * @throws FilterPreparationException
     *             if the filter expression preparation fails
     */
    public static FilterExpression prepare(FilterExpression unPreparedRoot, PrepareContext context) {
        return prepareInternal(unPreparedRoot, context);
    }

    /**
     * Convenience form of parse followed by prepare; parsing errors surface as
     * FilterParsingException before any preparation work starts.
     */
    public static FilterExpression parseAndPrepare(String expression, PrepareContext context) {
        FilterExpression unPrepared = parse(expression);
        return prepare(unPrepared, context);
    }

    private static FilterExpression parseInternal(String expression) {
        // The compiler is looked up on every call, so this class holds no compiler state between
        // parses.
        PgxCompiler<Compilation<FilterExpression>> compiler = Compilers.findCompiler(Language.FILTER);
        try {
            Compilation<FilterExpression> result = compiler.compile(expression);
            // A compilation can finish without a CompileException and still report malformed
            // input; that case is turned into the same FilterParsingException, carrying the
            // compiler messages.
            if (result.inputMalformed()) {
                throw new FilterParsingException(new IllegalArgumentException(result.getMessages()));
            }
            return result.getResult();
        } catch (CompileException e) {
            throw new FilterParsingException(e);
        }
    }

    private static FilterExpression prepareInternal(FilterExpression unPreparedRoot, PrepareContext context) {
        try {
            // Preparation returns a new root rather than mutating in place; callers must use the
            // returned expression, not the argument.
            FilterExpression root = unPreparedRoot.prepare(context);
            // Printing the tree is skipped unless trace logging is on, so it costs nothing in
            // normal runs.
            if (LOG.isTraceEnabled()) {
                root.printTree();
            }
            return root;
        } catch (FilterPreparationException e) {
            throw e;
        } catch (Exception e) {
            throw new FilterPreparationException(e);
        }
    }
}
