/*
 * Turns a query-plan tree into a tree of runtime operators by walking it recursively.
 * translateInternal dispatches on the plan's operator type. Each translate method first translates
 * its child plans, passing down the variables they must keep. It then builds the slot register
 * that describes its own output layout, translates its constraints into filter nodes against the
 * right register, and links the child operator to the new one with setParent. Every
 * TranslationResult pairs an operator with the slot register its output rows use, and
 * CopySolutionPosInfo maps the child's slots into the parent's. The public entry point wraps the
 * finished tree in a ProjectionOperator.
 */
package oracle.pgx.runtime.querycomp.codegen;

import static oracle.pgql.lang.ir.PgqlUtils.getAggregations;
import static oracle.pgql.lang.ir.PgqlUtils.getVariables;
import static oracle.pgx.common.util.ErrorMessages.getMessage;
import static oracle.pgx.runtime.QueryCompUtil.constructExpAsVarForAggregations;
import static oracle.pgx.runtime.QueryCompUtil.getPatternVariable;
import static oracle.pgx.runtime.querycomp.codegen.CodeGeneratorUtil.checkExpression;
import static oracle.pgx.runtime.querycomp.codegen.CodeGeneratorUtil.combineFilters;
import static oracle.pgx.runtime.querycomp.codegen.CodeGeneratorUtil.constructConjunctiveExpression;
import static oracle.pgx.runtime.querycomp.codegen.CodeGeneratorUtil.getChildVarsUsedLaterOn;
import static oracle.pgx.runtime.querycomp.codegen.CodeGeneratorUtil.getPathAggregationVariable;
import static oracle.pgx.runtime.querycomp.codegen.CodeGeneratorUtil.getVariablesToMaterializeInSubquery;
import static oracle.pgx.runtime.querycomp.codegen.CodeGeneratorUtil.hasCrossConstraint;
import static oracle.pgx.runtime.subgraphmatch.aggregation.function.AggregationFunction.determineReturnType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AbstractAggregation;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.QueryCompUtil.KeyConstraintProxy;
import oracle.pgx.runtime.QueryCompUtil.LabelConstraintProxy;
import oracle.pgx.runtime.queryplan.QueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.CartesianProductPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.CommonNeighborMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.ConstantVertexMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.EdgeMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.GroupByPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.HavingPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.LeafPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.LimitAndOffsetPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OneVertexExpansionPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OrderByLimitOffsetPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OrderByPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.ReachabilityPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.RootVertexMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.SubqueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.SubqueryRootVertexMatchPlan;
import oracle.pgx.runtime.subgraphmatch.CartesianProductOperator;
import oracle.pgx.runtime.subgraphmatch.CommonNeighborMatchOperator;
import oracle.pgx.runtime.subgraphmatch.ConstantNodeMatchOperator;
import oracle.pgx.runtime.subgraphmatch.CopySolutionPosInfo;
import oracle.pgx.runtime.subgraphmatch.CopySolutionPosInfo.CopySolutionPosOffset;
import oracle.pgx.runtime.subgraphmatch.EdgeMatchOperator;
import oracle.pgx.runtime.subgraphmatch.EdgeMatcher;
import oracle.pgx.runtime.subgraphmatch.GroupByConcurrentFewDistinctKeysOperator;
import oracle.pgx.runtime.subgraphmatch.GroupByConcurrentManyDistinctKeysOperator;
import oracle.pgx.runtime.subgraphmatch.GroupByOperator;
import oracle.pgx.runtime.subgraphmatch.HavingOperator;
import oracle.pgx.runtime.subgraphmatch.LimitAndOffsetOperator;
import oracle.pgx.runtime.subgraphmatch.MatcherFactory;
import oracle.pgx.runtime.subgraphmatch.NeighborMatchOperator;
import oracle.pgx.runtime.subgraphmatch.NeighborMatcher;
import oracle.pgx.runtime.subgraphmatch.NodeMatcher;
import oracle.pgx.runtime.subgraphmatch.Operator;
import oracle.pgx.runtime.subgraphmatch.OperatorParams;
import oracle.pgx.runtime.subgraphmatch.OperatorParams.EdgeParams;
import oracle.pgx.runtime.subgraphmatch.OperatorParams.VertexParams;
import oracle.pgx.runtime.subgraphmatch.OrderByLimitOffsetOperator;
import oracle.pgx.runtime.subgraphmatch.OrderByOperator;
import oracle.pgx.runtime.subgraphmatch.ProjectionOperator;
import oracle.pgx.runtime.subgraphmatch.RecursivePathMatchOperator;
import oracle.pgx.runtime.subgraphmatch.RootNodeMatchOperator;
import oracle.pgx.runtime.subgraphmatch.ShortestPathOperator;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.aggregation.AggregationInfo;
import oracle.pgx.runtime.subgraphmatch.aggregation.AggregationInfo.AggregationType;
import oracle.pgx.runtime.subgraphmatch.aggregation.AggregationInfo.CountStarInfo;
import oracle.pgx.runtime.subgraphmatch.aggregation.function.AggregationFunction;
import oracle.pgx.runtime.subgraphmatch.filter.AllDifferentCalls;
import oracle.pgx.runtime.subgraphmatch.groupby.GroupKeyInfo;
import oracle.pgx.runtime.subgraphmatch.ordering.Order;
import oracle.pgx.runtime.subgraphmatch.ordering.OrderByInfo;
import oracle.pgx.runtime.subgraphmatch.subquery.SubqueryOperator;
import oracle.pgx.runtime.subgraphmatch.subquery.SubqueryRootNodeMatchOperator;
import oracle.pgx.runtime.subgraphmatch.util.VertexTableWithVertexIndex;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Transforms a PGX query plan into a tree of runtime operators.
 *
 */
public class CodeGenerator {

    /**
     * Public entry point with no existing slot register. Leaf translations therefore start from a
     * fresh SlotRegister instead of extending one.
     */
    public static TranslationResult translate(SubgraphMatchContext subgraphMatchContext, QueryPlan plan,
            Set<QueryVariable> varsUsed, GraphQuery query, boolean strictSchemaMode) throws CodeGenerateException {
        // Passing null makes the root and constant vertex matches below allocate a new
        // SlotRegister instead of reusing one.
        return translate(subgraphMatchContext, plan, varsUsed, query, null, strictSchemaMode);
    }

    /**
     * Overload that can continue from an existing slot register, whose slots the leaf and subquery
     * translations keep and extend. The register returned is the child's own, because the
     * projection on top adds no slots of its own.
     */
    static TranslationResult translate(SubgraphMatchContext subgraphMatchContext, QueryPlan plan,
            Set<QueryVariable> varsUsed, GraphQuery query, SlotRegister existingSlotRegister, boolean strictSchemaMode)
            throws CodeGenerateException {
        // A missing plan is rejected before any context or operator is built, so the recursion
        // never sees a null root.
        if (plan == null) {
            throw new CodeGenerateException(ErrorMessages.getMessage("EMPTY_PLAN"));
        }
        // The whole plan tree is translated first; only its root operator is wrapped below.
        TranslationResult childTranslationResult =
                translateInternal(subgraphMatchContext, plan, varsUsed, query, existingSlotRegister, strictSchemaMode);
        Operator childOperator = childTranslationResult.operator;
        // Every tree returned from here has a ProjectionOperator as its root, placed above the
        // translated plan's root.
        ProjectionOperator operator = new ProjectionOperator(subgraphMatchContext, childOperator);
        // Parent links are set bottom-up. Each child learns its parent only after the parent
        // operator exists.
        childOperator.setParent(operator);
        return new TranslationResult(operator, childTranslationResult.slotRegister);
    }

    /**
     * Starts a subtree with both needAll flags false. Only the isomorphism-based translations
     * below call the longer overload with true values.
     */
    private static TranslationResult translateInternal(SubgraphMatchContext subgraphMatchContext, QueryPlan plan,
            Set<QueryVariable> varsUsedLaterOn, GraphQuery query, SlotRegister existingSlotRegister,
            boolean strictSchemaMode) throws CodeGenerateException {
        boolean needAllVertices = false;
        boolean needAllEdges = false;
        return translateInternal(subgraphMatchContext, plan, varsUsedLaterOn, needAllVertices, needAllEdges, query,
                existingSlotRegister, strictSchemaMode);
    }

    /**
     * Bundles all arguments into a TranslationContext and picks the translation for the plan's
     * operator type.
     */
    private static TranslationResult translateInternal(SubgraphMatchContext subgraphMatchContext, QueryPlan plan,
            Set<QueryVariable> varsUsedLaterOn, boolean needAllVertices, boolean needAllEdges, GraphQuery query,
            SlotRegister existingSlotRegister, boolean strictSchemaMode) throws CodeGenerateException {
        // The context is created per plan node, so a child never shares a context object with its
        // parent. createFiltersForPathConstraints toggles its pathContext flag for the duration of
        // a path translation.
        TranslationContext ctx = new TranslationContext(subgraphMatchContext, plan, varsUsedLaterOn, needAllVertices,
                needAllEdges, query, existingSlotRegister, strictSchemaMode);
        // RootVertexMatch and SubqueryRootVertexMatch share one method; the boolean chooses
        // between the standalone and the subquery variant.
        switch (ctx.plan.getOperatorType()) {
            case RootVertexMatch:
                return translateRootVertexMatch(ctx, true);
            case ConstantVertexMatch:
                return translateConstantVertexMatch(ctx);
            case Subquery:
                return translateSubquery(ctx);
            case SubqueryRootVertexMatch:
                return translateRootVertexMatch(ctx, false);
            case NeighborMatch:
                return translateNeighborMatch(ctx);
            case Reachability:
                return translateReachabilityMatch(ctx);
            case CommonNeighborMatch:
                return translateCommonNeighborMatch(ctx);
            case Having:
                return translateHaving(ctx);
            case GroupBy:
                return translateGroupBy(ctx);
            case OrderBy:
                return translateOrderBy(ctx);
            case OrderByLimitOffset:
                return translateOrderByLimitOffset(ctx);
            case LimitOffset:
                return translateLimitAndOffset(ctx);
            case EdgeMatch:
                return translateEdgeMatch(ctx);
            case CartesianProduct:
                return translateCartesianProduct(ctx);
            // Any operator type without a case here fails translation and reports the type's name.
            default:
                throw new CodeGenerateException(
                        ErrorMessages.getMessage("UNSUPPORTED_QUERY_PLAN", plan.getOperatorType().name()));
        }
    }

    /**
     * Translate subquery plan.
     *
     * @param ctx
     *            the translation context
     * @return result of the translation with the subquery operator marked as the root
     * @throws CodeGenerateException
     */
    private static TranslationResult translateSubquery(TranslationContext ctx) throws CodeGenerateException {
        // The subquery plan gets no child operator; a subquery operator evaluates its filter
        // in the context of the enclosing pattern.
        SubqueryPlan plan = (SubqueryPlan) ctx.plan;
        // Only vertex filters are read from the subquery plan; together they form the subquery's
        // whole condition.
        Set<QueryExpression> filters = plan.getVertexFilters();

        // The filter set is ANDed into a single expression, so one filter node evaluates all
        // conditions.
        QueryExpression queryExpression = constructConjunctiveExpression(filters);
        // Keeps only the variables that are both needed later and relevant to this filter
        // expression, so the subquery adds no slots beyond those.
        Set<QueryVariable> variablesToMaterialize =
                getVariablesToMaterializeInSubquery(ctx.varsUsedLaterOn, queryExpression);

        // The "child" register is the one handed in from the enclosing pattern, since a subquery
        // operator has no child operator of its own.
        SlotRegister childSlotRegister = ctx.existingSlotRegister;
        // The new register extends the enclosing one with the variables to materialize. Enclosing
        // slots keep their positions, and the new ones are appended.
        SlotRegister slotRegister = SlotRegister.prepareNewSlotRegister(childSlotRegister, variablesToMaterialize);

        // subquery retains the slots from the main pattern
        // therefore we translate the filter expression into filter node with the combined slot register
        FilterNode filterNode = ExpressionTranslator.translateUnpreparedExpression(ctx, queryExpression, slotRegister,
                plan.getQueryVertex(), ctx.strictSchemaMode);
        // Unlike several other translations, the prepared, globalized node replaces the unprepared
        // one here, and that prepared node is what the operator receives.
        filterNode = ExpressionTranslator.getPreparedGlobalizedFilter(ctx, filterNode, slotRegister);

        // Maps each slot of the enclosing register to its position in the extended register, so a
        // subquery row starts as a copy of the outer row.
        CopySolutionPosInfo copySolutionPosInfo =
                CopySolutionPosInfo.createFromSlotRegisters(childSlotRegister, slotRegister);
        // The operator is built without setParent; whoever uses this result links it.
        SubqueryOperator operator =
                new SubqueryOperator(ctx.subgraphMatchContext, copySolutionPosInfo, filterNode);

        // Callers that continue the subquery pattern see the extended register.
        return new TranslationResult(operator, slotRegister);
    }

    /**
     * Joins two independently matched sub-patterns. The only conditions checked here are cross
     * filters that relate variables of both sides.
     */
    private static TranslationResult translateCartesianProduct(TranslationContext ctx) throws CodeGenerateException {
        SubgraphMatchContext subgraphMatchContext = ctx.subgraphMatchContext;
        CartesianProductPlan plan = (CartesianProductPlan) ctx.plan;
        Set<QueryVariable> varsUsedLaterOn = ctx.varsUsedLaterOn;
        GraphQuery query = ctx.query;

        // Only cross filters belong to this node; vertex and edge filters were handled by the
        // leaves of each side.
        Set<QueryExpression> filters = plan.getCrossFilters();
        // Both needAll flags are false, so the children only keep variables that are needed later
        // or appear in the cross filters.
        Set<QueryVariable> childVarsUsedLaterOn =
                getChildVarsUsedLaterOn(varsUsedLaterOn, false, false, query, filters);

        // The left and right subtrees receive the same set of needed variables and the same
        // existing register. Each builds its own slot layout independently.
        TranslationResult leftChildTranslationResult = translateInternal(subgraphMatchContext, plan.getLeftChild(),
                childVarsUsedLaterOn, query, ctx.existingSlotRegister, ctx.strictSchemaMode);
        TranslationResult rightChildTranslationResult = translateInternal(subgraphMatchContext, plan.getRightChild(),
                childVarsUsedLaterOn, query, ctx.existingSlotRegister, ctx.strictSchemaMode);

        SlotRegister leftChildSlotRegister = leftChildTranslationResult.slotRegister;

        SlotRegister rightChildSlotRegister = rightChildTranslationResult.slotRegister;
        // A variable kept by both sides is dropped from the right register, so in the combined
        // registers below it has a single slot, the left one.
        rightChildSlotRegister.removeCommonVariables(leftChildSlotRegister);

        // Slot registers for evaluating global filter expression
        SlotRegister slotRegisterForFilter =
                SlotRegister.prepareNewSlotRegister(leftChildSlotRegister, childVarsUsedLaterOn);
        // Right-side slots are appended after the left-side slots in the filter register.
        slotRegisterForFilter.addAll(rightChildSlotRegister, childVarsUsedLaterOn);

        // Slot registers for output solution
        SlotRegister slotRegister = SlotRegister.prepareNewSlotRegister(leftChildSlotRegister, varsUsedLaterOn);
        // The offset is taken after the left variables are registered but before the right ones
        // are appended. Right-side values are therefore copied into positions after the left
        // side's.
        CopySolutionPosOffset copySolutionPosOffset = CopySolutionPosOffset.createFromSlotRegister(slotRegister);
        slotRegister.addAll(rightChildSlotRegister, varsUsedLaterOn);

        // Two copy maps are built, one per side, each mapping that child's slots into the combined
        // output register.
        CopySolutionPosInfo copyLeftSolutionPosInfo =
                CopySolutionPosInfo.createFromSlotRegisters(leftChildSlotRegister, slotRegister);
        CopySolutionPosInfo copyRightSolutionPosInfo = CopySolutionPosInfo.createFromSlotRegisters(rightChildSlotRegister, slotRegister, copySolutionPosOffset);

        // Generating allDifferent filters
        // We use slot registers for the children operators for generateAllDifferentCalls, not slotRegisterForFilter,
        // so that the filters compare the variables of the left child with those of the right child.
        AllDifferentCalls allDifferentVertices = AllDifferentCallsGenerator.generateAllDifferentCalls(true, filters,
                leftChildSlotRegister.getVertexSlots(), rightChildSlotRegister.getVertexSlots());

        // The same comparison of left against right, for edge slots.
        AllDifferentCalls allDifferentEdges = AllDifferentCallsGenerator.generateAllDifferentCalls(false, filters,
                leftChildSlotRegister.getEdgeSlots(), rightChildSlotRegister.getEdgeSlots());

        // All cross filters are ANDed into one expression.
        QueryExpression queryExpression = constructConjunctiveExpression(filters);

        // The filter is translated against the combined filter register, so references to either
        // side resolve to their combined positions.
        FilterNode filterNode = ExpressionTranslator.translateUnpreparedExpression(ctx, queryExpression,
            slotRegisterForFilter, ctx.strictSchemaMode);
        ExpressionTranslator.getPreparedGlobalizedFilter(ctx, filterNode, slotRegisterForFilter);

        Operator leftChildOperator = leftChildTranslationResult.operator;
        Operator rightChildOperator = rightChildTranslationResult.operator;

        // The operator gets both children, the two copy maps and the combined filter.
        CartesianProductOperator operator =
                new CartesianProductOperator(subgraphMatchContext, leftChildOperator, rightChildOperator,
                        copyLeftSolutionPosInfo, copyRightSolutionPosInfo, filterNode, allDifferentVertices,
                        allDifferentEdges);
        // Both children are linked to this single parent.
        leftChildOperator.setParent(operator);
        rightChildOperator.setParent(operator);

        // Only the output register goes up, not the wider filter register.
        return new TranslationResult(operator, slotRegister);
    }

    /**
     * Matches an edge between two vertices that the child plan has already bound.
     */
    private static TranslationResult translateEdgeMatch(TranslationContext ctx) throws CodeGenerateException {
        SubgraphMatchContext subgraphMatchContext = ctx.subgraphMatchContext;
        EdgeMatchPlan plan = (EdgeMatchPlan) ctx.plan;
        Set<QueryVariable> varsUsedLaterOn = ctx.varsUsedLaterOn;
        boolean needAllVertices = ctx.needAllVertices;
        GraphQuery query = ctx.query;
        // The edge's direction decides which adjacency is scanned from the source slot.
        QueryEdge edge = plan.getEdge1();
        // A directed edge is followed OUTGOING from its source. An undirected edge uses BOTH, so
        // either orientation matches.
        Direction direction = edge.isDirected() ? Direction.OUTGOING : Direction.BOTH;
        // needAllEdges follows this plan's semantic, while needAllVertices is inherited from the
        // parent context.
        boolean needAllEdges = plan.getPatternMatchingSemantic() == PatternMatchingSemantic.ISOMORPHISM;

        // Only edge and cross filters apply, since both endpoints were already filtered when they
        // were matched.
        Set<QueryExpression> filters = combineFilters(plan.getEdgeFilters(), plan.getCrossFilters());
        Set<QueryVariable> childVarsUsedLaterOn =
                getChildVarsUsedLaterOn(varsUsedLaterOn, needAllVertices, needAllEdges, query, filters);
        // Both endpoints are required in the child's output, because their slots are looked up
        // below and given to the operator.
        childVarsUsedLaterOn.add(edge.getSrc());
        childVarsUsedLaterOn.add(edge.getDst());
        // The child receives the long overload so that the needAll flags propagate down the
        // subtree.
        TranslationResult childTranslationResult = translateInternal(subgraphMatchContext, plan.getLeftChild(),
                childVarsUsedLaterOn, needAllVertices, needAllEdges, query, ctx.existingSlotRegister,
                ctx.strictSchemaMode);

        SlotRegister childSlotRegister = childTranslationResult.slotRegister;
        // Output layout: the child's needed variables, plus the edge if it is stored below.
        SlotRegister slotRegister = SlotRegister.prepareNewSlotRegister(childSlotRegister, varsUsedLaterOn);
        CopySolutionPosInfo copySolutionPosInfo =
                CopySolutionPosInfo.createFromSlotRegisters(childSlotRegister, slotRegister);
        // Unboxes the slots of the two endpoints; they exist because both endpoints were added to
        // childVarsUsedLaterOn above.
        int existingNodeSlot1 = childSlotRegister.getVertexSlots().get(edge.getSrc());
        int existingNodeSlot2 = childSlotRegister.getVertexSlots().get(edge.getDst());
        // A missing label constraint yields null, which is passed to the matcher factory as-is.
        String label = getLabel(plan.getEdgeLabel1());

        // Matchers are keyed first by direction and then by edge table, so every edge table can be
        // scanned in every direction the edge allows.
        Map<Direction, Map<GmEdgeTable, EdgeMatcher>> edgeMatcherMaps = new HashMap<>();

        if (direction.isOutgoing()) {{
            addAllEdgeMatchersForDirection(subgraphMatchContext, label, edgeMatcherMaps, Direction.OUTGOING);
        }}
        if (direction.isIncoming()) {{
            addAllEdgeMatchersForDirection(subgraphMatchContext, label, edgeMatcherMaps, Direction.INCOMING);
        }}

        // Checks the new edge for distinctness against the edge slots already held by the child.
        AllDifferentCalls allDifferentEdges =
                AllDifferentCallsGenerator.generateAllDifferentCalls(false, filters, childSlotRegister.getEdgeSlots());

        QueryExpression queryExpression = constructConjunctiveExpression(filters);
        // The filter sees the child's slots plus the edge being matched.
        FilterNode filterNode = ExpressionTranslator.translateUnpreparedExpression(ctx, queryExpression,
                childSlotRegister, edge, ctx.strictSchemaMode);
        ExpressionTranslator.getPreparedGlobalizedFilter(ctx, filterNode, childSlotRegister, edge);

        // The edge gets an output slot only if a later operator needs it.
        boolean storeEdge = varsUsedLaterOn.contains(edge);

        if (storeEdge) {
            // Added after the copy map was built, so the edge occupies a slot after all slots
            // copied from the child.
            slotRegister.addEdge(edge);
        }

        Operator childOperator = childTranslationResult.operator;

        // The shared operator parameters carry the child, the copy map and the filter; the
        // edge-specific ones follow.
        OperatorParams params = new OperatorParams(subgraphMatchContext, plan.getPatternMatchingSemantic(),
                childOperator, copySolutionPosInfo, filterNode);
        EdgeParams edgeParams = new EdgeParams(direction, storeEdge, allDifferentEdges);
        EdgeMatchOperator operator = new EdgeMatchOperator(params, existingNodeSlot1, existingNodeSlot2, edgeMatcherMaps,
                edgeParams);
        childOperator.setParent(operator);

        return new TranslationResult(operator, slotRegister);
    }

    /**
     * Adds all {@link EdgeMatcher}s needed for the given label and direction. In general, an
     * {@link EdgeMatchOperator} with an edge label will need an {@link EdgeMatcher} for every
     * {@link GmEdgeTable} edge table in the graph.
     */
    private static void addAllEdgeMatchersForDirection(SubgraphMatchContext subgraphMatchContext, String label,
            Map<Direction, Map<GmEdgeTable, EdgeMatcher>> edgeMatcherMaps, Direction remappedDirection) {

        // computeIfAbsent reuses an existing inner map, so repeated calls for the same direction
        // add tables to it instead of replacing it.
        Map<GmEdgeTable, EdgeMatcher> edgeMatcherMap =
                edgeMatcherMaps.computeIfAbsent(remappedDirection, d -> new HashMap<>());

        // Creates one matcher per edge table in the context; a table already present in the map
        // gets its matcher replaced.
        for (GmEdgeTable edgeTable : subgraphMatchContext.getEdgeTables().values()) {
            EdgeMatcher edgeMatcher =
                    MatcherFactory.getEdgeMatcher(subgraphMatchContext, label, remappedDirection, edgeTable);
            edgeMatcherMap.put(edgeTable, edgeMatcher);
        }
    }

    /**
     * Applies LIMIT and OFFSET without changing the row layout.
     */
    private static TranslationResult translateLimitAndOffset(TranslationContext ctx) throws CodeGenerateException {
        SubgraphMatchContext subgraphMatchContext = ctx.subgraphMatchContext;
        LimitAndOffsetPlan plan = (LimitAndOffsetPlan) ctx.plan;
        // The child keeps exactly the variables this node's parent needs, because limit and offset
        // read no variables.
        TranslationResult childTranslationResult = translateInternal(subgraphMatchContext, plan.getLeftChild(),
                ctx.varsUsedLaterOn, ctx.query, ctx.existingSlotRegister, ctx.strictSchemaMode);
        Operator childOperator = childTranslationResult.operator;
        SlotRegister childSlotRegister = childTranslationResult.slotRegister;

        // A missing LIMIT becomes Long.MAX_VALUE and a missing OFFSET becomes 0, so the operator
        // can always compare against numbers.
        long limit = getLimitOrOffset(subgraphMatchContext, plan.getLimit(), true);
        long offset = getLimitOrOffset(subgraphMatchContext, plan.getOffset(), false);

        LimitAndOffsetOperator operator =
                new LimitAndOffsetOperator(subgraphMatchContext, limit, offset, childOperator);
        childOperator.setParent(operator);

        // No slots are added, so the child's register is passed through unchanged.
        return new TranslationResult(operator, childSlotRegister);
    }

    /**
     * Sorts rows and then applies LIMIT and OFFSET in one operator.
     */
    private static TranslationResult translateOrderByLimitOffset(TranslationContext ctx) throws CodeGenerateException {
        SubgraphMatchContext subgraphMatchContext = ctx.subgraphMatchContext;
        OrderByLimitOffsetPlan plan = (OrderByLimitOffsetPlan) ctx.plan;

        List<OrderByElem> orderByElems = plan.getOrderByElems();
        // The child keeps the variables needed later plus those the order-by expressions use.
        Set<QueryVariable> childVarsUsedLaterOn = getChildVarsUsedLaterOn(ctx.varsUsedLaterOn, orderByElems);
        TranslationResult childTranslationResult = translateInternal(subgraphMatchContext, plan.getLeftChild(),
                childVarsUsedLaterOn, ctx.query, ctx.existingSlotRegister, ctx.strictSchemaMode);
        SlotRegister childSlotRegister = childTranslationResult.slotRegister;
        // The output register keeps only the variables needed later.
        SlotRegister slotRegister = SlotRegister.prepareNewSlotRegister(childSlotRegister, ctx.varsUsedLaterOn);
        // The order-by expressions are translated against the output register, not the child's.
        List<OrderByInfo> unpreparedOrderByInfos = getUnpreparedOrderByInfos(ctx, orderByElems, slotRegister);
        // The second list holds prepared, globalized versions of the first and stays index-aligned
        // with it.
        List<OrderByInfo> orderByInfos = getOrderByInfos(ctx, unpreparedOrderByInfos, slotRegister);

        Operator childOperator = childTranslationResult.operator;

        // Limit and offset follow the same defaults as in translateLimitAndOffset.
        long limit = getLimitOrOffset(subgraphMatchContext, plan.getLimit(), true);
        long offset = getLimitOrOffset(subgraphMatchContext, plan.getOffset(), false);
        // A DISTINCT sort never uses the priority queue. Without it, for example, LIMIT 10 OFFSET
        // 5 gives 10 < 131067, so the queue is chosen, while a query with no LIMIT compares
        // Long.MAX_VALUE < 131072 and falls back.
        boolean distinct = plan.isDistinct();
        // limit + offset < 131072, written so that a missing limit (Long.MAX_VALUE) cannot overflow
        boolean usePriorityQueue = !distinct && limit < 131072L - offset;
        OrderByLimitOffsetOperator operator = new OrderByLimitOffsetOperator(subgraphMatchContext, unpreparedOrderByInfos, orderByInfos, limit, offset,
                childOperator, distinct, usePriorityQueue);
        childOperator.setParent(operator);

        return new TranslationResult(operator, slotRegister);
    }

    /**
     * Resolves a LIMIT or OFFSET expression to a long. Only integer constants and bind variables
     * are accepted.
     */
    private static long getLimitOrOffset(SubgraphMatchContext ctx, QueryExpression limitOrOffset, boolean limit) {
        // An absent clause gives the neutral value: no limit means Long.MAX_VALUE and no offset
        // means 0.
        if (limitOrOffset == null) {
            if (limit) {
                return Long.MAX_VALUE;
            } else {
                return 0;
            }
        }

        switch (limitOrOffset.getExpType()) {
            case INTEGER:
                // An integer constant is used directly.
                return ((ConstInteger) limitOrOffset).getValue();
            case BIND_VARIABLE:
                // A bind variable is resolved through the parameter index in the context's bind
                // values.
                BindVariable bindVariable = (BindVariable) limitOrOffset;
                int parameterIndex = bindVariable.getParameterIndex();
                BindValue bindValue = ctx.getBindValue(parameterIndex);
                // The clause name appears in the error messages only.
                String clause = limit ? "LIMIT" : "OFFSET";
                // Only INTEGER and LONG bind values are accepted; any other type raises
                // IllegalArgumentException naming the clause.
                switch (bindValue.getType()) {
                    case INTEGER:
                        // An int value is widened to long when returned. Negative values are
                        // rejected first.
                        int intValue = ((Integer) bindValue.getValue());
                        checkLimitOffsetNotNegative(clause, intValue);
                        return intValue;
                    case LONG:
                        long longValue = ((Long) bindValue.getValue());
                        checkLimitOffsetNotNegative(clause, longValue);
                        return longValue;
                    default:
                        throw new IllegalArgumentException(
                                getMessage("ILLEGAL_TYPE_FOR_LIMIT_OR_OFFSET", clause, bindValue.getType()));
                }
            default:
                // Any other expression type, such as a string constant, fails with the type in the
                // message.
                throw new IllegalArgumentException("unexpected type " + limitOrOffset.getExpType());
        }
    }

    /**
     * Zero passes; only values below zero throw. For example, OFFSET -1 fails, while LIMIT 0 is
     * allowed.
     */
    private static void checkLimitOffsetNotNegative(String clause, long value) {
        if (value < 0) {
            throw new IllegalArgumentException(getMessage("NEGATIVE_LIMIT_OR_OFFSET_VALUE", clause, value));
        }
    }

    /**
     * Sorts all rows with no limit or offset, optionally removing duplicates.
     */
    private static TranslationResult translateOrderBy(TranslationContext ctx) throws CodeGenerateException {
        SubgraphMatchContext subgraphMatchContext = ctx.subgraphMatchContext;
        OrderByPlan plan = (OrderByPlan) ctx.plan;
        List<OrderByElem> orderByElems = plan.getOrderByElems();

        // As in the combined operator, the child must also keep every variable the sort keys read.
        Set<QueryVariable> childVarsUsedLaterOn = getChildVarsUsedLaterOn(ctx.varsUsedLaterOn, orderByElems);
        TranslationResult childTranslationResult = translateInternal(subgraphMatchContext, plan.getLeftChild(),
                childVarsUsedLaterOn, ctx.query, ctx.existingSlotRegister, ctx.strictSchemaMode);
        SlotRegister childSlotRegister = childTranslationResult.slotRegister;
        // The output layout keeps only the variables needed by later operators.
        SlotRegister slotRegister = SlotRegister.prepareNewSlotRegister(childSlotRegister, ctx.varsUsedLaterOn);
        List<OrderByInfo> unpreparedOrderByInfos = getUnpreparedOrderByInfos(ctx, orderByElems, slotRegister);
        List<OrderByInfo> orderByInfos = getOrderByInfos(ctx, unpreparedOrderByInfos, slotRegister);

        Operator childOperator = childTranslationResult.operator;

        // The operator receives both the unprepared and the globalized sort keys.
        OrderByOperator operator = new OrderByOperator(subgraphMatchContext, unpreparedOrderByInfos, orderByInfos,
                childOperator, plan.isDistinct());
        childOperator.setParent(operator);

        return new TranslationResult(operator, slotRegister);
    }

    /**
     * Translates each ORDER BY element into a filter node plus a direction, keeping the elements'
     * order in the list.
     */
    private static List<OrderByInfo> getUnpreparedOrderByInfos(TranslationContext ctx, List<OrderByElem> orderByElems,
            SlotRegister slotRegister) throws CodeGenerateException {

        List<OrderByInfo> orderByInfos = new ArrayList<>(orderByElems.size());
        for (OrderByElem orderByElem : orderByElems) {
            QueryExpression queryExpression = orderByElem.getExp();
            FilterNode filterNode =
                    ExpressionTranslator.translateUnpreparedExpression(ctx, queryExpression, slotRegister, ctx.strictSchemaMode);
            // The ascending flag maps to Order.ASCENDING; otherwise the key sorts DESCENDING.
            Order order = (orderByElem.isAscending() ? Order.ASCENDING : Order.DESCENDING);
            OrderByInfo orderByInfo = new OrderByInfo(filterNode, order);
            orderByInfos.add(orderByInfo);
        }
        return orderByInfos;
    }

    /**
     * Second pass over the unprepared infos. Each filter node is prepared and globalized, and its
     * order is copied.
     */
    private static List<OrderByInfo> getOrderByInfos(TranslationContext ctx, List<OrderByInfo> orderByInfos,
            SlotRegister slotRegister) throws CodeGenerateException {
        // The result has the same size and order as the input, so index i in both lists refers to
        // the same sort key.
        List<OrderByInfo> globalizedOrderByInfos = new ArrayList<>(orderByInfos.size());
        for (OrderByInfo orderByElem : orderByInfos) {
            FilterNode filterNode = orderByElem.getFilterNode();
            filterNode = ExpressionTranslator.getPreparedGlobalizedFilter(ctx, filterNode, slotRegister);
            Order order = orderByElem.getOrder();
            OrderByInfo orderByInfo = new OrderByInfo(filterNode, order);
            globalizedOrderByInfos.add(orderByInfo);
        }
        return globalizedOrderByInfos;
    }

    /**
     * Filters grouped rows with the HAVING condition. The row layout stays the same.
     */
    private static TranslationResult translateHaving(TranslationContext ctx) throws CodeGenerateException {
        SubgraphMatchContext subgraphMatchContext = ctx.subgraphMatchContext;
        HavingPlan havingPlan = (HavingPlan) ctx.plan;
        QueryExpression conditionExpression = havingPlan.getCondition();

        // A copy is made, so adding the condition's variables does not change the parent's set.
        Set<QueryVariable> childVarsUsedLaterOn = new HashSet<>(ctx.varsUsedLaterOn);
        // The child must keep every variable the condition references.
        childVarsUsedLaterOn.addAll(getVariables(conditionExpression));

        TranslationResult childTranslationResult = translateInternal(subgraphMatchContext, havingPlan.getLeftChild(),
                childVarsUsedLaterOn, ctx.query, ctx.existingSlotRegister, ctx.strictSchemaMode);
        Operator childOperator = childTranslationResult.operator;
        SlotRegister childSlotRegister = childTranslationResult.slotRegister;

        // The condition is translated against the child's register, because this operator outputs
        // the child's layout.
        FilterNode unpreparedFilterNode =
                ExpressionTranslator.translateUnpreparedExpression(ctx, conditionExpression, childSlotRegister, ctx.strictSchemaMode);
        ExpressionTranslator.getPreparedGlobalizedFilter(ctx, unpreparedFilterNode, childSlotRegister);

        // The operator is given the unprepared filter node.
        Operator operator = new HavingOperator(subgraphMatchContext, unpreparedFilterNode, childOperator);
        childOperator.setParent(operator);
        // No slots are added, so the child's register is returned.
        return new TranslationResult(operator, childSlotRegister);
    }

    /**
     * Groups rows by key expressions and computes aggregates. The output layout holds only group
     * keys and aggregate results.
     */
    private static TranslationResult translateGroupBy(TranslationContext ctx) throws CodeGenerateException {
        SubgraphMatchContext subgraphMatchContext = ctx.subgraphMatchContext;
        GroupByPlan plan = (GroupByPlan) ctx.plan;
        List<ExpAsVar> groupByElems = plan.getGroupByElems();
        List<ExpAsVar> aggregationElems = plan.getAggregationElems();

        // The child keeps the variables needed later plus those read by group keys and aggregation
        // arguments.
        Set<QueryVariable> childVarsUsedLaterOn = getChildVarsUsedLaterOn(ctx.varsUsedLaterOn, groupByElems,
                aggregationElems);

        TranslationResult childTranslationResult = translateInternal(subgraphMatchContext, plan.getLeftChild(),
                childVarsUsedLaterOn, ctx.query, ctx.existingSlotRegister, ctx.strictSchemaMode);
        SlotRegister childSlotRegister = childTranslationResult.slotRegister;
        // A fresh register is used: grouped rows carry only keys and aggregates, none of the
        // child's slots.
        SlotRegister newSlotRegister = new SlotRegister();

        // Group By Fields
        List<GroupKeyInfo> unpreparedGroupKeyInfos = new ArrayList<>(groupByElems.size());
        List<GroupKeyInfo> globalizedGroupKeyInfos = new ArrayList<>(groupByElems.size());
        for (ExpAsVar groupByElem : groupByElems) {

            // Each group key is translated against the child's layout, from which it reads its
            // input.
            FilterNode filterNode = ExpressionTranslator.translateUnpreparedExpression(ctx, groupByElem.getExp(),
                    childSlotRegister, ctx.strictSchemaMode);
            FilterNode preparedFilter = ExpressionTranslator.getPreparedGlobalizedFilter(ctx, filterNode,
                    childSlotRegister);

            // The output slot is typed by the prepared expression. addIfAbsent returns the slot
            // for the key's pattern variable.
            int outSlot = updateSlotRegister(newSlotRegister, getPatternVariable(groupByElem), preparedFilter.getType());

            // Check if this group key is an inner vertex/edge group key or not.

            boolean isVertexOrEdgeRef = false;
            // -1 marks a key that is computed from an expression rather than read from a vertex or
            // edge slot.
            int inSlot = -1;
            // A plain reference to a vertex or edge variable is grouped by its slot in the child
            // row.
            if (groupByElem.getExp().getExpType() == ExpressionType.VARREF) {
                VarRef varRef = (VarRef) groupByElem.getExp();
                VariableType varType = varRef.getVariable().getVariableType();
                if (varType == VariableType.VERTEX || varType == VariableType.EDGE) {
                    // A vertex or edge key must translate to a RefNode; anything else aborts code
                    // generation.
                    if (!(preparedFilter instanceof RefNode)) {
                        throw new CodeGenerateException(
                                "The vertex/edge group keys should only come from references");
                    }
                    RefNode refNode = (RefNode) preparedFilter;

                    // The RefNode index is the child slot holding the vertex or edge.
                    inSlot = refNode.getIndex();
                    isVertexOrEdgeRef = true;
                }
            }
            // The same key metadata is stored twice, once with the unprepared node and once with
            // the prepared one.
            GroupKeyInfo unpreparedGroupKeyInfo = new GroupKeyInfo(filterNode, inSlot, outSlot, isVertexOrEdgeRef);
            unpreparedGroupKeyInfos.add(unpreparedGroupKeyInfo);
            GroupKeyInfo globalizedGroupKeyInfo = new GroupKeyInfo(preparedFilter, inSlot, outSlot, isVertexOrEdgeRef);
            globalizedGroupKeyInfos.add(globalizedGroupKeyInfo);
        }

        // Aggregation Groups
        List<AggregationInfo> unpreparedAggregationInfos = new ArrayList<>(aggregationElems.size());
        List<AggregationInfo> globalizedAggregationInfos = new ArrayList<>(aggregationElems.size());
        // Each aggregation appends one entry to both lists and takes one slot in the new register.
        for (ExpAsVar aggregationElem : aggregationElems) {
            translateAggregation(aggregationElem, ctx, childSlotRegister,
                    newSlotRegister, unpreparedAggregationInfos, globalizedAggregationInfos);
        }

        Operator childOperator = childTranslationResult.operator;

        GroupByOperator operator;
        // few expected groups use the few-distinct-keys operator
        if (plan.getCardinality() <= 1000.0) {
            operator = new GroupByConcurrentFewDistinctKeysOperator(subgraphMatchContext, unpreparedGroupKeyInfos, unpreparedAggregationInfos,
                    globalizedGroupKeyInfos, globalizedAggregationInfos, childOperator);
        } else {
            operator = new GroupByConcurrentManyDistinctKeysOperator(subgraphMatchContext, unpreparedGroupKeyInfos, unpreparedAggregationInfos,
                    globalizedGroupKeyInfos, globalizedAggregationInfos, childOperator);
        }
        childOperator.setParent(operator);

        // Parents see only the group-key and aggregate slots.
        return new TranslationResult(operator, newSlotRegister);
    }

    /**
     * Translates one ordinary aggregation into both info lists.
     */
    private static void translateAggregation(ExpAsVar aggregationElem, TranslationContext ctx,
            SlotRegister childSlotRegister, SlotRegister newSlotRegister, List<AggregationInfo> unpreparedAggregationInfos,
            List<AggregationInfo> globalizedAggregationInfos)
            throws CodeGenerateException {
        // Only COUNT, MIN, MAX, AVG and SUM have an argument here; anything else throws.
        QueryExpression argumentExpression = getAggregationArgument(aggregationElem.getExp());
        if (argumentExpression == null) {
            throw new CodeGenerateException(getMessage("NOT_AGGREGATION_EXP", aggregationElem.getExp()));
        }
        AggregationFunction aggregationFunction = getAggregationFunction(aggregationElem.getExp(), argumentExpression);
        // For ordinary aggregation there is no path vertex or edge, so the path-related arguments
        // are null or false.
        translateAggregationCore(aggregationElem, ctx, argumentExpression, aggregationFunction,
                childSlotRegister, newSlotRegister, null, false, null, false,
                unpreparedAggregationInfos, globalizedAggregationInfos);
    }

    /**
     * Like translateAggregation, but for aggregations computed along a shortest path. Only the
     * globalized list is returned to the caller.
     */
    private static void translatePathAggregation(ExpAsVar aggregationElem, TranslationContext ctx,
            SlotRegister childSlotRegister, SlotRegister newSlotRegister,
            QueryVertex pathSourceVertex, List<AggregationInfo> globalizedAggregationInfos)
            throws CodeGenerateException {
        QueryExpression argumentExpression = getAggregationArgument(aggregationElem.getExp());
        // Unlike translateAggregation, an element that is not a supported aggregation is skipped
        // instead of raising an error.
        if (argumentExpression == null) {
            // Not an aggregation: nothing to translate
            return;
        }
        AggregationFunction aggregationFunction = getAggregationFunction(aggregationElem.getExp(), argumentExpression);
        // Finds the path variable inside the argument that is being aggregated.
        QueryVariable aggregationVariable = getPathAggregationVariable(argumentExpression);
        // The variable is treated as either a vertex or an edge; the other reference stays null.
        QueryVertex aggregationVertex = aggregationVariable.getVariableType() == VariableType.VERTEX
                ? (QueryVertex) aggregationVariable : null;
        QueryEdge aggregationEdge = aggregationVariable.getVariableType() == VariableType.EDGE
                ? (QueryEdge) aggregationVariable : null;
        List<AggregationInfo> unpreparedAggregationInfos = new ArrayList<>();
        // isSourcePathVertex is true only when the aggregated vertex is the same object as the
        // path's first vertex.
        translateAggregationCore(aggregationElem, ctx, argumentExpression, aggregationFunction,
                childSlotRegister, newSlotRegister, aggregationVertex,
                aggregationVertex == pathSourceVertex, aggregationEdge, true,
                unpreparedAggregationInfos, globalizedAggregationInfos);
    }

    /**
     * Shared core that assigns the aggregate's output slot and builds its info objects for both
     * lists.
     */
    private static void translateAggregationCore(ExpAsVar aggregationElem, TranslationContext ctx,
            QueryExpression argumentExpression, AggregationFunction aggregationFunction,
            SlotRegister childSlotRegister, SlotRegister newSlotRegister,
            QueryVertex aggregationVertex, boolean isSourcePathVertex, QueryEdge aggregationEdge,
            boolean isPathAggregation, List<AggregationInfo> unpreparedAggregationInfos,
            List<AggregationInfo> globalizedAggregationInfos)
            throws CodeGenerateException {
        // COUNT(*) reads no argument, so it gets a LONG slot and a CountStarInfo without a filter
        // node.
        if (aggregationFunction == AggregationFunction.COUNT_STAR) {
            int slot = updateSlotRegister(newSlotRegister, aggregationElem, ValueType.LONG);
            unpreparedAggregationInfos.add(new CountStarInfo(slot));
            globalizedAggregationInfos.add(new CountStarInfo(slot));
        } else {
            // The argument is translated with the optional path vertex and edge in scope, so path
            // aggregations can refer to them.
            FilterNode filterNode = ExpressionTranslator.translateUnpreparedExpression(ctx, argumentExpression,
                    childSlotRegister, aggregationVertex, aggregationEdge, ctx.strictSchemaMode);
            FilterNode preparedFilter = ExpressionTranslator.getPreparedGlobalizedFilter(ctx, filterNode,
                    childSlotRegister, aggregationVertex, aggregationEdge);
            // The slot type depends on both the function and the argument's type.
            ValueType solutionType = determineReturnType(aggregationFunction, preparedFilter.getType());
            int slot = updateSlotRegister(newSlotRegister, aggregationElem, solutionType);
            // The aggregation type comes from three flags: whether it is a path aggregation,
            // whether it aggregates an edge, and whether it aggregates the path's source vertex.
            AggregationType aggregationType = AggregationInfo.getAggregationType(isPathAggregation,
                    aggregationEdge != null, isSourcePathVertex);
            boolean distinctAggregation = isDistinctAggregation(aggregationElem.getExp(), aggregationFunction);
            // Only the globalized info carries the aggregation type.
            unpreparedAggregationInfos.add(new AggregationInfo(filterNode, slot, aggregationFunction, distinctAggregation));
            globalizedAggregationInfos.add(new AggregationInfo(preparedFilter, slot, aggregationFunction, distinctAggregation , aggregationType));
        }
    }

    /**
     * Requires an aggregation expression, because the expression is cast to AbstractAggregation
     * without a check.
     */
    private static boolean isDistinctAggregation(QueryExpression expression,
            AggregationFunction aggregationFunction) {
        // Examples: COUNT(DISTINCT x) gives true, MAX(DISTINCT x) gives false, and SUM(x) gives
        // false.
        boolean hasDistinct = ((AbstractAggregation) expression).hasDistinct();
        // Ignore DISTINCT clauses on MIN and MAX aggregation.
        boolean isRankAggregation = aggregationFunction == AggregationFunction.MIN
                                    || aggregationFunction == AggregationFunction.MAX;
        // MIN and MAX return the same result with or without duplicates, so DISTINCT is dropped
        // for them.
        return hasDistinct && !isRankAggregation;
    }

    /**
     * Expands a vertex that is adjacent to two already matched vertices and binds both connecting
     * edges in one step.
     */
    private static TranslationResult translateCommonNeighborMatch(TranslationContext ctx)
            throws CodeGenerateException {
        // MATCH (n1) -[e1]-> (n2) -[e2]-> (n3) WHERE id(n2) = ...
        SubgraphMatchContext subgraphMatchContext = ctx.subgraphMatchContext;
        CommonNeighborMatchPlan plan = (CommonNeighborMatchPlan) ctx.plan;
        Set<QueryVariable> varsUsedLaterOn = ctx.varsUsedLaterOn;
        GraphQuery query = ctx.query;
        // Edge, vertex and cross filters are all checked here, since this step binds a new vertex
        // and two new edges.
        Set<QueryExpression> filters = combineFilters(plan.getEdgeFilters(), plan.getVertexFilters(),
                plan.getCrossFilters());
        QueryEdge edge1 = plan.getEdge1();
        QueryEdge edge2 = plan.getEdge2();
        // The expanded vertex is n2 in the pattern shown above.
        QueryVertex vertex = plan.getExpandedVertex();

        // n1 or n3 which has currently been matched on the "existing node side"
        QueryVertex existingNode1 = (edge1.getSrc() == vertex ? edge1.getDst() : edge1.getSrc());
        // Same choice for the second edge: whichever endpoint is not the expanded vertex is the
        // one already matched.
        QueryVertex existingNode2 = (edge2.getSrc() == vertex ? edge2.getDst() : edge2.getSrc());
        // Direction is taken from the matched side. In (n1)-[e1]->(n2), e1's source is n1, so
        // OUTGOING; in (n2)-[e2]->(n3), e2's source is n2, so INCOMING from n3.
        Direction direction1 = (edge1.isDirected()
                ? (edge1.getSrc() == vertex ? Direction.INCOMING : Direction.OUTGOING) : Direction.BOTH);
        Direction direction2 = (edge2.isDirected()
                ? (edge2.getSrc() == vertex ? Direction.INCOMING : Direction.OUTGOING) : Direction.BOTH);

        // need to keep track of all nodes and all edges for unique matching
        boolean needAllEdges = plan.getPatternMatchingSemantic() == PatternMatchingSemantic.ISOMORPHISM;
        boolean needAllNodes = plan.getPatternMatchingSemantic() == PatternMatchingSemantic.ISOMORPHISM;
        Set<QueryVariable> childVarsUsedLaterOn = getChildVarsUsedLaterOn(varsUsedLaterOn, needAllNodes, needAllEdges,
                query, filters);
        // need to keep a reference to the nodes n1 and n3
        childVarsUsedLaterOn.add(existingNode1);
        childVarsUsedLaterOn.add(existingNode2);
        // The child receives the long overload, so the needAll flags propagate.
        TranslationResult childTranslationResult = translateInternal(subgraphMatchContext, plan.getLeftChild(),
                childVarsUsedLaterOn, needAllNodes, needAllEdges, query, ctx.existingSlotRegister,
                ctx.strictSchemaMode);
        SlotRegister childSlotRegister = childTranslationResult.slotRegister;
        // Output layout: the child's needed variables, then the new vertex and edges that are
        // stored below.
        SlotRegister slotRegister = SlotRegister.prepareNewSlotRegister(childSlotRegister, varsUsedLaterOn);

        CopySolutionPosInfo copySolutionPosInfo =
                CopySolutionPosInfo.createFromSlotRegisters(childSlotRegister, slotRegister);
        // These slots exist because both neighbours were added to childVarsUsedLaterOn.
        int existingNodeSlot1 = childSlotRegister.getVertexSlots().get(existingNode1);
        int existingNodeSlot2 = childSlotRegister.getVertexSlots().get(existingNode2);
        String nodeLabel = getLabel(plan.getVertexLabel());

        // The key constraint is resolved once per vertex table, because the same key can map to a
        // different local id in each table; with no key constraint the value is null.
        Map<GmVertexTable, Integer> nodeIdMap = new HashMap<>();
        for (GmVertexTable neighborTable : subgraphMatchContext.getVertexTables().values()) {
            nodeIdMap.put(neighborTable, getVertexId(plan.getVertexKey(), neighborTable));
        }

        // for each edge table, there should be two edge matchers, one for each neighbor edge
        Map<Direction, Map<GmEdgeTable, EdgeMatcher>> edge1MatcherMaps = new HashMap<>();
        Map<Direction, Map<GmEdgeTable, EdgeMatcher>> edge2MatcherMaps = new HashMap<>();


        // For every edge table, matchers are added for each direction that each edge can take, so
        // up to four entries per table.
        for (GmEdgeTable edgeTable : subgraphMatchContext.getEdgeTables().values()) {

            if (direction1.isOutgoing()) {
                Map<GmEdgeTable, EdgeMatcher> edge1MatcherMap =
                        edge1MatcherMaps.computeIfAbsent(Direction.OUTGOING, d -> new HashMap<>());
                putAllCommonNeighborMatchers1(subgraphMatchContext, plan, Direction.OUTGOING, edge1MatcherMap,
                        edgeTable);
            }

            if (direction1.isIncoming()) {
                Map<GmEdgeTable, EdgeMatcher> edge1MatcherMap =
                        edge1MatcherMaps.computeIfAbsent(Direction.INCOMING, d -> new HashMap<>());
                putAllCommonNeighborMatchers1(subgraphMatchContext, plan, Direction.INCOMING, edge1MatcherMap,
                        edgeTable);
            }

            if (direction2.isOutgoing()) {
                Map<GmEdgeTable, EdgeMatcher> edge2MatcherMap =
                        edge2MatcherMaps.computeIfAbsent(Direction.OUTGOING, d -> new HashMap<>());
                putAllCommonNeighborMatchers2(subgraphMatchContext, plan, Direction.OUTGOING, edge2MatcherMap,
                        edgeTable);
            }

            if (direction2.isIncoming()) {
                Map<GmEdgeTable, EdgeMatcher> edge2MatcherMap =
                        edge2MatcherMaps.computeIfAbsent(Direction.INCOMING, d -> new HashMap<>());
                putAllCommonNeighborMatchers2(subgraphMatchContext, plan, Direction.INCOMING, edge2MatcherMap,
                        edgeTable);
            }
        }

        // The new vertex is compared against all vertex slots the child holds.
        AllDifferentCalls allDifferentVertices =
                AllDifferentCallsGenerator.generateAllDifferentCalls(true, filters, childSlotRegister.getVertexSlots());
        // This overload takes both new edges, so the check can cover them as well as the child's
        // edges.
        AllDifferentCalls allDifferentEdges = AllDifferentCallsGenerator.generateAllDifferentCalls(edge1, edge2, filters,
                childSlotRegister.getEdgeSlots());
        QueryExpression queryExpression = constructConjunctiveExpression(filters);
        // The combined filter has three new variables in scope: the vertex and both edges.
        FilterNode filterNode = ExpressionTranslator.translateUnpreparedExpression(ctx, queryExpression,
                childSlotRegister, vertex, edge1, edge2, ctx.strictSchemaMode);
        ExpressionTranslator.getPreparedGlobalizedFilter(ctx, filterNode, childSlotRegister, vertex, edge1, edge2);

        // Stored variables are appended in a fixed order: vertex, edge1, edge2, each only if
        // needed later.
        boolean storeVertex = varsUsedLaterOn.contains(vertex);

        if (storeVertex) {
            slotRegister.addVertex(vertex);
        }

        boolean storeEdge1 = varsUsedLaterOn.contains(edge1);
        if (storeEdge1) {
            slotRegister.addEdge(edge1);
        }

        boolean storeEdge2 = varsUsedLaterOn.contains(edge2);
        if (storeEdge2) {
            slotRegister.addEdge(edge2);
        }

        Operator childOperator = childTranslationResult.operator;
        OperatorParams params = new OperatorParams(subgraphMatchContext, plan.getPatternMatchingSemantic(),
                childOperator, copySolutionPosInfo, filterNode);
        // The edge all-different check is carried by edge1's parameters only; edge2 gets null.
        EdgeParams edge1Params = new EdgeParams(direction1, storeEdge1, allDifferentEdges);
        EdgeParams edge2Params = new EdgeParams(direction2, storeEdge2, null);
        VertexParams vertexParams = new VertexParams(storeVertex, allDifferentVertices);
        CommonNeighborMatchOperator operator = new CommonNeighborMatchOperator(params, existingNodeSlot1,
                existingNodeSlot2, edge1MatcherMaps, edge2MatcherMaps, nodeIdMap, nodeLabel, edge1Params, edge2Params,
                vertexParams);
        childOperator.setParent(operator);

        return new TranslationResult(operator, slotRegister);
    }

    /**
     * Registers the matcher for the first edge's label and the given direction on one edge table.
     */
    private static void putAllCommonNeighborMatchers1(SubgraphMatchContext subgraphMatchContext, CommonNeighborMatchPlan plan,
            Direction direction1, Map<GmEdgeTable, EdgeMatcher> edge1MatcherMap,
            GmEdgeTable edgeTable1) throws CodeGenerateException {

        // The label is read from the plan on every call; null means the edge has no label
        // constraint.
        String edge1Label = getLabel(plan.getEdgeLabel1());
        EdgeMatcher edgeMatcher1 =
                MatcherFactory.getEdgeMatcher(subgraphMatchContext, edge1Label, direction1, edgeTable1);

        edge1MatcherMap.put(edgeTable1, edgeMatcher1);
    }

    /**
     * Same as the first helper, but for the second edge's label.
     */
    private static void putAllCommonNeighborMatchers2(SubgraphMatchContext subgraphMatchContext, CommonNeighborMatchPlan plan,
            Direction direction2, Map<GmEdgeTable, EdgeMatcher> edge2MatcherMap,
            GmEdgeTable edgeTable2) throws CodeGenerateException {

        String edge2Label = getLabel(plan.getEdgeLabel2());
        EdgeMatcher edgeMatcher2 = MatcherFactory.getEdgeMatcher(subgraphMatchContext, edge2Label,
                direction2, edgeTable2);

        edge2MatcherMap.put(edgeTable2, edgeMatcher2);

    }

    /**
     * Expands one new vertex through one edge from a vertex the child has already matched.
     */
    private static TranslationResult translateNeighborMatch(TranslationContext ctx) throws CodeGenerateException {
        SubgraphMatchContext subgraphMatchContext = ctx.subgraphMatchContext;
        OneVertexExpansionPlan plan = (OneVertexExpansionPlan) ctx.plan;
        Set<QueryVariable> varsUsedLaterOn = ctx.varsUsedLaterOn;
        GraphQuery query = ctx.query;
        // collect filters
        Set<QueryExpression> filters = combineFilters(plan.getEdgeFilters(), plan.getVertexFilters(),
                plan.getCrossFilters());
        QueryEdge edge = plan.getEdge1();
        QueryVertex vertex = plan.getExpandedVertex();

        // n1 which has currently been matched on the "existing node side"
        QueryVertex existingVertex = (edge.getSrc() == vertex ? edge.getDst() : edge.getSrc());
        // For (a)-[e]->(b) with b expanded, e's source is a, so OUTGOING from a. If a is expanded
        // instead, the direction is INCOMING from b. An undirected edge gives BOTH.
        Direction direction =
                (edge.isDirected() ? (edge.getSrc() == vertex ? Direction.INCOMING : Direction.OUTGOING) : Direction.BOTH);

        // need to keep track of all nodes and all edges for unique matching
        boolean needAllNodes = plan.getPatternMatchingSemantic() == PatternMatchingSemantic.ISOMORPHISM;
        boolean needAllEdges = plan.getPatternMatchingSemantic() == PatternMatchingSemantic.ISOMORPHISM;
        Set<QueryVariable> childVarsUsedLaterOn = getChildVarsUsedLaterOn(varsUsedLaterOn, needAllNodes, needAllEdges,
                query, filters);
        // need to keep a reference to the node n1
        childVarsUsedLaterOn.add(existingVertex);
        TranslationResult childTranslationResult = translateInternal(subgraphMatchContext, plan.getLeftChild(),
                childVarsUsedLaterOn, needAllNodes, needAllEdges, query, ctx.existingSlotRegister,
                ctx.strictSchemaMode);

        SlotRegister childSlotRegister = childTranslationResult.slotRegister;
        // Output layout: the child's needed variables, then the vertex and edge stored below.
        SlotRegister slotRegister = SlotRegister.prepareNewSlotRegister(childSlotRegister, varsUsedLaterOn);

        CopySolutionPosInfo copySolutionPosInfo =
                CopySolutionPosInfo.createFromSlotRegisters(childSlotRegister, slotRegister);
        // Slot of the already matched endpoint from which neighbours are scanned.
        int existingVertexSlot = childSlotRegister.getVertexSlots().get(existingVertex);

        Map<Direction, Map<GmEdgeTable, NeighborMatcher>> neighborMatcherMaps = new HashMap<>();
        // One matcher map per traversable direction, each covering every edge table.
        if (direction.isOutgoing()) {
            addAllNeighborMatchers(subgraphMatchContext, plan, neighborMatcherMaps, Direction.OUTGOING,
                    ctx.strictSchemaMode);
        }
        if (direction.isIncoming()) {
            addAllNeighborMatchers(subgraphMatchContext, plan, neighborMatcherMaps, Direction.INCOMING,
                    ctx.strictSchemaMode);
        }

        // The cache is enabled only when hasCrossConstraint finds no filter that ties this edge or
        // vertex to other variables.
        boolean useCache = !hasCrossConstraint(filters, edge, vertex);

        // The new vertex and edge are each checked against the child's slots of the same kind.
        AllDifferentCalls allDifferentVertices =
                AllDifferentCallsGenerator.generateAllDifferentCalls(true, filters, childSlotRegister.getVertexSlots());
        AllDifferentCalls allDifferentEdges =
                AllDifferentCallsGenerator.generateAllDifferentCalls(false, filters, childSlotRegister.getEdgeSlots());
        QueryExpression queryExpression = constructConjunctiveExpression(filters);
        // The filter is translated with the new vertex and edge in scope on top of the child's
        // slots.
        FilterNode filterNode = ExpressionTranslator.translateUnpreparedExpression(ctx, queryExpression,
                childSlotRegister, vertex, edge, ctx.strictSchemaMode);
        ExpressionTranslator.getPreparedGlobalizedFilter(ctx, filterNode, childSlotRegister, vertex, edge);

        // A stored vertex precedes a stored edge in the output register.
        boolean storeVertex = varsUsedLaterOn.contains(vertex);

        if (storeVertex) {
            slotRegister.addVertex(vertex);
        }

        boolean storeEdge = varsUsedLaterOn.contains(edge);
        if (storeEdge) {
            slotRegister.addEdge(edge);
        }

        Operator childOperator = childTranslationResult.operator;
        OperatorParams params = new OperatorParams(subgraphMatchContext, plan.getPatternMatchingSemantic(),
                childOperator, copySolutionPosInfo, filterNode);
        VertexParams vertexParams = new VertexParams(storeVertex, allDifferentVertices);
        EdgeParams edgeParams = new EdgeParams(direction, storeEdge, allDifferentEdges);
        // The operator starts from the existing vertex slot and uses the per-direction matcher
        // maps.
        NeighborMatchOperator operator = new NeighborMatchOperator(params, existingVertexSlot, neighborMatcherMaps,
                edgeParams, vertexParams, useCache);
        childOperator.setParent(operator);

        return new TranslationResult(operator, slotRegister);
    }

    /**
     * Builds one neighbour matcher per edge table for one direction, creating the direction's map
     * on first use.
     */
    private static void addAllNeighborMatchers(SubgraphMatchContext subgraphMatchContext, OneVertexExpansionPlan plan,
            Map<Direction, Map<GmEdgeTable, NeighborMatcher>> neighborMatcherMaps, Direction remappedDirection,
            boolean strictSchemaMode)
            throws CodeGenerateException {

        Map<GmEdgeTable, NeighborMatcher> neighborMatcherMap =
                neighborMatcherMaps.computeIfAbsent(remappedDirection, d -> new HashMap<>());

        for (GmEdgeTable edgeTable : subgraphMatchContext.getEdgeTables().values()) {
            // Each matcher is built for that table's neighbour table, with the plan's key and
            // label constraints.
            NeighborMatcher neighborMatcher =
                    translateNeighborMatcher(subgraphMatchContext, remappedDirection, edgeTable, plan, strictSchemaMode);
            neighborMatcherMap.put(edgeTable, neighborMatcher);
        }
    }

    /**
     * Translates a path pattern either into reachability with hop bounds (REACHES) or into a
     * shortest-path search (SHORTEST).
     */
    private static TranslationResult translateReachabilityMatch(TranslationContext ctx) throws CodeGenerateException {
        SubgraphMatchContext subgraphMatchContext = ctx.subgraphMatchContext;
        Set<QueryVariable> varsUsedLaterOn = ctx.varsUsedLaterOn;

        ReachabilityPlan plan = (ReachabilityPlan) ctx.plan;
        // The path supplies its vertices, connections, constraints, hop bounds and goal.
        QueryPath queryPath = plan.getPath();

        GraphQuery query = ctx.query;
        // The goal is to find if the query is requesting ALL the edges or not.
        boolean needAllEdges = ctx.needAllEdges;

        // The plan's expanded vertex is the end reached by the traversal.
        QueryVertex planDstVertex = plan.getExpandedVertex();

        // n1, which might have currently been matched on the "existing node side"
        QueryVertex planSrcVertex = (queryPath.getSrc() == planDstVertex) ? queryPath.getDst() : queryPath.getSrc();
        boolean isReversed = (queryPath.getSrc() == planDstVertex) ? true : false;

        // Only vertex and cross filters apply to the expanded end; constraints on the path's own
        // hops are handled in createFiltersForPathConstraints.
        Set<QueryExpression> filters = combineFilters(plan.getVertexFilters(), plan.getCrossFilters());

        // Unlike needAllEdges, needAllNodes follows this plan's own semantic.
        boolean needAllNodes = plan.getPatternMatchingSemantic() == PatternMatchingSemantic.ISOMORPHISM;

        Set<QueryVariable> childVarsUsedLaterOn =
                getChildVarsUsedLaterOn(varsUsedLaterOn, needAllNodes, needAllEdges, query, filters);
        // need to keep a reference to the node n1 and n2 respectively.
        childVarsUsedLaterOn.add(planSrcVertex);
        childVarsUsedLaterOn.add(planDstVertex);

        // store all the vertex and edges used in the path constraint
        for (QueryExpression exp : plan.getPathFilters()) {
            // Variables and aggregations used in path filters must survive in the child.
            childVarsUsedLaterOn.addAll(getVariables(exp));
            childVarsUsedLaterOn.addAll(constructExpAsVarForAggregations(getAggregations(exp)));
            // They are also added to varsUsedLaterOn, the set held by the context, so the output
            // register prepared below keeps them for the path aggregation filter.
            varsUsedLaterOn.addAll(getVariables(exp));
            varsUsedLaterOn.addAll(constructExpAsVarForAggregations(getAggregations(exp)));
        }

        TranslationResult childTranslationResult = translateInternal(subgraphMatchContext, plan.getLeftChild(),
                childVarsUsedLaterOn, needAllNodes, needAllEdges, query, ctx.existingSlotRegister,
                ctx.strictSchemaMode);

        SlotRegister childSlotRegister = childTranslationResult.slotRegister;
        // Output layout: the child's needed variables, then any stored end vertex or path list.
        SlotRegister slotRegister = SlotRegister.prepareNewSlotRegister(childSlotRegister, varsUsedLaterOn);

        CopySolutionPosInfo copySolutionPosInfo =
                CopySolutionPosInfo.createFromSlotRegisters(childSlotRegister, slotRegister);
        // The start of the traversal must already be bound by the child.
        int planSrcNodeSlot = childSlotRegister.getVertexSlots().get(planSrcVertex);

        // In the case where the destination node is already matched during the
        // vertex match, we only do the filter-check.
        boolean dstAlreadyMatched = false;
        // A null slot means the child has not matched the end vertex yet, so this operator has to
        // find it.
        Integer planDstVertexSlot = childSlotRegister.getVertexSlots().get(planDstVertex);
        Map<GmVertexTable, NodeMatcher> nodeKeyMatcherMap = new HashMap<>();
        Map<GmVertexTable, NodeMatcher> nodeLabelMatcherMap = new HashMap<>();
        AllDifferentCalls allDifferentVertices = null;
        FilterNode filterNode = null;
        // Key and label matchers, the all-different check and the filter are built only when the
        // end vertex is new.
        if (planDstVertexSlot == null) {
            String nodeLabel = getLabel(plan.getVertexLabel());
            for (GmVertexTable vertexTable : subgraphMatchContext.getVertexTables().values()) {
                // A key constraint resolves to a per-table id; tables where the id is null get no
                // key matcher.
                Integer nodeId = getVertexId(plan.getVertexKey(), vertexTable);
                if (nodeId != null) {
                    nodeKeyMatcherMap.put(vertexTable, MatcherFactory.getNodeKeyMatcher(nodeId));
                }
                // Label matchers are created only when the plan has a vertex label.
                if (nodeLabel != null) {
                    nodeLabelMatcherMap.put(vertexTable,
                            MatcherFactory.getNodeLabelMatcher(subgraphMatchContext, vertexTable, nodeLabel));
                }
            }

            allDifferentVertices =
                    AllDifferentCallsGenerator.generateAllDifferentCalls(true, filters, childSlotRegister.getVertexSlots());
            QueryExpression queryExpression = constructConjunctiveExpression(filters);
            // The filter covers the new end vertex on top of the child's slots.
            filterNode = ExpressionTranslator.translateUnpreparedExpression(ctx, queryExpression, childSlotRegister,
                    planDstVertex, ctx.strictSchemaMode);
            ExpressionTranslator.getPreparedGlobalizedFilter(ctx, filterNode, childSlotRegister, planDstVertex);
        } else {
            dstAlreadyMatched = true;
            // If the dst is already matched, we can (should) not define constraints on it.
            assert plan.getVertexKey() == null;
            assert plan.getVertexLabel() == null;
            assert plan.getVertexFilters().isEmpty();
            assert plan.getCrossFilters().isEmpty();
        }

        // One filter per path vertex and per connection. The helper assumes there is one more
        // vertex than connections.
        FilterNode[] nodeFilters = new FilterNode[queryPath.getVertices().size()];
        FilterNode[] edgeFilters = new FilterNode[queryPath.getConnections().size()];
        Direction[] directions = new Direction[queryPath.getConnections().size()];

        // Fills the three arrays in place, index by index along the path.
        createFiltersForPathConstraints(ctx, queryPath, nodeFilters, edgeFilters, directions, childSlotRegister);

        // An end vertex that was already matched already has a slot and is never stored again.
        boolean storeVertex = !dstAlreadyMatched && varsUsedLaterOn.contains(planDstVertex);

        if (storeVertex) {
            slotRegister.addVertex(planDstVertex);
        }

        // The supernode cache is used only when no cross constraint involves the end vertex.
        boolean useSupernodeCache = !hasCrossConstraint(filters, null, planDstVertex);

        Operator childOperator = childTranslationResult.operator;
        OperatorParams params = new OperatorParams(subgraphMatchContext, plan.getPatternMatchingSemantic(),
                childOperator, copySolutionPosInfo, filterNode);
        VertexParams vertexParams = new VertexParams(storeVertex, allDifferentVertices);

        long minHops = queryPath.getMinHops();
        // -1 means no upper bound and becomes Long.MAX_VALUE; any other value is used as-is.
        long maxHops = queryPath.getMaxHops() == -1 ? Long.MAX_VALUE : queryPath.getMaxHops();

        Operator operator;
        // REACHES only checks hop-bounded reachability and does not bind path variables.
        if (queryPath.getPathFindingGoal() == PathFindingGoal.REACHES) {
            operator = new RecursivePathMatchOperator(params, planSrcNodeSlot,
                    vertexParams, planDstVertexSlot,
                    false, directions, isReversed, queryPath,
                    nodeLabelMatcherMap, nodeKeyMatcherMap,
                    nodeFilters, edgeFilters,
                    minHops, maxHops, useSupernodeCache);
        } else if (queryPath.getPathFindingGoal() == PathFindingGoal.SHORTEST) {
            // Shortest-path aggregations get slots in this node's output register.
            List<ExpAsVar> aggregationElems = plan.getPathAggregations();
            List<AggregationInfo> globalizedAggregationInfos = new ArrayList<>(aggregationElems.size());
            for (ExpAsVar aggregationElem : aggregationElems) {
                // Shortest-path translation expects a path pattern of exactly two vertices, and
                // therefore one connection.
                assert queryPath.getVertices().size() == 2;
                translatePathAggregation(aggregationElem, ctx, childSlotRegister, slotRegister,
                        queryPath.getVertices().get(0), globalizedAggregationInfos);
            }

            FilterNode pathAggregationFilterNode = null;
            // Path filters can reference the aggregation slots just added, so they are translated
            // against the output register. With no filters, no filter node is created.
            QueryExpression filterExpression = constructConjunctiveExpression(plan.getPathFilters());
            if (filterExpression != null) {
                pathAggregationFilterNode = ExpressionTranslator.translateUnpreparedExpression(ctx, filterExpression,
                        slotRegister, ctx.strictSchemaMode);
                ExpressionTranslator.getPreparedGlobalizedFilter(ctx, pathAggregationFilterNode, slotRegister);
            }

            assert directions.length > 0;
            // Compares identity with the path's declared source to see whether the search runs
            // forward.
            boolean pathStartsFromSource = (planSrcVertex == queryPath.getSrc());
            // Forward search uses the first hop's direction; backward search uses its inverse. A
            // hop that is OUTGOING from the source becomes INCOMING when starting from the
            // destination.
            Direction direction = pathStartsFromSource ? directions[0] : directions[0].inverse();

            assert edgeFilters.length == 1;
            FilterNode pathEdgeFilter = edgeFilters[0];

            assert nodeFilters.length == 2;
            // nodeFilters[0] belongs to the path's declared source and nodeFilters[1] to its
            // destination, whichever end the search starts from.
            FilterNode pathSourceVertexFilter = nodeFilters[0];
            FilterNode pathDestinationVertexFilter = nodeFilters[1];

            // Only variables used under array aggregation cause path elements to be materialized.
            Set<QueryVariable> varsUsedLaterOnInArrayAgg =
                    CodeGeneratorUtil.getVariablesUnderArrayAgg(varsUsedLaterOn);

            boolean storePathVertex = false;

            // The path vertices are stored if any one of them is collected by an array
            // aggregation; the same rule follows for edges.
            for (QueryVertex pathVertex : queryPath.getVertices()) {
                if (varsUsedLaterOnInArrayAgg.contains(pathVertex)) {
                    storePathVertex = true;
                }
            }

            boolean storePathEdge = false;

            for (VertexPairConnection pathEdge : queryPath.getConnections()) {
                if (varsUsedLaterOnInArrayAgg.contains(pathEdge)) {
                    storePathEdge = true;
                }
            }

            // One list slot holds the whole path when either its vertices or its edges are needed.
            boolean storePath = storePathEdge || storePathVertex;
            if (storePath) {
                slotRegister.addList(queryPath); // Adds a slot for the path only
            }

            // The operator receives the same child as params, plus both end slots; the destination
            // slot may be null when the end vertex is new.
            operator = new ShortestPathOperator(subgraphMatchContext, params.child,
                    queryPath.getKValue(), filterNode,
                    nodeLabelMatcherMap, nodeKeyMatcherMap,
                    pathSourceVertexFilter, pathDestinationVertexFilter, pathEdgeFilter, pathAggregationFilterNode,
                    direction, pathStartsFromSource, copySolutionPosInfo, planSrcNodeSlot, planDstVertexSlot, storeVertex,
                    storePathVertex, storePathEdge, globalizedAggregationInfos);
        } else {
            // Any path-finding goal other than REACHES or SHORTEST aborts translation.
            throw new IllegalStateException(getMessage("INVALID_PATH_FINDING_GOAL", queryPath.getPathFindingGoal()));
        }

        // The new operator, of either kind, becomes the child's parent.
        childOperator.setParent(operator);

        return new TranslationResult(operator, slotRegister);
    }

    /**
     * Builds a filter and a traversal direction for each hop of a path pattern from the path's own
     * constraints.
     */
    private static void createFiltersForPathConstraints(TranslationContext ctx, QueryPath queryPath,
            FilterNode[] nodeFilters, FilterNode[] edgeFilters, Direction[] directions,
            SlotRegister childSlotRegister) throws CodeGenerateException {

        // The context is flagged as a path context for the duration of these translations and
        // cleared at the end.
        ctx.pathContext = true;

        // These sets are reused and cleared for every hop.
        Set<QueryExpression> constraintForOneVertex = new HashSet<>();
        Set<QueryExpression> constraintForOneConn = new HashSet<>();

        // Per-hop filters are translated against an empty register, so they can reference only the
        // hop's own vertex or edge.
        SlotRegister freshSlotRegisterForPath = new SlotRegister();
        SlotRegister pathPatternSlotRegister = new SlotRegister();

        // The last vertex is handled after the loop, against the child slot register
        for (int i = 0; i < edgeFilters.length; i++) {

            QueryVertex vertex = queryPath.getVertices().get(i);
            VertexPairConnection connection = queryPath.getConnections().get(i);

            // A path nested inside a path is not supported and throws NotImplementedException.
            if (connection.getVariableType() == QueryVariable.VariableType.PATH) {
                throw new NotImplementedException(getMessage("PATH_PATTERN_NESTING"));
            }
            QueryEdge edge = (QueryEdge) connection;

            pathPatternSlotRegister.addVertex(vertex);
            pathPatternSlotRegister.addEdge(edge);

            constraintForOneVertex.clear();
            constraintForOneConn.clear();

            // A constraint that mentions the hop's vertex goes to the vertex filter; only a
            // constraint that does not mention it but mentions the edge goes to the edge filter. A
            // constraint on both goes to the vertex.
            for (QueryExpression exp : queryPath.getConstraints()) {
                Set<QueryVariable> variables = getVariables(exp);

                if (variables.contains(vertex)) {
                    constraintForOneVertex.add(exp);
                } else if (variables.contains(edge)) {
                    constraintForOneConn.add(exp);
                }
            }

            QueryExpression vertexQueryExpression = constructConjunctiveExpression(constraintForOneVertex);
            QueryExpression connQueryExpression = constructConjunctiveExpression(constraintForOneConn);

            // Filter for vertex i, scoped to that vertex alone.
            nodeFilters[i] = ExpressionTranslator.translateUnpreparedExpression(ctx, vertexQueryExpression,
                    freshSlotRegisterForPath, vertex, ctx.strictSchemaMode);
            ExpressionTranslator.getPreparedGlobalizedFilter(ctx, nodeFilters[i],
                    freshSlotRegisterForPath, vertex);
            // Filter for connection i, scoped to that edge alone.
            edgeFilters[i] = ExpressionTranslator.translateUnpreparedExpression(ctx, connQueryExpression,
                    freshSlotRegisterForPath, edge, ctx.strictSchemaMode);
            ExpressionTranslator.getPreparedGlobalizedFilter(ctx, edgeFilters[i],
                    freshSlotRegisterForPath, edge);

            // Direction is relative to walking from vertex i: if the edge's source is vertex i it
            // is OUTGOING, otherwise INCOMING, and undirected edges give BOTH.
            directions[i] = (edge.isDirected() ? (edge.getSrc() == vertex ? Direction.OUTGOING : Direction.INCOMING)
                                               : Direction.BOTH);
        }

        // The final vertex has no outgoing connection, so it is handled after the loop at index
        // edgeFilters.length.
        QueryVertex vertex = queryPath.getVertices().get(edgeFilters.length);
        pathPatternSlotRegister.addVertex(vertex);

        constraintForOneVertex.clear();
        for (QueryExpression exp : queryPath.getConstraints()) {
            Set<QueryVariable> variables = getVariables(exp);

            if (variables.contains(vertex)) {
                constraintForOneVertex.add(exp);
            }
        }

        QueryExpression vertexQueryExpression = constructConjunctiveExpression(constraintForOneVertex);

        // Unlike the per-hop vertices, the final vertex filter is translated against the child's
        // register.
        nodeFilters[edgeFilters.length] = ExpressionTranslator.translateUnpreparedExpression(ctx, vertexQueryExpression,
                childSlotRegister, vertex, ctx.strictSchemaMode);
        ExpressionTranslator.getPreparedGlobalizedFilter(ctx,
                nodeFilters[edgeFilters.length], childSlotRegister, vertex);

        ctx.pathContext = false;
    }

    /**
     * Returns the single argument of COUNT, MIN, MAX, AVG or SUM, and null for any other
     * expression.
     */
    private static QueryExpression getAggregationArgument(QueryExpression exp) throws CodeGenerateException {
        switch (exp.getExpType()) {
        case AGGR_COUNT:
        case AGGR_MIN:
        case AGGR_MAX:
        case AGGR_AVG:
        case AGGR_SUM:
            // For COUNT(*) the argument is the STAR expression, which getAggregationFunction
            // detects.
            return ((UnaryExpression) exp).getExp();
        default:
            return null;
        }
    }

    /**
     * Delegates to addIfAbsent with the value type and returns the slot it gives for the variable.
     */
    private static int updateSlotRegister(SlotRegister newSlotRegister, QueryVariable var, ValueType type) throws CodeGenerateException {

        return newSlotRegister.addIfAbsent(type, var);
    }

    /**
     * Maps an aggregation expression to its runtime function, splitting COUNT on whether its
     * argument is STAR.
     */
    private static AggregationFunction getAggregationFunction(QueryExpression expression,
            QueryExpression argumentExpression)
            throws CodeGenerateException {
        switch (expression.getExpType()) {
        case AGGR_COUNT:
            // COUNT(*) becomes COUNT_STAR, which counts rows without evaluating an argument;
            // COUNT(x) becomes COUNT.
            if (argumentExpression.getExpType() == ExpressionType.STAR) {
                return AggregationFunction.COUNT_STAR;
            } else {
                return AggregationFunction.COUNT;
            }
        case AGGR_MIN:
            return AggregationFunction.MIN;
        case AGGR_MAX:
            return AggregationFunction.MAX;
        case AGGR_AVG:
            return AggregationFunction.AVG;
        case AGGR_SUM:
            return AggregationFunction.SUM;
        default:
            throw new CodeGenerateException(getMessage("NOT_AGGREGATION_EXP", expression));
        }
    }

    /**
     * Picks the matcher factory overload that fits the plan's combination of key and label
     * constraints for one edge table and direction.
     */
    private static NeighborMatcher translateNeighborMatcher(SubgraphMatchContext subgraphMatchContext,
            Direction direction, GmEdgeTable edgeTable, OneVertexExpansionPlan plan, boolean strictSchemaMode)
            throws CodeGenerateException {
        // The neighbour table is the vertex table reached from this edge table in the given
        // direction.
        GmVertexTable neighborTable = edgeTable.getDestinationTableForDirection(direction);

        // The key is resolved in the neighbour table; null means no key constraint.
        Integer nodeId = getVertexId(plan.getVertexKey(), neighborTable);
        String vertexLabel = getLabel(plan.getVertexLabel());

        // in strict schema mode, labels may only be used if the graph has labels
        String edgeLabel = getLabel(plan.getEdgeLabel1());
        boolean hasVertexLabels = subgraphMatchContext.hasVertexLabels();
        // In strict schema mode, a vertex or edge label is rejected when the graph has no labels
        // of that kind.
        if (strictSchemaMode && vertexLabel != null && !hasVertexLabels) {
            throw new CodeGenerateException(getMessage("VERTEX_LABELS_NOT_EXIST"));
        }
        boolean hasEdgeLabels = subgraphMatchContext.hasEdgeLabels();
        if (strictSchemaMode && edgeLabel != null && !hasEdgeLabels) {
            throw new CodeGenerateException(getMessage("EDGE_LABEL_NOT_EXISTS"));
        }

        // Four cases: key and label, key only, label only, or neither. For example, a key without
        // a label uses the overload that takes the edge table.
        if (nodeId != null && vertexLabel != null) {
            return MatcherFactory.getNeighborMatcher(subgraphMatchContext, vertexLabel, nodeId, neighborTable, edgeLabel,
                    direction);
        } else if (nodeId != null) {
            return MatcherFactory.getNeighborMatcher(subgraphMatchContext, nodeId, edgeLabel, direction, edgeTable);
        } else if (vertexLabel != null) {
            return MatcherFactory.getNeighborMatcher(subgraphMatchContext, vertexLabel, neighborTable, edgeLabel,
                    direction, edgeTable);
        } else {
            return MatcherFactory.getNeighborMatcher(subgraphMatchContext, null, neighborTable, edgeLabel, direction,
                    edgeTable);
        }
    }

    /**
     * Starts a match at the vertex identified by a constant key rather than scanning vertex
     * tables.
     */
    private static TranslationResult translateConstantVertexMatch(TranslationContext ctx) throws CodeGenerateException {

        SubgraphMatchContext subgraphMatchContext = ctx.subgraphMatchContext;
        ConstantVertexMatchPlan plan = (ConstantVertexMatchPlan) ctx.plan;
        QueryVertex vertex = plan.getQueryVertex();
        Set<QueryExpression> filters = plan.getVertexFilters();
        // An existing register is reused and extended in place; otherwise a fresh one is created.
        SlotRegister slotRegister = (ctx.existingSlotRegister == null ? new SlotRegister() : ctx.existingSlotRegister);
        KeyConstraintProxy id = plan.getId();
        GmGraph gmGraph = subgraphMatchContext.getGraph();
        // Produces one (table, id) pair for every vertex table in the graph, or null when the plan
        // has no key constraint.
        List<VertexTableWithVertexIndex> tableVertexIdPairs = getTableVertexIdPairs(id, gmGraph);
        // For a root vertex, the all-different decision depends only on its filters, because there
        // are no earlier slots to compare with.
        boolean allDifferent = AllDifferentCallsGenerator.getAllDifferentResultForRootVertex(filters);
        QueryExpression queryExpression = constructConjunctiveExpression(filters);
        FilterNode filterNode = ExpressionTranslator.translateUnpreparedExpression(ctx, queryExpression, slotRegister,
                                                   vertex, ctx.strictSchemaMode);
        ExpressionTranslator.getPreparedGlobalizedFilter(ctx, filterNode, slotRegister, vertex);

        // The vertex gets a slot only if a later operator reads it.
        boolean storeVertex = ctx.varsUsedLaterOn.contains(vertex);

        if (storeVertex) {
            slotRegister.addVertex(vertex);
        }

        ConstantNodeMatchOperator operator =
                new ConstantNodeMatchOperator(subgraphMatchContext, tableVertexIdPairs, filterNode,
                        storeVertex, allDifferent);
        return new TranslationResult(operator, slotRegister);
    }

    /**
     * Translates a pattern's first vertex scan. independent=true builds a standalone root match;
     * false builds a subquery root that copies the enclosing pattern's slots.
     */
    private static TranslationResult translateRootVertexMatch(TranslationContext ctx, boolean independent)
            throws CodeGenerateException {
        SubgraphMatchContext subgraphMatchContext = ctx.subgraphMatchContext;
        LeafPlan plan = (LeafPlan) ctx.plan;
        QueryVertex vertex = plan.getQueryVertex();
        Set<QueryExpression> filters = plan.getVertexFilters();
        SlotRegister childSlotRegister =
                (ctx.existingSlotRegister == null ? new SlotRegister() : ctx.existingSlotRegister);
        // For the standalone case the output register is the same object as the input register.
        SlotRegister slotRegister = childSlotRegister;
        LabelConstraintProxy label;
        if (independent) {
            label = ((RootVertexMatchPlan) plan).getLabel();
        } else {
            label = ((SubqueryRootVertexMatchPlan) plan).getLabel();
        }
        // lbl is null without a label constraint, and that null is passed to every label matcher.
        String lbl = getLabel(label);
        Map<GmVertexTable, NodeMatcher> nodeMatchers = new HashMap<>();

        // In strict schema mode, a label on a graph without vertex labels is rejected before any
        // matcher is built.
        if (lbl != null && ctx.strictSchemaMode) {
            // a label is only allowed if the graph has vertex labels
            boolean hasVertexLabels = subgraphMatchContext.hasVertexLabels();
            if (!hasVertexLabels) {
                throw new CodeGenerateException(getMessage("VERTEX_LABELS_NOT_EXIST"));
            }
        }

        // One label matcher per vertex table, so every table is scanned.
        for (GmVertexTable t : subgraphMatchContext.getVertexTables().values()) {
            nodeMatchers.put(t, MatcherFactory.getNodeLabelMatcher(subgraphMatchContext, t, lbl));
        }

        boolean allDifferent = AllDifferentCallsGenerator.getAllDifferentResultForRootVertex(filters);
        QueryExpression queryExpression = constructConjunctiveExpression(filters);

        boolean storeVertex = ctx.varsUsedLaterOn.contains(vertex);
        Operator operator;
        if (independent) {
            // The standalone root translates its filter against the register it was given.
            FilterNode filterNode = ExpressionTranslator.translateUnpreparedExpression(ctx, queryExpression,
                    childSlotRegister, vertex, ctx.strictSchemaMode);
            ExpressionTranslator.getPreparedGlobalizedFilter(ctx, filterNode, slotRegister, vertex);
            operator = new RootNodeMatchOperator(subgraphMatchContext, nodeMatchers, filterNode,
                    storeVertex, allDifferent);
        } else {
            // The subquery root materializes only the variables needed later that relate to its
            // filter, and extends the enclosing register with them.
            Set<QueryVariable> variablesToMaterialize =
                    getVariablesToMaterializeInSubquery(ctx.varsUsedLaterOn, queryExpression);
            slotRegister = SlotRegister.prepareNewSlotRegister(childSlotRegister, variablesToMaterialize);

            // Maps the enclosing pattern's slots into the extended register, so each row starts
            // from the outer solution.
            CopySolutionPosInfo copySolutionPosInfo =
                    CopySolutionPosInfo.createFromSlotRegisters(childSlotRegister, slotRegister);

            // retains the slots from the main pattern
            FilterNode filterNode = ExpressionTranslator.translateUnpreparedExpression(ctx, queryExpression, slotRegister,
                    vertex, ctx.strictSchemaMode);
            // The prepared, globalized node replaces the unprepared one and goes to the operator.
            filterNode = ExpressionTranslator.getPreparedGlobalizedFilter(ctx, filterNode, slotRegister, vertex);
            operator = new SubqueryRootNodeMatchOperator(subgraphMatchContext, nodeMatchers, filterNode,
                    copySolutionPosInfo, allDifferent, storeVertex);
        }

        // The vertex slot is appended last, after any copied or materialized slots.
        if (storeVertex) {
            slotRegister.addVertex(vertex);
        }

        return new TranslationResult(operator, slotRegister);
    }

    /**
     * Resolves a key constraint to a local id in one vertex table; no constraint gives null.
     */
    private static Integer getVertexId(KeyConstraintProxy keyConstraintProxy, GmVertexTable vertexTable)
            throws CodeGenerateException {
        if (keyConstraintProxy == null) {
            return null;
        }

        Constant idValExp = keyConstraintProxy.val;

        // Now we convert the vertex key constant
        // (idValExp) into a local vertex id (Integer)
        return getVertexIdAsInteger(vertexTable, idValExp);
    }

    /**
     * Resolves a key constraint against every vertex table of the graph; no constraint gives null
     * instead of an empty list.
     */
    private static List<VertexTableWithVertexIndex> getTableVertexIdPairs(KeyConstraintProxy keyConstraintProxy,
                                                                          GmGraph gmGraph)
                 throws CodeGenerateException {
        if (keyConstraintProxy == null) {
            return null;
        }

        Constant idValExp = keyConstraintProxy.val;
        List<VertexTableWithVertexIndex> tableVertexIdPairs = new ArrayList<>();

        for (GmVertexTable vertexTable : gmGraph.getVertexTables()) {
            Integer vertexId = getVertexIdAsInteger(vertexTable, idValExp);
            tableVertexIdPairs.add(new VertexTableWithVertexIndex(vertexTable, vertexId));
        }
        return tableVertexIdPairs;
    }

    /**
     * Converts a key constant to a local vertex id according to the table's key type. The constant
     * must be of the matching kind, as enforced by checkExpression.
     */
    private static Integer getVertexIdAsInteger(GmVertexTable vertexTable, Constant idValExp)
            throws CodeGenerateException {
        switch (vertexTable.getVertexKeyType()) {
        case INTEGER:
            ConstInteger constInteger = checkExpression(idValExp, ConstInteger.class);
            // Integer constants are held as Long and narrowed with intValue, which keeps only the
            // low 32 bits.
            int val1 = ((Long) constInteger.getValue()).intValue();
            return vertexTable.vertexKeyToId(val1);
        case LONG:
            constInteger = checkExpression(idValExp, ConstInteger.class);
            // LONG keys use the constant's long value unchanged.
            long val2 = (Long) constInteger.getValue();
            return vertexTable.vertexKeyToId(val2);
        case STRING:
            ConstString constString = checkExpression(idValExp, ConstString.class);
            // STRING keys require a string constant.
            String val3 = (String) constString.getValue();
            return vertexTable.vertexKeyToId(val3);
        default:
            // Key types other than INTEGER, LONG or STRING raise IllegalArgumentException.
            throw new IllegalArgumentException(
                    getMessage("UNSUPPORTED_NODE_KEY_TYPE", vertexTable.getVertexKeyType()));
        }
    }

    /**
     * Extracts a label string; null means there is no label constraint. Any non-string label
     * constant throws UnsupportedOperationException.
     */
    public static String getLabel(LabelConstraintProxy labelConstraintProxy) {
        if (labelConstraintProxy == null) {
            return null;
        }

        Constant labelValExp = labelConstraintProxy.val;

        switch (labelValExp.getExpType()) {
        case STRING:
            return (String) ((ConstString) labelValExp).getValue();
        default:
            throw new UnsupportedOperationException("Only String type supported for labels");
        }
    }
}
