/*
 * Works out which query variables code generation must keep, and offers small helpers for filters.
 * The variable sets come from pattern vertices and edges, SELECT, ORDER BY, GROUP BY,
 * aggregations, pattern constraints and shortest paths. Every method is static and shares no
 * state. Each builds a fresh HashSet, fills it with PgqlUtils.getVariables results and often
 * passes it through QueryCompUtil.expandExpAsVars. getVarsUsedBySelect feeds its result into
 * getPathsUsedUnderSelect, which uses getCommonVariables to keep the shortest paths that touch it.
 * The filter helpers merge filter sets and fold them into a single AND expression.
 */
package oracle.pgx.runtime.querycomp.codegen;

import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.QueryCompUtil;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;

/**
 * This class contains methods used when generating pgxSm code.
 */
public class CodeGeneratorUtil {

    /**
     * Checks at runtime that exp's class is returnClass or a subtype, and throws
     * CodeGenerateException naming the expected and actual classes if not. The cast to T is
     * unchecked, so the caller must choose a T that matches returnClass.
     */
    static <T> T checkExpression(Object exp, Class returnClass) throws CodeGenerateException {
        if (!returnClass.isAssignableFrom(exp.getClass())) {
            throw new CodeGenerateException(ErrorMessages.getMessage("UNEXPECTED_EXPRESSION", returnClass.getSimpleName(), exp, exp.getClass().getSimpleName()));
        }
        return (T) exp;
    }

    /**
     * Turns a property-existence test into a constant. The value is true only when the globalized
     * vertex (NODE) or edge (EDGE) property descriptor for propName is found. Any other RefType is
     * rejected with an exception.
     */
    static ConstantNode getConstantBooleanExpression(RefType refType, SubgraphMatchContext subgraphMatchContext, String propName) throws CodeGenerateException {
        if (refType == RefType.NODE) {
            return new ConstantNode(subgraphMatchContext.getGlobalizedVertexPropertyDescriptor(propName) != null);
        } else if (refType == RefType.EDGE) {
            return new ConstantNode(subgraphMatchContext.getGlobalizedEdgePropertyDescriptor(propName) != null);
        } else {
            throw new CodeGenerateException(ErrorMessages.getMessage("FILTER_UNSUPPORTED_REF_TYPE"));
        }
    }

    /**
     * Unions every given set into a new HashSet, so a filter in several inputs appears once and
     * the inputs are not modified. With no arguments the result is empty.
     */
    static Set<QueryExpression> combineFilters(Set<QueryExpression>... filterSets) {
        Set<QueryExpression> result = new HashSet<>();
        for (Set<QueryExpression> filters: filterSets) {
            result.addAll(filters);
        }
        return result;
    }


    /**
     * Returns null for an empty set and returns a lone filter unwrapped. Otherwise it builds
     * left-nested And nodes in the set's iteration order: {a, b, c} gives And(And(a, b), c).
     */
    static QueryExpression constructConjunctiveExpression(Set<QueryExpression> filters) {
        if (filters.isEmpty()) {
            return null;
        }
        Iterator<QueryExpression> it = filters.iterator();
        QueryExpression expression = it.next();
        while (it.hasNext()) {
            expression = new QueryExpression.LogicalExpression.And(expression, it.next());
        }
        return expression;
    }

    /**
     * Identity comparison with the context's new vertex and its two new edges selects NODE or
     * EDGE. Any other variable takes its ref type from its slot type in the register, and the
     * result is null when the register has no type for it.
     */
    public static RefType getRefType(QueryVariable var, FilterTranslationContext ctx) {
        if (var == ctx.newVertex) {
            return RefType.NODE;
        } else if (var == ctx.newEdge1 || var == ctx.newEdge2) {
            return RefType.EDGE;
        } else {
            SlotRegister slotRegister = ctx.slotRegister;
            ValueType valueType = slotRegister.getType(var);
            return valueType == null ? null : RefType.fromValueType(valueType);
        }
    }

    /**
     * The result holds the GROUP BY elements themselves plus whatever QueryCompUtil extracts from
     * them.
     */
    static Set<QueryVariable> getSimplePatternVariablesInGroupBy(GraphQuery query) {
        Set<QueryVariable> groupByVars = new HashSet<>(query.getGroupBy().getElements());
        groupByVars.addAll(QueryCompUtil.extractSimplePatternVariableFromExpAsVars(groupByVars));
        return groupByVars;
    }


    /**
     * Union of the pattern edges, the pattern vertices and the SELECT elements.
     */
    static Set<QueryVariable> getContextVariables(GraphQuery query) {
        Set<QueryVariable> result = new HashSet<>();
        result.addAll(QueryCompUtil.getPatternEdges(query));
        result.addAll(QueryCompUtil.getPatternVertices(query));
        result.addAll(query.getProjection().getElements());
        return result;
    }

    /**
     * Returns all variables of a query that are of interest during query execution.
     */
    static Set<QueryVariable> getQueryVariables(GraphQuery query) {
        Set<QueryVariable> result = new HashSet<>();
        result.addAll(getContextVariables(query));
        result.addAll(getVarsUsedBySelect(query));
        result.addAll(getConstraintsVariables(query));
        // Expansion runs once, on the full union, so aliases from the context, select and
        // constraint sources are all expanded.
        result.addAll(QueryCompUtil.expandExpAsVars(result));
        return result;
    }

    /**
     * Collects each variable referenced by any constraint of the graph pattern.
     */
    private static Set<QueryVariable> getConstraintsVariables(GraphQuery query) {
        Set<QueryVariable> result = new HashSet<>();
        for (QueryExpression expression : query.getGraphPattern().getConstraints()) {
            result.addAll(PgqlUtils.getVariables(expression));
        }
        return result;
    }

    /**
     * Returns the largest value plus one, a size that can index every value. For {3, 7, 2} the
     * result is 8. An empty collection gives 0, because max starts at -1, and negative values
     * never raise it. The loop reads exactly size() elements from the iterator.
     */
    public static int getMaxValue(IntCollection values) {
        int max = -1;
        IntIterator it = values.iterator();
        for (int i = 0; i < values.size(); i++) {
            int value = it.nextInt();
            if (value > max) {
                max = value;
            }
        }
        return max + 1;
    }

    /**
     * Returns all data that is accessed by the SELECT and ORDER BY query elements.
     */
    public static Set<QueryVariable> getVarsUsedBySelect(GraphQuery query) {
        List<ExpAsVar> selectElems = query.getProjection().getElements();
        List<OrderByElem> orderByElems = query.getOrderBy().getElements();
        // Resolves to the varargs ExpAsVar overload. This seeds a new mutable set with each SELECT
        // alias and the variables its expression references.
        Set<QueryVariable> result = getChildVarsUsedLaterOn(Collections.EMPTY_SET, selectElems);

        if (orderByElems.size() > 0) {
            // ORDER BY expressions can reference variables that SELECT does not, so their
            // variables are merged in.
            result.addAll(getChildVarsUsedLaterOn(result, orderByElems));
        }

        // Aggregation elements are added before expansion so that expandExpAsVars covers them too.
        result.addAll(QueryCompUtil.getAggregationElems(query));

        // GROUP BY elements are added after this step, so they are not passed through expansion
        // here.
        result.addAll(QueryCompUtil.expandExpAsVars(result));

        GroupBy groupBy = query.getGroupBy();

        if (groupBy != null) {
            result.addAll(groupBy.getElements());
        }

        // Runs last, so shortest paths are matched against everything collected above.
        result.addAll(getPathsUsedUnderSelect(query, result));
        return result;
    }

    /**
     * Only paths with the SHORTEST goal are considered. A path is kept when any of its vertices or
     * connections is among the expanded select variables.
     */
    private static Set<QueryVariable> getPathsUsedUnderSelect(GraphQuery query, Set<QueryVariable> selectVariables) {
        Set<QueryVariable> result = new HashSet<>();
        List<QueryPath> paths = getPathsForQuery(query);
        for (QueryPath path : paths) {
            if (path.getPathFindingGoal() == PathFindingGoal.SHORTEST) {
                if (!getCommonVariables(selectVariables, getPathVariables(path)).isEmpty()) {
                    result.add(path);
                }
            }
        }
        return result;
    }

    /**
     * Returns the data that is accessed by a list of EXP_AS_VAR elements or that were produced in the execution of the parent
     * of the elements (varsUsedLaterOn) and are used later on (e.g., ORDER BY).
     */
    @SafeVarargs final static Set<QueryVariable> getChildVarsUsedLaterOn(Set<QueryVariable> varsUsedLaterOn, List<ExpAsVar>... expAsVarLists) {
        Set<QueryVariable> result = new HashSet<>();
        result.addAll(varsUsedLaterOn);
        for (List<ExpAsVar> expAsVarList : expAsVarLists) {
            // The aliases themselves are kept, and so are the variables referenced by their
            // expressions, on top of the inherited set.
            result.addAll(expAsVarList);
            for (ExpAsVar expAsVar : expAsVarList) {
                result.addAll(PgqlUtils.getVariables(expAsVar.getExp()));
            }
        }
        return result;
    }

    /**
     * Returns the data that is accessed by a list of ORDER BY query elements or that were produced in the execution of the parent
     * (varsUsedLaterOn).
     *
     */
    final static Set<QueryVariable> getChildVarsUsedLaterOn(Set<QueryVariable> varsUsedLaterOn, List<OrderByElem> orderByElems) {
        Set<QueryVariable> result = new HashSet<>();
        result.addAll(varsUsedLaterOn);
        for (OrderByElem elem : orderByElems) {
            // Unlike the ExpAsVar overload, this adds only the variables referenced by ORDER BY
            // expressions, never the OrderByElem itself.
            result.addAll(PgqlUtils.getVariables(elem.getExp()));
        }
        return result;
    }

    /**
     * Returns the data that is accessed by filter expressions or that were produced in the execution of the parent.
     * (varsUsedLaterOn) or that must be included for negation (needAllNodes, needAllEdges).
     */
    @SafeVarargs final static Set<QueryVariable> getChildVarsUsedLaterOn(Set<QueryVariable> varsUsedLaterOn, boolean needAllNodes, boolean needAllEdges, GraphQuery query, Set<QueryExpression>... expressionSets) {
        Set<QueryVariable> result = new HashSet<>();
        result.addAll(varsUsedLaterOn);
        for (Set<QueryExpression> expressionSet : expressionSets) {
            for (QueryExpression exp : expressionSet) {
                result.addAll(PgqlUtils.getVariables(exp));
            }
        }
        // The flags add every pattern vertex, or every connection including paths, whether or not
        // a filter references them.
        if (needAllNodes) {
            result.addAll(query.getGraphPattern().getVertices());
        }
        if (needAllEdges) {
            result.addAll(query.getGraphPattern().getConnections());
        }
        return result;
    }



    /**
     * Returns true if the filters reference any variable other than the new edge and the new vertex.
     */
    final static boolean hasCrossConstraint(Set<QueryExpression> filters, QueryEdge newEdge, QueryVertex newVertex) {
        // Filters referencing only newEdge and newVertex give false. One that also references
        // another pattern vertex gives true. An empty filter set gives false.
        Set<QueryVariable> filterVars = new HashSet<>();
        for (QueryExpression exp : filters) {
            filterVars.addAll(PgqlUtils.getVariables(exp));
        }
        filterVars.remove(newEdge);
        filterVars.remove(newVertex);
        return !filterVars.isEmpty();
    }


    static Set<QueryVariable> getCommonVariables(Set<QueryVariable> outerQueryVariables, Set<QueryVariable> subqueryVariables) {
        // The outer variables are expanded first, so variables reached through ExpAsVar expansion
        // also count as shared. The result is a new set containing the subquery variables found
        // there.
        Set<QueryVariable> outerQueryPatternVariables = QueryCompUtil.expandExpAsVars(outerQueryVariables);
        Set<QueryVariable> commonVariables = new HashSet<>(subqueryVariables);
        commonVariables.retainAll(outerQueryPatternVariables);
        return commonVariables;
    }

    /**
     * Returns the filter variables that are required to be materialized if this is a subquery.
     */
    static Set<QueryVariable> getVariablesToMaterializeInSubquery(Set<QueryVariable> varsUsedLaterOn, QueryExpression filterExpression) {
        // A null filter adds nothing, and expansion is applied to the whole union.
        Set<QueryVariable> variablesToMaterialize = new HashSet<>(varsUsedLaterOn);
        if (filterExpression != null) {
            variablesToMaterialize.addAll(PgqlUtils.getVariables(filterExpression));
        }
        return QueryCompUtil.expandExpAsVars(variablesToMaterialize);
    }

    /**
     * Only EXP_AS_VAR variables whose expression is ARRAY_AGG contribute, each giving its single
     * referenced variable. An ARRAY_AGG over several variables throws through
     * getPathAggregationVariable.
     */
    static Set<QueryVariable> getVariablesUnderArrayAgg(Set<QueryVariable> variables) {
        Set<QueryVariable> result = new HashSet<>();
        for (QueryVariable variable : variables) {
            if (variable.getVariableType() != QueryVariable.VariableType.EXP_AS_VAR) {
                continue;
            }
            ExpAsVar expAsVar = (ExpAsVar) variable;

            if (expAsVar.getExp().getExpType() != QueryExpression.ExpressionType.AGGR_ARRAY_AGG) {
                continue;
            }
            result.add(getPathAggregationVariable(expAsVar.getExp()));
        }
        return result;
    }

    static QueryVariable getPathAggregationVariable(QueryExpression aggregationExpression) {
        Set<QueryVariable> variables = PgqlUtils.getVariables(aggregationExpression);
        // The expression must reference exactly one variable; zero or several raise
        // UnsupportedOperationException.
        if (variables.size() != 1) {
            throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_EXPRESSION_FOR_PATH_AGGREGATION", aggregationExpression));
        }
        QueryVariable variable = PgqlUtils.getVariables(aggregationExpression).iterator().next();
        return variable;
    }

    private static List<QueryPath> getPathsForQuery(GraphQuery graphQuery) {
        // Keeps the pattern connections of PATH type, cast to QueryPath, in connection order.
        return graphQuery.getGraphPattern().getConnections().stream().filter(x -> (x.getVariableType() == QueryVariable.VariableType.PATH)).map(x -> (QueryPath)x).collect(Collectors.toList());
    }

    static List<QueryPath> getPathsForQueryVariable(GraphQuery graphQuery, QueryVariable queryVariable) {
        // Selects the paths whose connections or vertices contain the variable.
        return getPathsForQuery(graphQuery).stream().filter(path -> (path.getConnections().contains(queryVariable) || path.getVertices().contains(queryVariable))).collect(Collectors.toList());
    }

    /**
     * Union of the path's vertices and connections.
     */
    private static Set<QueryVariable> getPathVariables(QueryPath path) {
        Set<QueryVariable> variables = new HashSet<>();
        variables.addAll(path.getVertices());
        variables.addAll(path.getConnections());
        return variables;
    }
}
