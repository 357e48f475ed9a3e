package oracle.pgx.runtime;

import static oracle.pgx.common.util.ErrorMessages.getMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.runtime.QueryCompUtil.KeyConstraintProxy;
import oracle.pgx.runtime.QueryCompUtil.LabelConstraintProxy;
import oracle.pgx.runtime.queryplan.QueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.CartesianProductPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.CommonNeighborMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.ConstantVertexMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.EdgeMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.GroupByPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.HavingPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.LimitAndOffsetPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OneVertexExpansionPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OrderByLimitOffsetPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OrderByPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.ReachabilityPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.RootVertexMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.SubqueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.SubqueryRootVertexMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlanException;

/**
 * Turns a query into a query plan. The pattern is matched from a root vertex (the vertex with a key,
 * else the one with the fewest vertices of its label), then along the pattern's connections: an edge
 * to a new vertex is a neighbor match (a common neighbor match if the new vertex also has an edge to
 * another matched vertex), an edge between matched vertices an edge match, a path a reachability match.
 * Parts of the pattern that are not connected are joined by a cartesian product. Each WHERE constraint
 * is evaluated at the first step where all its variables are matched; id(v) = literal and
 * has_label(v, literal) become the key and label of the vertex (or edge). Then come GROUP BY (also for
 * aggregations without GROUP BY), HAVING, ORDER BY (SELECT DISTINCT orders by the SELECT elements too)
 * and LIMIT / OFFSET.
 */
public class PlanGenerator {

    /**
     * Provides vertex counts for the root choice and the cardinality estimate for grouping.
     */
    private final StatisticsStore statisticsStore;

    public PlanGenerator(StatisticsStore statisticsStore) {
        this.statisticsStore = statisticsStore;
    }

    /**
     * @param query the query
     * @param semantic the pattern matching semantic of the pattern's steps
     * @param contextVariables variables of the outer query (for subqueries)
     * @param correlated whether the query is a subquery that refers to variables of its outer query: the
     *        pattern vertices among the context variables are then matched already
     * @param taskContext the task the query runs in
     * @return the plan
     * @throws QueryPlanException if the query has no pattern vertex
     */
    public QueryPlan generatePlan(GraphQuery query, PatternMatchingSemantic semantic,
            Set<QueryVariable> contextVariables, boolean correlated, TaskContext taskContext)
            throws QueryPlanException {
        // A fresh Planning per call, so no matched or unmatched state carries over between
        // queries.
        return new Planning(query, semantic, contextVariables, correlated).plan();
    }

    /**
     * The state of planning one query.
     */
    private class Planning {

        private final GraphQuery query;

        private final PatternMatchingSemantic semantic;

        private final boolean correlated;

        /**
         * Shrinks as vertices are matched; the plan loop ends once it is empty.
         */
        private final List<QueryVertex> unmatchedVertices;

        private final List<VertexPairConnection> unmatchedConnections;

        /**
         * A constraint is removed as soon as it is placed, so each one lands in exactly one plan
         * node.
         */
        private final List<QueryExpression> constraints;

        /**
         * Only the first id(v) = literal per variable; a second one stays a filter.
         */
        private final Map<QueryVariable, KeyConstraintProxy> keys = new HashMap<>();

        private final Map<QueryVariable, LabelConstraintProxy> labels = new HashMap<>();

        /**
         * The variables of this query's pattern; constraints are placed by these only.
         */
        private final Set<QueryVariable> patternVariables = new HashSet<>();

        /**
         * The variables matched so far in the current part of the pattern.
         */
        private final Set<QueryVariable> matched = new HashSet<>();

        /**
         * Pattern vertices matched in the outer query of a correlated subquery.
         */
        private final Set<QueryVertex> outerVertices = new LinkedHashSet<>();

        /**
         * The aggregations over the vertices and edges of shortest paths, per path.
         */
        private final Map<QueryPath, List<ExpAsVar>> pathAggregations = new HashMap<>();

        private final List<ExpAsVar> groupAggregations = new ArrayList<>();

        Planning(GraphQuery query, PatternMatchingSemantic semantic, Set<QueryVariable> contextVariables,
                boolean correlated) {
            this.query = query;
            this.semantic = semantic;
            this.correlated = correlated;
            GraphPattern pattern = query.getGraphPattern();
            // The lists are copied, so removing from them does not alter the query's pattern
            // lists.
            unmatchedVertices = new ArrayList<>(pattern.getVertices());
            unmatchedConnections = new ArrayList<>(pattern.getConnections());
            constraints = new ArrayList<>(pattern.getConstraints());
            patternVariables.addAll(pattern.getVertices());
            patternVariables.addAll(pattern.getConnections());
            // Insertion order follows the pattern, so the first outer vertex is the first pattern
            // vertex that the outer query matched.
            if (correlated) {
                for (QueryVertex vertex : pattern.getVertices()) {
                    if (contextVariables.contains(vertex)) {
                        outerVertices.add(vertex);
                    }
                }
            }
        }

        QueryPlan plan() throws QueryPlanException {
            if (unmatchedVertices.isEmpty()) {
                throw new QueryPlanException(getMessage("QUERY_WITHOUT_PATTERN_VERTEX"));
            }
            // Keys and labels come out first. splitAggregations and placement then see only the
            // remaining constraints, and chooseRoot can use keys.
            extractKeysAndLabels();
            splitAggregations();

            // Outer vertices count as matched, so constraints that also touch them can be placed
            // at the first step.
            matched.addAll(outerVertices);
            QueryPlan plan = planConnectedPart();
            // Each further part starts from the outer vertices only, so nextConnection stays
            // inside that part. Both sides are then united so the product takes the constraints
            // spanning them.
            while (!unmatchedVertices.isEmpty()) {
                Set<QueryVariable> leftMatched = new HashSet<>(matched);
                matched.clear();
                matched.addAll(outerVertices);
                QueryPlan right = planConnectedPart();
                matched.addAll(leftMatched);
                plan = new CartesianProductPlan(plan, right, takeConstraints(matched));
            }

            boolean hasGroupBy = query.getGroupBy() != null;
            // Aggregations without GROUP BY still get a group node with a single group.
            if (hasGroupBy || !groupAggregations.isEmpty()) {
                List<ExpAsVar> groupByElems = hasGroupBy ? query.getGroupBy().getElements() : new ArrayList<>();
                // Without grouping keys the estimate is 1 row; otherwise it is the graph's vertex
                // count.
                double cardinality = groupByElems.isEmpty() ? 1 : statisticsStore.getNumVertices();
                plan = new GroupByPlan(plan, groupByElems, groupAggregations, cardinality);
            }
            if (query.getHaving() != null) {
                plan = new HavingPlan(plan, query.getHaving());
            }

            boolean distinct = query.getProjection().isDistinct();
            List<OrderByElem> orderByElems = new ArrayList<>(query.getOrderBy().getElements());
            // The SELECT expressions are appended after the ORDER BY keys, so the user's ordering
            // keeps priority.
            if (distinct) {
                // rows are distinct when they are equal in all ordering keys
                for (ExpAsVar selectElem : query.getProjection().getElements()) {
                    orderByElems.add(new OrderByElem(selectElem.getExp(), true));
                }
            }
            QueryExpression limit = query.getLimit();
            QueryExpression offset = query.getOffset();
            // With ordering, LIMIT and OFFSET are folded into the ordering node instead of a
            // separate one.
            if (!orderByElems.isEmpty()) {
                if (limit != null || offset != null) {
                    plan = new OrderByLimitOffsetPlan(plan, orderByElems, distinct, limit, offset);
                } else {
                    plan = new OrderByPlan(plan, orderByElems, distinct);
                }
            } else if (limit != null || offset != null) {
                plan = new LimitAndOffsetPlan(plan, limit, offset);
            }
            return plan;
        }

        /**
         * Takes id(v) = literal and has_label(v, literal) out of the constraints, for vertices and edges
         * that this query matches.
         */
        private void extractKeysAndLabels() {
            Iterator<QueryExpression> it = constraints.iterator();
            while (it.hasNext()) {
                QueryExpression constraint = it.next();
                // id(v) may be on either side: both id(v) = 5 and 5 = id(v) are recognized.
                if (constraint.getExpType() == ExpressionType.EQUAL) {
                    BinaryExpression equal = (BinaryExpression) constraint;
                    QueryVariable var = getIdArgument(equal.getExp1());
                    QueryExpression value = equal.getExp2();
                    if (var == null) {
                        var = getIdArgument(equal.getExp2());
                        value = equal.getExp1();
                    }
                    // Only integer or string literals become keys; any other value leaves the
                    // constraint as a filter.
                    if (var != null && isKeyLiteral(value) && !keys.containsKey(var)) {
                        keys.put(var, new KeyConstraintProxy((Constant<?>) value));
                        it.remove();
                    }
                } else if (constraint.getExpType() == ExpressionType.FUNCTION_CALL
                        && QueryCompUtil.isHasLabelFunction((FunctionCall) constraint)) {
                    List<QueryExpression> args = ((FunctionCall) constraint).getArgs();
                    // Only has_label(var, string literal) with exactly two arguments is extracted;
                    // other forms stay filters.
                    if (args.size() == 2 && args.get(0).getExpType() == ExpressionType.VARREF
                            && args.get(1).getExpType() == ExpressionType.STRING) {
                        QueryVariable var = ((VarRef) args.get(0)).getVariable();
                        // Paths and outer-query variables keep their label check as a filter. A
                        // correlated query still extracts labels for its own variables.
                        if (isMatchedHere(var) && var.getVariableType() != VariableType.PATH
                                && !labels.containsKey(var)) {
                            labels.put(var, new LabelConstraintProxy((Constant<?>) args.get(1)));
                            it.remove();
                        }
                    }
                }
            }
        }

        /**
         * Returns v if the expression is id(v) for a vertex v that this query matches, else null.
         */
        private QueryVariable getIdArgument(QueryExpression exp) {
            if (exp.getExpType() != ExpressionType.FUNCTION_CALL) {
                return null;
            }
            FunctionCall call = (FunctionCall) exp;
            // A call with a package or with another name is not id, even if it takes one variable.
            if (call.getPackageName() != null || !"id".equalsIgnoreCase(call.getFunctionName())
                    || call.getArgs().size() != 1 || call.getArgs().get(0).getExpType() != ExpressionType.VARREF) {
                return null;
            }
            QueryVariable var = ((VarRef) call.getArgs().get(0)).getVariable();
            // Only vertices get keys, and a correlated query never gets any, so it never plans a
            // key lookup.
            return var.getVariableType() == VariableType.VERTEX && isMatchedHere(var) && !correlated ? var : null;
        }

        private boolean isKeyLiteral(QueryExpression exp) {
            return exp.getExpType() == ExpressionType.INTEGER || exp.getExpType() == ExpressionType.STRING;
        }

        /**
         * Whether this query matches the variable (rather than its outer query). A correlated subquery
         * only filters by keys, since its leaves cannot look up vertices by key.
         */
        private boolean isMatchedHere(QueryVariable var) {
            return patternVariables.contains(var) && !outerVertices.contains(var);
        }

        /**
         * Sorts the aggregations of the query into those over shortest paths and those over groups.
         */
        private void splitAggregations() {
            // Aggregations inside remaining constraints are collected as well. Equal aggregations
            // are kept only once per target list.
            List<ExpAsVar> aggregations = QueryCompUtil.getAggregationElems(query);
            for (QueryExpression constraint : constraints) {
                aggregations.addAll(QueryCompUtil.constructExpAsVarForAggregations(
                        PgqlUtils.getAggregations(constraint)));
            }
            for (ExpAsVar aggregation : aggregations) {
                // An aggregation belongs to a path if any of its variables is a vertex or edge
                // inside a shortest path.
                QueryPath path = getPathOf(PgqlUtils.getVariables(aggregation.getExp()));
                if (path == null) {
                    if (!groupAggregations.contains(aggregation)) {
                        groupAggregations.add(aggregation);
                    }
                } else {
                    List<ExpAsVar> list = pathAggregations.computeIfAbsent(path, p -> new ArrayList<>());
                    if (!list.contains(aggregation)) {
                        list.add(aggregation);
                    }
                }
            }
        }

        /**
         * Returns the shortest path whose inner vertices or edges are among the variables, or null.
         */
        private QueryPath getPathOf(Set<QueryVariable> variables) {
            // Pattern order decides: the first shortest path that any variable touches is
            // returned.
            for (VertexPairConnection connection : query.getGraphPattern().getConnections()) {
                if (connection.getVariableType() == VariableType.PATH) {
                    QueryPath path = (QueryPath) connection;
                    // Paths with other finding goals are never returned, so their aggregations
                    // count as group aggregations.
                    if (path.getPathFindingGoal() == PathFindingGoal.SHORTEST) {
                        for (QueryVariable var : variables) {
                            if (path.getVertices().contains(var) || path.getConnections().contains(var)) {
                                return path;
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Plans the part of the pattern that is connected to the first unmatched vertex.
         */
        private QueryPlan planConnectedPart() {
            // Starting from the root, connections are taken while one has a matched end. Parts not
            // reachable from the root are left for the caller.
            QueryPlan plan = planRoot();
            VertexPairConnection connection;
            while ((connection = nextConnection()) != null) {
                // Removed before planning, so findSecondEdge cannot return this same connection.
                unmatchedConnections.remove(connection);
                plan = planConnection(plan, connection);
            }
            return plan;
        }

        private QueryPlan planRoot() {
            // Only the first outer vertex is checked. Once the first part is planned, later parts
            // take the normal root path.
            if (!outerVertices.isEmpty() && unmatchedVertices.contains(outerVertices.iterator().next())) {
                // a correlated subquery starts from the row of its outer query
                QueryVertex root = outerVertices.iterator().next();
                // All outer vertices leave the unmatched list at once; they are matched by the
                // outer row.
                unmatchedVertices.removeAll(outerVertices);
                return new SubqueryPlan(root, takeConstraints(matched));
            }
            // Outer vertices are removed so that chooseRoot can never pick them.
            unmatchedVertices.removeAll(outerVertices);
            QueryVertex root = chooseRoot();
            unmatchedVertices.remove(root);
            // The root is marked matched before taking constraints, so constraints on the root
            // alone are placed here. Constraints without pattern variables are also placed at this
            // first step.
            matched.add(root);
            Set<QueryExpression> filters = takeConstraints(matched);
            if (correlated) {
                return new SubqueryRootVertexMatchPlan(root, filters, labels.get(root));
            } else if (keys.containsKey(root)) {
                // A key lookup takes no label argument, so the label is rebuilt as a filter next
                // to the others.
                Set<QueryExpression> labelFilter = new LinkedHashSet<>(filters);
                addLabelFilter(labelFilter, root);
                return new ConstantVertexMatchPlan(root, labelFilter, keys.get(root));
            } else {
                return new RootVertexMatchPlan(root, filters, labels.get(root));
            }
        }

        /**
         * A vertex looked up by key has no label matcher: its label becomes a filter again.
         */
        private void addLabelFilter(Set<QueryExpression> filters, QueryVertex vertex) {
            LabelConstraintProxy label = labels.get(vertex);
            if (label != null) {
                List<QueryExpression> args = new ArrayList<>();
                args.add(new VarRef(vertex));
                args.add(label.val);
                // The filter is has_label(v, literal) with the literal that was extracted.
                filters.add(new FunctionCall("has_label", args));
            }
        }

        /**
         * The vertex with a key if any, else the vertex with the fewest vertices of its label.
         */
        private QueryVertex chooseRoot() {
            QueryVertex best = null;
            // Ties keep the earlier vertex in pattern order.
            long bestCount = Long.MAX_VALUE;
            for (QueryVertex vertex : unmatchedVertices) {
                // A vertex with a key wins at once, even over a vertex with a smaller count.
                if (keys.containsKey(vertex)) {
                    return vertex;
                }
                LabelConstraintProxy label = labels.get(vertex);
                // An unlabeled vertex asks the store for the count under a null label.
                long count = statisticsStore.getVertexLabelCount(label == null ? null : (String) label.val.getValue());
                if (count < bestCount) {
                    best = vertex;
                    bestCount = count;
                }
            }
            return best;
        }

        /**
         * The first unmatched connection with a matched end, or null.
         */
        private VertexPairConnection nextConnection() {
            // Pattern order decides which connection is planned next.
            for (VertexPairConnection connection : unmatchedConnections) {
                if (matched.contains(connection.getSrc()) || matched.contains(connection.getDst())) {
                    return connection;
                }
            }
            return null;
        }

        private QueryPlan planConnection(QueryPlan child, VertexPairConnection connection) {
            boolean srcMatched = matched.contains(connection.getSrc());
            boolean dstMatched = matched.contains(connection.getDst());
            // If only the destination is matched, the source becomes the new vertex.
            QueryVertex newVertex = srcMatched ? connection.getDst() : connection.getSrc();
            // The connection is marked matched first, so constraints on it can be placed in this
            // step.
            matched.add(connection);

            if (connection.getVariableType() == VariableType.PATH) {
                QueryPath path = (QueryPath) connection;
                Set<QueryExpression> pathFilters = new LinkedHashSet<>();
                Set<QueryExpression> vertexFilters = new LinkedHashSet<>();
                Set<QueryExpression> crossFilters = new LinkedHashSet<>();
                // Path constraints are taken before takeConstraints runs, which skips them anyway.
                takePathFilters(path, pathFilters);
                // A path without aggregations gets an empty list.
                List<ExpAsVar> aggregations = pathAggregations.getOrDefault(path, new ArrayList<>());
                // Both ends are matched, so the vertex and cross filter sets stay empty and no key
                // or label is passed. Constraints on the path wait for a later step.
                if (srcMatched && dstMatched) {
                    // the end is matched already: only whether the path exists is checked
                    return new ReachabilityPlan(child, path, connection.getDst(), vertexFilters, crossFilters,
                            pathFilters, aggregations, null, null, semantic);
                }
                unmatchedVertices.remove(newVertex);
                matched.add(newVertex);
                sortConstraints(newVertex, null, vertexFilters, null, crossFilters);
                return new ReachabilityPlan(child, path, newVertex, vertexFilters, crossFilters, pathFilters,
                        aggregations, keys.get(newVertex), labels.get(newVertex), semantic);
            }

            QueryEdge edge = (QueryEdge) connection;
            Set<QueryExpression> edgeFilters = new LinkedHashSet<>();
            Set<QueryExpression> crossFilters = new LinkedHashSet<>();
            if (srcMatched && dstMatched) {
                sortConstraints(null, edge, null, edgeFilters, crossFilters);
                return new EdgeMatchPlan(child, edge, edgeFilters, crossFilters, labels.get(edge), semantic);
            }

            unmatchedVertices.remove(newVertex);
            matched.add(newVertex);
            Set<QueryExpression> vertexFilters = new LinkedHashSet<>();
            // A second edge closing onto a matched vertex turns the step into a common neighbor
            // match.
            QueryEdge edge2 = findSecondEdge(edge, newVertex);
            if (edge2 != null) {
                // The second edge is consumed here, so it is not planned again as an edge match.
                // Constraints on it alone land in crossFilters.
                unmatchedConnections.remove(edge2);
                matched.add(edge2);
                sortConstraints(newVertex, edge, vertexFilters, edgeFilters, crossFilters);
                return new CommonNeighborMatchPlan(child, edge, edge2, newVertex, edgeFilters, vertexFilters,
                        crossFilters, semantic, keys.get(newVertex), labels.get(newVertex), labels.get(edge),
                        labels.get(edge2));
            }
            sortConstraints(newVertex, edge, vertexFilters, edgeFilters, crossFilters);
            return new OneVertexExpansionPlan(QueryPlan.OperatorType.NeighborMatch, child, edge, newVertex,
                    edgeFilters, vertexFilters, crossFilters, semantic, keys.get(newVertex), labels.get(newVertex),
                    labels.get(edge));
        }

        /**
         * Returns an unmatched edge between the new vertex and another matched vertex than the one edge
         * comes from, or null.
         */
        private QueryEdge findSecondEdge(QueryEdge edge, QueryVertex newVertex) {
            // The matched end that the first edge comes from.
            QueryVertex from = edge.getSrc() == newVertex ? edge.getDst() : edge.getSrc();
            for (VertexPairConnection connection : unmatchedConnections) {
                if (connection.getVariableType() != VariableType.EDGE) {
                    continue;
                }
                QueryVertex other = connection.getSrc().equals(newVertex) ? connection.getDst()
                        : connection.getDst().equals(newVertex) ? connection.getSrc() : null;
                // Rejects an edge back to the same matched vertex and self-loops, so the second
                // edge always reaches a third vertex.
                if (other != null && !other.equals(from) && !other.equals(newVertex) && matched.contains(other)) {
                    return (QueryEdge) connection;
                }
            }
            return null;
        }

        /**
         * Takes the constraints that the matched variables now satisfy, sorted into those on the new vertex
         * alone, on the new edge alone and the others.
         */
        private void sortConstraints(QueryVertex newVertex, QueryEdge newEdge, Set<QueryExpression> vertexFilters,
                Set<QueryExpression> edgeFilters, Set<QueryExpression> crossFilters) {
            for (QueryExpression constraint : takeConstraints(matched)) {
                Set<QueryVariable> vars = getPatternVariables(constraint);
                // Constraints with one variable go to the new vertex or new edge. Those with more
                // variables, or none, become cross filters.
                if (newVertex != null && vars.size() == 1 && vars.contains(newVertex)) {
                    vertexFilters.add(constraint);
                } else if (newEdge != null && vars.size() == 1 && vars.contains(newEdge)) {
                    edgeFilters.add(constraint);
                } else {
                    crossFilters.add(constraint);
                }
            }
        }

        /**
         * Takes the constraints with aggregations over the vertices and edges of the path.
         */
        private void takePathFilters(QueryPath path, Set<QueryExpression> pathFilters) {
            Iterator<QueryExpression> it = constraints.iterator();
            while (it.hasNext()) {
                QueryExpression constraint = it.next();
                // Matches by reference to the path that getPathOf picks first.
                if (getPathOf(PgqlUtils.getVariables(constraint)) == path) {
                    pathFilters.add(constraint);
                    it.remove();
                }
            }
        }

        /**
         * Takes the constraints whose pattern variables are all matched.
         */
        private Set<QueryExpression> takeConstraints(Set<QueryVariable> matchedVariables) {
            Set<QueryExpression> result = new LinkedHashSet<>();
            Iterator<QueryExpression> it = constraints.iterator();
            while (it.hasNext()) {
                QueryExpression constraint = it.next();
                if (matchedVariables.containsAll(getPatternVariables(constraint))
                        && getPathOf(PgqlUtils.getVariables(constraint)) == null) {
                    result.add(constraint);
                    it.remove();
                }
            }
            return result;
        }

        private Set<QueryVariable> getPatternVariables(QueryExpression constraint) {
            // Only pattern variables count, so variables of the outer query do not delay
            // placement.
            Set<QueryVariable> vars = PgqlUtils.getVariables(constraint);
            vars.retainAll(patternVariables);
            return vars;
        }
    }
}
