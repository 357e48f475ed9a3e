/*
 * Turns EXISTS subqueries and scalar subqueries into filter nodes, each built around a
 * SubqueryCore. generateSubqueryCore gathers the outer query's visible variables into a child
 * match context and compares them with the subquery's own variables. If any variable is shared,
 * the subquery is treated as correlated and gets a slot register in which the shared variables
 * keep their outer slot numbers. The core is then planned, code-generated and wrapped. For a
 * non-correlated subquery, the projection runs once at translation time and its solutions are
 * cached.
 */
package oracle.pgx.runtime.querycomp.codegen;

import java.util.List;
import java.util.Set;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.common.util.SafeThreadLocal;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.filter.nodes.ExistsExpression;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.ScalarSubqueryExpression;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.runtime.PlanGenerator;
import oracle.pgx.runtime.QueryCompUtil;
import oracle.pgx.runtime.querycomp.StatisticsStoreImpl;
import oracle.pgx.runtime.queryplan.QueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlanException;
import oracle.pgx.runtime.subgraphmatch.ProjectionOperator;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.subquery.SubqueryCore;

class SubqueryTranslator {

  static FilterNode translateExists(QueryExpression.Function.Exists existsSubquery, FilterTranslationContext ctx)
      throws CodeGenerateException {

    // Unlike the scalar case, no select element is translated here; the generated core alone feeds
    // the ExistsExpression.
    return new UnaryBooleanExpression(new ExistsExpression(generateSubqueryCore(
        existsSubquery.getQuery(), ctx)));
  }

  /**
   * Constructs a new subquery core based on given scalar subquery (all (sub-)subqueries inside are
   * translated as {@link FilterNode}s. Following preparations are made:
   * <ul>
   * <li>Context variables are determined and filled in subgraph match context.</li>
   * <li>Subquery variables are determined to check if anything conflicts with context variables.</li>
   * <li>For correlated subqueries, the current slotRegister is introduced in the subquery generation,
   * in order to later be able to globalize the subquery filters.</li>
   * <li>For non-correlated subqueries, the projection is precomputed and cached.</li>
   * </ul>
   *
   * @param scalarSubquery the scalar subquery to translate into a {@link ScalarSubqueryExpression}
   * @param ctx            filter translation context
   * @return scalar subquery expression
   * @throws CodeGenerateException if something goes wrong during code generation.
   */
  static FilterNode translateScalarSubquery(QueryExpression.ScalarSubquery scalarSubquery,
      FilterTranslationContext ctx) throws CodeGenerateException {
    GraphQuery subquery = scalarSubquery.getQuery();
    SubqueryCore subqueryCore = generateSubqueryCore(subquery, ctx);
    List<ExpAsVar> selectElems = subquery.getProjection().getElements();

    // A scalar subquery must project exactly one element, though this is checked only when
    // assertions are enabled.
    assert selectElems.size() == 1;
    ExpAsVar selectElem = selectElems.get(0);
    // The new register holds only the variables the SELECT uses. Their slots are allocated afresh
    // by addSlot rather than copied from the core's register.
    SlotRegister slotRegister = SlotRegister.prepareNewSlotRegister(subqueryCore.getSlotRegister(),
        CodeGeneratorUtil.getVarsUsedBySelect(subquery));
    SubgraphMatchContext context = subqueryCore.getSubgraphMatchContext();
    // Translation happens in two steps over the same context and register: the select element is
    // translated first, then prepared and globalized.
    FilterNode unpreparedFilterNode = ExpressionTranslator.translateUnpreparedSelectElem(
        context, selectElem, slotRegister, subquery, ctx.strictSchemaMode);
    FilterNode filterNode = ExpressionTranslator.getPreparedGlobalizedFilterForSelectElem(context,
        unpreparedFilterNode, slotRegister, subquery, ctx.strictSchemaMode);
    return new ScalarSubqueryExpression(subqueryCore, filterNode);
  }

  private static SubqueryCore generateSubqueryCore(GraphQuery subquery, FilterTranslationContext ctx) throws
      CodeGenerateException {
    GraphQuery query = ctx.graphQuery;
    // Subquery placement relative to GROUP BY is validated before any context is created.
    QueryCompUtil.checkSubqueryAfterGroupBy(query);

    SubgraphMatchContext subquerySubgraphMatchContext = ctx.subgraphMatchContext.getNewSubgraphMatchContext(true);
    // Each child context gets its own SafeThreadLocal for the outer evaluation context.
    subquerySubgraphMatchContext.setThreadLocalOuterEvaluationContext(new SafeThreadLocal<>());
    // Variables added to this set below decide which outer variables count as visible to the
    // subquery.
    Set<QueryVariable> outerQueriesVariables = subquerySubgraphMatchContext.getContextVariables();

    boolean hasSubQueryInHaving = query.getHaving() != null &&
        QueryCompUtil.containsSubqueryOutsideAggregates(query.getHaving());
    boolean hasGroupBy = query.getGroupBy() != null && !query.getGroupBy().getElements().isEmpty();
    // The outer variables are chosen in one of three ways. Inside a path context, the path
    // variables are used. When HAVING has a subquery outside aggregates and GROUP BY is non-empty,
    // only the simple pattern variables in GROUP BY are used. Otherwise, all context variables are
    // used.
    if (ctx.pathContext) {
      outerQueriesVariables.addAll(QueryCompUtil.getPathVariables(query));
    } else if (hasSubQueryInHaving && hasGroupBy) {
      outerQueriesVariables.addAll(CodeGeneratorUtil.getSimplePatternVariablesInGroupBy(query));
    } else {
      outerQueriesVariables.addAll(CodeGeneratorUtil.getContextVariables(query));
    }
    Set<QueryVariable> subqueryVariables = CodeGeneratorUtil.getQueryVariables(subquery);
    // Name conflicts are rejected before the two sets are intersected.
    QueryCompUtil.checkUnsupportedNamesForPatternVariables(outerQueriesVariables, subqueryVariables);
    Set<QueryVariable> commonVariables = CodeGeneratorUtil.getCommonVariables(outerQueriesVariables,
        subqueryVariables);
    // For example, if the outer query binds n and the subquery matches (n)->(m), the common set is
    // {n}, so the subquery is correlated.
    boolean isCorrelatedQuery = !commonVariables.isEmpty();
    SlotRegister subquerySlotRegister = null;
    if (isCorrelatedQuery) {
      QueryCompUtil.checkValidCorrelatedSubqueryInHaving(query);
      // The outer register is cloned so that the setNew* calls below do not alter it.
      SlotRegister slotRegister = ctx.slotRegister.clone();
      addVerticesFromOutContext(slotRegister, ctx.newVertex);
      addEdgesFromOutContext(slotRegister, ctx.newEdge1, ctx.newEdge2);
      // The common variables keep their outer slot numbers, so the subquery code addresses the
      // same slots as the outer query.
      subquerySlotRegister = SlotRegister.prepareNewSlotRegisterPreservingMapping(slotRegister, commonVariables);
    }
    try {
      // The slot register stays null for a non-correlated subquery.
      return generateSubqueryCoreInternal(subquerySubgraphMatchContext, subquery, subquerySlotRegister,
          isCorrelatedQuery, ctx.strictSchemaMode);
    } catch (Exception e) {
      // On failure, the subquery match context is closed before the error is wrapped. Checked and
      // unchecked exceptions alike come out as an IllegalStateException.
      subquerySubgraphMatchContext.close();
      throw new IllegalStateException("Sub-query generation failed !", e);
    }
  }

  private static SubqueryCore generateSubqueryCoreInternal(SubgraphMatchContext subgraphMatchContext,
      GraphQuery subquery, SlotRegister slotRegister, boolean isCorrelatedQuery, boolean strictSchemaMode)
      throws CodeGenerateException, QueryPlanException {
    // The subquery is always planned with homomorphism semantics, whatever the outer query uses.
    PlanGenerator planGenerator = new PlanGenerator(new StatisticsStoreImpl(subgraphMatchContext));
    QueryPlan queryPlan = planGenerator.generatePlan(subquery, PatternMatchingSemantic.HOMOMORPHISM,
        subgraphMatchContext.getContextVariables(),
        isCorrelatedQuery, subgraphMatchContext.getOrigin());
    // Only the variables the SELECT needs are kept live through translation.
    Set<QueryVariable> varsUsedLaterOn = CodeGeneratorUtil.getVarsUsedBySelect(subquery);
    TranslationResult translationResult = CodeGenerator.translate(subgraphMatchContext, queryPlan,
        varsUsedLaterOn, subquery, slotRegister, strictSchemaMode);
    // The translated plan is expected to end in a projection; the cast below depends on this.
    assert translationResult.getOperator() instanceof ProjectionOperator;
    ProjectionOperator projectionOperator = (ProjectionOperator) translationResult.getOperator();
    PartialSolutions cachedPartialSolutions = null;
    // A non-correlated result does not depend on outer bindings, so it is produced once here.
    // Correlated subqueries pass a null cache.
    if (!isCorrelatedQuery) {
      projectionOperator.produce();
      cachedPartialSolutions = projectionOperator.getSolutions();
    }
    // The core carries the translation's register, which translateScalarSubquery later narrows to
    // the SELECT variables.
    return new SubqueryCore(projectionOperator, cachedPartialSolutions, subgraphMatchContext,
        translationResult.getSlotRegister());
  }

  private static void addVerticesFromOutContext(SlotRegister slotRegister, QueryVertex newVertex) {
    // The vertex goes to slot -1 of the vertex register, and only if it is not already registered.
    if (newVertex != null) {
      slotRegister.setNewVertex(newVertex);
    }
  }

  private static void addEdgesFromOutContext(SlotRegister slotRegister,
      QueryEdge newEdge1, QueryEdge newEdge2) {
    // Edge 1 takes slot -1 and edge 2 takes slot -2 of the edge register, each only if it is
    // non-null and not already present.
    if (newEdge1 != null) {
      slotRegister.setNewEdge1(newEdge1);
    }
    if (newEdge2 != null) {
      slotRegister.setNewEdge2(newEdge2);
    }
  }
}
