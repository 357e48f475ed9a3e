package oracle.pgx.runtime;

import static oracle.pgx.common.util.ErrorMessages.getMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * Helpers over queries for planning and code generation.
 */
public class QueryCompUtil {

    /**
     * No instances; the class only holds static helpers.
     */
    private QueryCompUtil() {
    }

    /**
     * A vertex key that a pattern vertex must have (from a constraint id(v) = constant).
     */
    public static class KeyConstraintProxy {

        public final Constant<?> val;

        public KeyConstraintProxy(Constant<?> val) {
            this.val = val;
        }
    }

    /**
     * A label that a pattern vertex or edge must have (from a constraint has_label(v, constant)).
     */
    public static class LabelConstraintProxy {

        public final Constant<?> val;

        public LabelConstraintProxy(Constant<?> val) {
            this.val = val;
        }
    }

    /**
     * Rejects a subquery in SELECT or ORDER BY of a query that groups its rows: after grouping, the
     * pattern variables the subquery could refer to are gone.
     */
    public static void checkSubqueryAfterGroupBy(GraphQuery query) {
        // A query groups its rows if it has GROUP BY or any aggregation in SELECT, HAVING or ORDER
        // BY, so an aggregation alone also counts.
        if (query.getGroupBy() == null && getAggregationElems(query).isEmpty()) {
            return;
        }
        List<QueryExpression> expressions = new ArrayList<>();
        for (ExpAsVar elem : query.getProjection().getElements()) {
            expressions.add(elem.getExp());
        }
        for (OrderByElem elem : query.getOrderBy().getElements()) {
            expressions.add(elem.getExp());
        }
        // A subquery inside an aggregation is not rejected, because the search stops at
        // aggregations.
        for (QueryExpression exp : expressions) {
            if (containsSubqueryOutsideAggregates(exp)) {
                throw new UnsupportedOperationException(getMessage("SUBQUERY_AFTER_GROUP_BY"));
            }
        }
    }

    /**
     * Rejects a correlated subquery in HAVING of a query without GROUP BY: there is no group key it
     * could refer to.
     */
    public static void checkValidCorrelatedSubqueryInHaving(GraphQuery query) {
        // A GROUP BY with no elements counts as none here.
        boolean hasGroupBy = query.getGroupBy() != null && !query.getGroupBy().getElements().isEmpty();
        // Only subqueries outside aggregations are rejected; HAVING may be absent.
        if (query.getHaving() != null && containsSubqueryOutsideAggregates(query.getHaving()) && !hasGroupBy) {
            throw new UnsupportedOperationException(getMessage("CORRELATED_SUBQUERY_IN_HAVING_WITHOUT_GROUP_BY"));
        }
    }

    /**
     * Rejects a subquery variable that has the name of an outer variable of another kind.
     */
    public static void checkUnsupportedNamesForPatternVariables(Set<QueryVariable> outerQueryVariables,
            Set<QueryVariable> subqueryVariables) {
        // If several outer variables share a name, the last one seen decides its kind.
        Map<String, VariableType> outerTypes = new HashMap<>();
        for (QueryVariable var : outerQueryVariables) {
            outerTypes.put(var.getName(), var.getVariableType());
        }
        for (QueryVariable var : subqueryVariables) {
            VariableType outerType = outerTypes.get(var.getName());
            // A name found only in the subquery, or with the same kind outside, passes.
            if (outerType != null && outerType != var.getVariableType()) {
                throw new UnsupportedOperationException(
                        getMessage("UNSUPPORTED_NAME_FOR_PATTERN_VARIABLE", var.getName(), outerType,
                                var.getVariableType()));
            }
        }
    }

    /**
     * Returns true if the expression holds an EXISTS or scalar subquery that is not inside an aggregation.
     */
    public static boolean containsSubqueryOutsideAggregates(QueryExpression exp) {
        // An aggregation subtree is never searched. A null expression, such as an absent HAVING,
        // yields false.
        if (exp == null || exp instanceof Aggregation) {
            return false;
        }
        switch (exp.getExpType()) {
            case EXISTS:
            case SCALAR_SUBQUERY:
                return true;
            // Arguments are searched in order, and the first hit ends the search.
            case FUNCTION_CALL:
                for (QueryExpression arg : ((FunctionCall) exp).getArgs()) {
                    if (containsSubqueryOutsideAggregates(arg)) {
                        return true;
                    }
                }
                return false;
            default:
                // Only unary and binary operands are searched further; any other kind yields
                // false.
                if (exp instanceof UnaryExpression) {
                    return containsSubqueryOutsideAggregates(((UnaryExpression) exp).getExp());
                } else if (exp instanceof BinaryExpression) {
                    return containsSubqueryOutsideAggregates(((BinaryExpression) exp).getExp1())
                            || containsSubqueryOutsideAggregates(((BinaryExpression) exp).getExp2());
                }
                return false;
        }
    }

    /**
     * Returns the vertices and connections inside the path patterns of the query.
     */
    public static Set<QueryVariable> getPathVariables(GraphQuery query) {
        // The linked set keeps pattern order and holds a vertex shared by several paths once.
        Set<QueryVariable> result = new LinkedHashSet<>();
        for (VertexPairConnection connection : query.getGraphPattern().getConnections()) {
            if (connection.getVariableType() == VariableType.PATH) {
                // The cast relies on every PATH-typed connection being a QueryPath.
                QueryPath path = (QueryPath) connection;
                result.addAll(path.getVertices());
                result.addAll(path.getConnections());
            }
        }
        return result;
    }

    /**
     * Returns edges in pattern order; path connections are left out.
     */
    public static Set<QueryEdge> getPatternEdges(GraphQuery query) {
        Set<QueryEdge> result = new LinkedHashSet<>();
        for (VertexPairConnection connection : query.getGraphPattern().getConnections()) {
            if (connection.getVariableType() == VariableType.EDGE) {
                result.add((QueryEdge) connection);
            }
        }
        return result;
    }

    public static Set<QueryVertex> getPatternVertices(GraphQuery query) {
        return query.getGraphPattern().getVertices();
    }

    /**
     * Returns the aggregations of SELECT, HAVING and ORDER BY, each as a variable that holds its result.
     */
    public static List<ExpAsVar> getAggregationElems(GraphQuery query) {
        // The set keeps equal aggregations from different clauses once, in first-seen order:
        // SELECT, HAVING, then ORDER BY.
        Set<Aggregation> aggregations = new LinkedHashSet<>();
        for (ExpAsVar elem : query.getProjection().getElements()) {
            aggregations.addAll(PgqlUtils.getAggregations(elem.getExp()));
        }
        aggregations.addAll(PgqlUtils.getAggregations(query.getHaving()));
        for (OrderByElem elem : query.getOrderBy().getElements()) {
            aggregations.addAll(PgqlUtils.getAggregations(elem.getExp()));
        }
        return constructExpAsVarForAggregations(aggregations);
    }

    /**
     * Returns the variables together with the variables that their named expressions refer to.
     */
    public static Set<QueryVariable> expandExpAsVars(Set<QueryVariable> variables) {
        // result marks variables already seen, and toExpand holds those whose expressions still
        // need scanning. For a = b + 1 and b = n.age, {a} expands to {a, b, n}.
        Set<QueryVariable> result = new LinkedHashSet<>(variables);
        List<QueryVariable> toExpand = new ArrayList<>(variables);
        while (!toExpand.isEmpty()) {
            // Taking from the end scans depth-first, but result keeps insertion order.
            QueryVariable var = toExpand.remove(toExpand.size() - 1);
            if (var.getVariableType() == VariableType.EXP_AS_VAR) {
                for (QueryVariable inner : PgqlUtils.getVariables(((ExpAsVar) var).getExp())) {
                    // A variable already in result is never expanded again, so shared or repeated
                    // references still end the loop.
                    if (result.add(inner)) {
                        toExpand.add(inner);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the variables that the named expressions among the variables merely refer to (as in GROUP BY n).
     */
    public static Set<QueryVariable> extractSimplePatternVariableFromExpAsVars(Set<QueryVariable> variables) {
        Set<QueryVariable> result = new LinkedHashSet<>();
        // Plain variables and named expressions over anything but a bare reference are skipped.
        // GROUP BY n yields n, and GROUP BY n.age yields nothing.
        for (QueryVariable var : variables) {
            if (var.getVariableType() == VariableType.EXP_AS_VAR
                    && ((ExpAsVar) var).getExp().getExpType() == QueryExpression.ExpressionType.VARREF) {
                result.add(((VarRef) ((ExpAsVar) var).getExp()).getVariable());
            }
        }
        return result;
    }

    /**
     * Returns the vertex or edge that the named expression merely refers to, else the named expression.
     */
    public static QueryVariable getPatternVariable(ExpAsVar expAsVar) {
        // Only a bare reference to a vertex or edge is unwrapped. A reference to any other kind
        // keeps the named expression.
        if (expAsVar.getExp().getExpType() == QueryExpression.ExpressionType.VARREF) {
            QueryVariable var = ((VarRef) expAsVar.getExp()).getVariable();
            if (var.getVariableType() == VariableType.VERTEX || var.getVariableType() == VariableType.EDGE) {
                return var;
            }
        }
        return expAsVar;
    }

    /**
     * Simplifies an expression before translation: a negated number literal becomes a negative literal.
     */
    public static QueryExpression optimizeExpression(QueryExpression exp) {
        // Only a unary minus directly over an integer or decimal literal is folded, so -5 becomes
        // the constant -5. -(-5) stays unchanged, because the operand is itself a unary minus.
        if (exp.getExpType() == QueryExpression.ExpressionType.UMIN) {
            QueryExpression operand = ((UnaryExpression) exp).getExp();
            if (operand.getExpType() == QueryExpression.ExpressionType.INTEGER) {
                return new Constant.ConstInteger(-((Constant.ConstInteger) operand).getValue());
            } else if (operand.getExpType() == QueryExpression.ExpressionType.DECIMAL) {
                return new Constant.ConstDecimal(-((Constant.ConstDecimal) operand).getValue());
            }
        }
        return exp;
    }

    /**
     * Returns the variable that holds the result of the aggregation.
     */
    public static QueryVariable getExpAsVarForAggregationArgument(Aggregation aggregation) {
        // Each call builds a new variable named by the aggregation's text.
        return new ExpAsVar(aggregation, aggregation.toString());
    }

    public static List<ExpAsVar> constructExpAsVarForAggregations(Collection<Aggregation> aggregations) {
        // Gives one variable per aggregation, in the collection's iteration order.
        List<ExpAsVar> result = new ArrayList<>(aggregations.size());
        for (Aggregation aggregation : aggregations) {
            result.add((ExpAsVar) getExpAsVarForAggregationArgument(aggregation));
        }
        return result;
    }

    public static boolean isHasLabelFunction(FunctionCall functionCall) {
        // Only calls without a package name count. The name matches in any case, and an unknown
        // name maps to null, which never equals HAS_LABEL.
        return functionCall.getPackageName() == null
                && PgqlFunction.tryValueOfCaseInsensitive(functionCall.getFunctionName()).orElse(null)
                == PgqlFunction.HAS_LABEL;
    }
}
