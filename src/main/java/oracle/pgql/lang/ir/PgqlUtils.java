/*
 * Walks an expression tree recursively to gather either the variables it refers to or its
 * aggregations. Both jobs use one worker whose two output sets act as switches: a null set turns
 * that kind of collection off. EXISTS and scalar subqueries add their pattern's vertices and
 * connections and the variables of their clauses, but never their aggregations.
 */
package oracle.pgql.lang.ir;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;

/**
 * Helpers over query expressions.
 */
public class PgqlUtils {

    /**
     * A private constructor keeps the class from being instantiated from outside; it offers only
     * static methods.
     */
    private PgqlUtils() {
    }

    /**
     * Returns the variables an expression refers to, including those a subquery inside it refers to.
     */
    public static Set<QueryVariable> getVariables(QueryExpression exp) {
        // LinkedHashSet drops duplicates by equals and keeps first-seen order, e.g. a.x + b.y +
        // a.z gives [a, b] because the second a is already present.
        Set<QueryVariable> result = new LinkedHashSet<>();
        // A null aggregation set means aggregation nodes are not stopped at, so the walk descends
        // into their operands: COUNT(a.x) yields a.
        collect(exp, result, null);
        return result;
    }

    /**
     * Returns the aggregations of an expression (not those inside subqueries).
     */
    public static Set<Aggregation> getAggregations(QueryExpression exp) {
        Set<Aggregation> result = new LinkedHashSet<>();
        // A null variable set turns VarRef and property nodes into no-ops and makes
        // collectSubquery return at once, so only aggregations outside subqueries are gathered.
        collect(exp, null, result);
        return result;
    }

    /**
     * Either set may be null to switch that kind of collection off; each public method passes
     * exactly one non-null set.
     */
    private static void collect(QueryExpression exp, Set<QueryVariable> variables, Set<Aggregation> aggregations) {
        // Null operands arrive here, e.g. an absent HAVING passed from collectSubquery, and add
        // nothing.
        if (exp == null) {
            return;
        }
        // The aggregation is recorded and its operand is not entered, so SUM(MAX(x)) yields only
        // the SUM; when only variables are wanted this test fails and the switch below walks into
        // it.
        if (exp instanceof Aggregation && aggregations != null) {
            aggregations.add((Aggregation) exp);
            return;
        }
        // Leaves and nodes with their own child getters are handled by kind; every other kind
        // falls to the default branch, which recurses by unary or binary shape.
        switch (exp.getExpType()) {
            case VARREF:
                if (variables != null) {
                    variables.add(((VarRef) exp).getVariable());
                }
                return;
            case PROP_ACCESS:
                if (variables != null) {
                    variables.add(((PropertyAccess) exp).getVariable());
                }
                return;
            // Arguments are visited left to right, which fixes their order in the result set.
            case FUNCTION_CALL:
                for (QueryExpression arg : ((FunctionCall) exp).getArgs()) {
                    collect(arg, variables, aggregations);
                }
                return;
            // Subqueries contribute only variables; collectSubquery is given no aggregation set,
            // so aggregations of the inner query are not returned.
            case EXISTS:
                collectSubquery(((QueryExpression.Function.Exists) exp).getQuery(), variables);
                return;
            case SCALAR_SUBQUERY:
                collectSubquery(((QueryExpression.ScalarSubquery) exp).getQuery(), variables);
                return;
            // Covers arithmetic, logical and relational nodes, cast, extract, IS NULL, IN, and
            // aggregations when they are not being collected; literals, bind variables, Star and
            // value lists match neither shape and add nothing.
            default:
                if (exp instanceof UnaryExpression) {
                    collect(((UnaryExpression) exp).getExp(), variables, aggregations);
                } else if (exp instanceof BinaryExpression) {
                    collect(((BinaryExpression) exp).getExp1(), variables, aggregations);
                    collect(((BinaryExpression) exp).getExp2(), variables, aggregations);
                }
        }
    }

    /**
     * Adds the pattern's vertices and connections as they are, then the variables of the WHERE
     * constraints and the SELECT, GROUP BY, HAVING and ORDER BY expressions, walking through any
     * aggregations there for their operands.
     */
    private static void collectSubquery(GraphQuery query, Set<QueryVariable> variables) {
        if (variables == null) {
            return;
        }
        // The pattern, projection and order by are read without null checks, so a subquery must
        // carry all three, with an empty OrderBy when it has no ORDER BY.
        GraphPattern pattern = query.getGraphPattern();
        variables.addAll(pattern.getVertices());
        variables.addAll(pattern.getConnections());
        for (QueryExpression constraint : pattern.getConstraints()) {
            collect(constraint, variables, null);
        }
        for (ExpAsVar elem : query.getProjection().getElements()) {
            collect(elem.getExp(), variables, null);
        }
        // GROUP BY is optional here and may be null, unlike ORDER BY.
        if (query.getGroupBy() != null) {
            for (ExpAsVar elem : query.getGroupBy().getElements()) {
                collect(elem.getExp(), variables, null);
            }
        }
        // HAVING may be null; collect returns at once for it.
        collect(query.getHaving(), variables, null);
        for (OrderByElem elem : query.getOrderBy().getElements()) {
            collect(elem.getExp(), variables, null);
        }
    }
}
