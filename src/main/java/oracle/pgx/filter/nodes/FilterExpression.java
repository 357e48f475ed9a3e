package oracle.pgx.filter.nodes;

import java.util.Optional;
import java.util.stream.Stream;

import oracle.pgx.common.Either;
import oracle.pgx.common.Measurable;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.ConstCheckVisitor;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.modifiers.RefNodeRefTypeModifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The entry point for bundling the expressions, with a visitor-compatible
 * super class outside the domain of (boolean) expressions</p>
 */
public final class FilterExpression extends AbstractFilterNode implements Measurable {
    private static final Logger LOG = LoggerFactory.getLogger(FilterExpression.class);

    /**
     * Root boolean expression; the constructor makes this wrapper its parent.
     */
    private final BooleanExpression expr;

    /**
     * Create a FilterExpression wrapping a BooleanExpression
     * 
     * @param expr
     *            BooleanExpression to wrap
     */
    public FilterExpression(BooleanExpression expr) {
        this(expr, false, false);
    }

    /**
     * Creates a FilterExpression.
     * 
     * @param expr
     *            BooleanExpression to wrap
     * @param alwaysNull
     *            true if this filter expression is always null
     * @param neverNull
     *            true if this filter expression is never null
     */
    public FilterExpression(BooleanExpression expr, boolean alwaysNull, boolean neverNull) {
        super(alwaysNull, neverNull);
        this.expr = expr;
        this.expr.setParent(this);
    }

    public BooleanExpression getBooleanExpression() {
        return expr;
    }

    /**
     * Returns the same object as getBooleanExpression.
     */
    public BooleanExpression getExpression() {
        return expr;
    }

    @Override
    public FilterExpression clone() {
        // The clone keeps the default nullability flags and drops tags.
        return new FilterExpression(expr.clone());
    }

    @Override
    public String toString() {
        return expr.toString();
    }

    @Override
    public FilterNodeType getNodeType() {
        return FilterNodeType.FILTER_EXPRESSION;
    }

    /**
     * Transforms a vertex {@link oracle.pgx.filter.nodes.FilterExpression} to an edge
     * {@link oracle.pgx.filter.nodes.FilterExpression}. The resulting filter matches an edge if the vertex
     * filter holds for both of its ends, or if the source equals {@code startNode} and the filter holds for
     * the destination, or if the destination equals {@code endNode} and the filter holds for the source.
     *
     * @param startNode
     *            the source of the current path finding step
     * @param endNode
     *            the destination of the current path finding step
     *
     * @return a new {@link oracle.pgx.filter.nodes.FilterExpression} that represents the vertex
     *         expression as an edge expression
     */
    public FilterExpression transformToPathFindingEdgeFilter(final int startNode, final int endNode) {
        // Vertex references become BOTH, so this branch matches an edge only when the filter holds
        // at both ends.
        BooleanExpression bothConvertedExpression = expr
                .applyModifier(new RefNodeRefTypeModifier(RefType.NODE, RefType.BOTH));
        BooleanExpression startNodeExpression = getPathFindingLeafPart(expr, RefType.SRC, startNode);
        BooleanExpression endNodeExpression = getPathFindingLeafPart(expr, RefType.DST, endNode);
        // The three branches are ORed, so an edge qualifies through any one of them; evaluation
        // order does not change the result.
        BinaryBooleanExpression or1 = new BinaryBooleanExpression(startNodeExpression, LogicalOperator.OR,
                bothConvertedExpression);
        BinaryBooleanExpression or2 = new BinaryBooleanExpression(or1, LogicalOperator.OR, endNodeExpression);
        return new FilterExpression(or2);
    }

    /**
     * Generates an expression of the form {@code filter' AND nodeEndType == nodeId}, where {@code filter'} is
     * the given filter with its vertex references redirected to the opposite end of the edge.
     *
     * @param filter
     *            base filter expression
     * @param nodeEndType
     *            the type of node (source or destination)
     * @param nodeId
     *            the vertex the given edge end has to be equal to
     *
     * @return the combined {@link oracle.pgx.filter.nodes.BooleanExpression}
     */
    private static BooleanExpression getPathFindingLeafPart(BooleanExpression filter, RefType nodeEndType, int nodeId) {
        // Only SRC or DST name an edge end; any other type has no opposite end to redirect to.
        if (nodeEndType != RefType.SRC && nodeEndType != RefType.DST) {
            throw new IllegalArgumentException();
        }
        // The filter is checked on the far end: when the source is pinned to nodeId, vertex
        // references are rewritten to DST, and the other way round.
        RefType replacementType = nodeEndType == RefType.SRC ? RefType.DST : RefType.SRC;
        BooleanExpression clonedFilter = filter.applyModifier(new RefNodeRefTypeModifier(RefType.NODE, replacementType));
        RefNode nodeEndTypeRefNode = new RefNode(nodeEndType);
        // The id is wrapped as a constant so it can be compared against the edge end like any
        // other operand.
        ConstantNode nodeIdConstantNode = new ConstantNode(nodeId, true);
        UntypedCompareExpression compareExpression = new UntypedCompareExpression(nodeEndTypeRefNode,
                ComparisonOperator.EQUAL, nodeIdConstantNode);
        UnaryBooleanExpression leafNodeExpression = new UnaryBooleanExpression(compareExpression);
        BinaryBooleanExpression combinedExpression = new BinaryBooleanExpression(clonedFilter, LogicalOperator.AND,
                leafNodeExpression);
        return combinedExpression;
    }

    @Override
    public FilterExpression prepare(PrepareContext context) {
        return (FilterExpression) super.prepare(context);
    }

    @Override
    public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
        // A both/any result rebuilds each branch with default nullability; a plain result carries
        // over the new expression's flags before the visitor sees the rebuilt node.
        return tryModify(visitor, expr, branchExpr -> ((FilterExpression) copyTagsInto(
                new FilterExpression((BooleanExpression) branchExpr))))
                        .flatMapLeft(modifiedExpr -> {
                            BooleanExpression newExpr = (BooleanExpression) modifiedExpr;
                            return visitor.visit(copyTagsInto(
                                    new FilterExpression(newExpr, newExpr.isAlwaysNull(), newExpr.isNeverNull())));
                        });
    }

    @Override
    public FilterExpression applyModifier(FilterNodeModifyingVisitor visitor) {
        return (FilterExpression) super.applyModifier(visitor);
    }

    @Override
    public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
        return expr.evaluateNullableBoolean(context);
    }

    @Override
    public final boolean evaluateBoolean(EvaluationContext context) {
        return expr.evaluateBoolean(context);
    }

    @Override
    public final boolean unsureMatches(EvaluationContext context) {
        return expr.matches(context);
    }

    @Override
    public ValueType getType() {
        return ValueType.BOOLEAN;
    }

    @Override
    public String dumpTree(String indent) {
        return "Filter [\n" + expr.dumpTree(indent + "\t") + "\n]";
    }

    /**
     * Print formatted filter expression
     */
    public void printTree() {
        // Checked first so the tree string is built only when trace output is enabled.
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}", dumpTree(""));
        }
    }

    @Override
    public long getSizeInBytes() {
        // No size is reported for filter trees; callers of Measurable must not use this type.
        throw new UnsupportedOperationException();
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Tries to evaluate the filter expression if it only contains constants.
     *
     * @return an optional containing the evaluation result if the filter expression only contains
     *         constants; otherwise an empty optional
     */
    public Optional<Boolean> tryEvaluateConst() {
        ConstCheckVisitor constCheckVisitor = new ConstCheckVisitor();
        if (constCheckVisitor.doesOnlyContainsConst(this)) {
            // A null context is passed because a constant-only tree reads no graph data; the
            // result can itself be null, in which case an empty optional is returned.
            return Optional.ofNullable(evaluateNullableBoolean(null));
        }
        return Optional.empty();
    }

    @Override
    public Stream<FilterNode> getChildren() {
        return Stream.of(this.expr);
    }

}
