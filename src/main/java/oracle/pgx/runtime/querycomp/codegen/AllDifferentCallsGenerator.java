/*
 * Turns all_different checks in a query's filter set into arrays of slot indexes for the runtime
 * AllDifferentCalls filter. filterAllDifferentCalls extracts built-in all_different calls whose
 * arguments are all variables of the requested kind. It also extracts a <> b comparisons between
 * two such variables, rewritten as two-argument all_different. All extracted filters are removed
 * from the caller's set. getSlots maps each call's variables through a slot map, and
 * hasRepeatedVariable flags a call that names one variable twice. The generators return null when
 * no call was found, and translateAllDifferent goes the other way, expanding a call into pairwise
 * inequalities.
 */
package oracle.pgx.runtime.querycomp.codegen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgx.runtime.subgraphmatch.filter.AllDifferentCalls;

public class AllDifferentCallsGenerator {

    /**
     * Only unqualified calls with exactly this name, compared case-sensitively, are treated as
     * all_different.
     */
    private static final String ALL_DIFFERENT_FUNCTION_NAME = "all_different";

    public static AllDifferentCalls generateAllDifferentCalls(boolean isArgumentTypeVertex, Set<QueryExpression> filters, Map<QueryVariable, Integer> childSlots) throws CodeGenerateException {
        // Supports the following "all different" checks for vertices:
        //   * all_different(a, b, ...)
        //   * a <> b
        // The same applies for edges too.
        List<QueryExpression.FunctionCall> allDifferentExps = filterAllDifferentCalls(isArgumentTypeVertex, filters);
        // Single-input checks never request the separate two-edge comparison.
        boolean checkTwoEdges = false;    // default case
        return getAllDifferentCalls(childSlots, allDifferentExps, checkTwoEdges);
    }

    // variant that also determines whether the two given edges must be different
    public static AllDifferentCalls generateAllDifferentCalls(QueryEdge edge1, QueryEdge edge2, Set<QueryExpression> filters, Map<QueryVariable, Integer> childSlots) throws CodeGenerateException {
        // Passing false selects edge variables.
        List<QueryExpression.FunctionCall> allDifferentExps = filterAllDifferentCalls(false, filters);
        // check whether the two edges (the two slots of two edges) should be checked by 'neq'
        boolean checkTwoEdges = false; // initialized as false
        for (QueryExpression.FunctionCall allDifferent : allDifferentExps) {
            List<QueryVariable> variables = getVariables(allDifferent);
            // Set when any one call names both edges, as all_different(e1, e2, e3) or e1 <> e2
            // does; calls naming only one of them leave it false.
            if (variables.contains(edge1) && variables.contains(edge2)) {
                checkTwoEdges = true;
            }
        }
        return getAllDifferentCalls(childSlots, allDifferentExps, checkTwoEdges);
    }

    public static AllDifferentCalls generateAllDifferentCalls(boolean isArgumentTypeVertex, Set<QueryExpression> filters, Map<QueryVariable, Integer> leftChildSlots, Map<QueryVariable, Integer> rightChildSlots) throws CodeGenerateException {
        List<QueryExpression.FunctionCall> allDifferentExps = filterAllDifferentCalls(isArgumentTypeVertex, filters);
        // The same call list is mapped through each child's slot map, so entry i on both sides
        // comes from the same call; a variable with no slot on a side is dropped from that side's
        // array.
        List<int[]> leftSlots = getSlots(leftChildSlots, allDifferentExps);
        List<int[]> rightSlots = getSlots(rightChildSlots, allDifferentExps);

        // getSlots adds one array per call, so both sizes equal the number of calls.
        assert leftSlots.size() == rightSlots.size(); // The number of filters should match
        // No extracted calls means there is nothing to check, and callers get null.
        if (leftSlots.size() == 0) {
            return null;
        }

        boolean hasRepeatedVariable = hasRepeatedVariable(allDifferentExps);
        boolean checkTwoEdges = false;    // initialized as false
        return new AllDifferentCalls(leftSlots, rightSlots, hasRepeatedVariable, checkTwoEdges);
    }

    private static AllDifferentCalls getAllDifferentCalls(Map<QueryVariable, Integer> childSlots, List<QueryExpression.FunctionCall> allDifferentExps, boolean checkTwoEdges) {
        List<int[]> slots = getSlots(childSlots, allDifferentExps);
        // Counts calls, not slots: a call whose variables all lack slots still adds an empty
        // array, so the result is non-null.
        if (slots.size() == 0) {
            return null;
        }

        boolean hasRepeatedVariable = hasRepeatedVariable(allDifferentExps);
        // A null right list marks a check over a single input.
        return new AllDifferentCalls(slots, null, hasRepeatedVariable, checkTwoEdges);
    }

    // 'filters' will be updated: all matching all_different calls and "a <> b" filters are removed and returned as all_different calls
    private static List<QueryExpression.FunctionCall> filterAllDifferentCalls(boolean isArgumentTypeVertex, Set<QueryExpression> filters) {
        List<QueryExpression.FunctionCall> allDifferentExps = new ArrayList<>();
        // An explicit iterator lets matched filters be removed from the set during the scan.
        Iterator<QueryExpression> it = filters.iterator();

        while (it.hasNext()) {
            QueryExpression exp = it.next();
            if (exp.getExpType() == QueryExpression.ExpressionType.FUNCTION_CALL) {
                QueryExpression.FunctionCall functionCall = (QueryExpression.FunctionCall) exp;
                if (functionCall.getPackageName() != null || !functionCall.getFunctionName().equals(ALL_DIFFERENT_FUNCTION_NAME)) {
                    // only handle all_different calls for built-ins
                    continue;
                }
                Iterator<QueryExpression> argIt = functionCall.getArgs().iterator();
                boolean isValidAlldifferent = true;
                while (argIt.hasNext()) {
                    QueryExpression arg = argIt.next();
                    // One non-variable argument, or a variable of the other kind, leaves the whole
                    // call in filters, as with all_different(a, e) mixing a vertex and an edge.
                    if (arg.getExpType() != QueryExpression.ExpressionType.VARREF) {
                        isValidAlldifferent = false;
                        break;
                    }
                    QueryExpression.VarRef varRef = (QueryExpression.VarRef) arg;
                    QueryVariable var = varRef.getVariable();
                    if (!hasExpectedType(var, isArgumentTypeVertex)) {
                        isValidAlldifferent = false;
                        break;
                    }
                }
                // A call with no arguments passes this test and is extracted too.
                if (isValidAlldifferent) {
                    allDifferentExps.add(functionCall);
                    it.remove();
                }
            } else if (exp.getExpType() == QueryExpression.ExpressionType.NOT_EQUAL) {
                // also handle "a <> b" for each pair of variables
                QueryExpression.RelationalExpression.NotEqual notEqual = (QueryExpression.RelationalExpression.NotEqual) exp;
                // Only bare variable comparisons qualify; a <> 5 or a.x <> b.x stay as ordinary
                // filters.
                if (notEqual.getExp1().getExpType() != QueryExpression.ExpressionType.VARREF || notEqual.getExp2().getExpType() != QueryExpression.ExpressionType.VARREF) {
                    continue;
                }

                QueryExpression.VarRef varRef1 = (QueryExpression.VarRef) notEqual.getExp1();
                QueryExpression.VarRef varRef2 = (QueryExpression.VarRef) notEqual.getExp2();

                QueryVariable.VariableType varType1 = varRef1.getVariable().getVariableType();
                QueryVariable.VariableType varType2 = varRef2.getVariable().getVariableType();
                // Both sides must be of the requested kind; a vertex compared with an edge stays
                // in filters.
                if (!(isArgumentTypeVertex && varType1 == QueryVariable.VariableType.VERTEX && varType2 == QueryVariable.VariableType.VERTEX
                        || !isArgumentTypeVertex && varType1 == QueryVariable.VariableType.EDGE && varType2 == QueryVariable.VariableType.EDGE)) {
                    continue;
                }

                List<QueryExpression> expsForAllDifferent = new ArrayList<>();
                expsForAllDifferent.add(varRef1);
                expsForAllDifferent.add(varRef2);

                // Wrapped as a synthesized two-argument call so that later steps handle both forms
                // alike.
                allDifferentExps.add(new QueryExpression.FunctionCall(ALL_DIFFERENT_FUNCTION_NAME, expsForAllDifferent));
                it.remove(); // this <notEqual> is no longer part of the remaining filters
            }
        }
        return allDifferentExps;
    }

    private static boolean hasExpectedType(QueryVariable var, boolean isArgumentTypeVertex) {
        // Any other variable type matches neither kind.
        return (var.getVariableType() == QueryVariable.VariableType.VERTEX && isArgumentTypeVertex)
                || (var.getVariableType() == QueryVariable.VariableType.EDGE && !isArgumentTypeVertex);
    }

    private static List<int[]> getSlots(Map<QueryVariable, Integer> childSlots, List<QueryExpression.FunctionCall> allDifferentExps) {
        List<int[]> result = new ArrayList<>();
        for (QueryExpression.FunctionCall allDifferent : allDifferentExps) {
            List<QueryVariable> variables = getVariables(allDifferent);
            // Variables without a slot are skipped: for all_different(a, b, c) with slots a=0 and
            // c=2 the array is {0, 2}.
            int[] slots = variables.stream()
                    .map(childSlots::get)
                    .filter(i -> i != null)
                    .mapToInt(i -> i)
                    .toArray();
            result.add(slots);
        }
        return result;
    }

    private static boolean hasRepeatedVariable(List<QueryExpression.FunctionCall> allDifferentExps) {
        for (QueryExpression.FunctionCall allDifferent : allDifferentExps) {
            List<QueryVariable> variables = getVariables(allDifferent);
            // all_different(a, b, a) has 3 arguments but 2 distinct ones, so this returns true at
            // the first such call.
            if (variables.size() != variables.stream()
                    .distinct()
                    .count()) {
                return true;
            }
        }
        return false;
    }

    private static List<QueryVariable> getVariables(QueryExpression.FunctionCall allDifferent) {
        // The cast holds for calls from filterAllDifferentCalls, which keeps or builds only calls
        // whose arguments are all VarRef.
        return allDifferent.getArgs()
                .stream()
                .map(exp -> ((QueryExpression.VarRef) exp).getVariable())
                .collect(Collectors.toList());
    }

    public static boolean getAllDifferentResultForRootVertex(Set<QueryExpression> filters) throws CodeGenerateException {
        // An empty slot map still yields one empty array per call, so null means no vertex check
        // was found. A repeated variable makes the result false. These checks are also removed
        // from filters.
        AllDifferentCalls allDifferentCalls = generateAllDifferentCalls(true, filters, Collections.emptyMap());
        return allDifferentCalls == null ? true : !allDifferentCalls.hasRepeatedVariable();
    }

    public static QueryExpression translateAllDifferent(List<QueryExpression> args) {
        // transform "all_different(a, b, ...)" into "a <> b && ..."
        Set<QueryExpression> resultExps = new HashSet<>();
        // Each unordered pair appears once: (a, b, c) gives a<>b, a<>c and b<>c, n(n-1)/2 in all;
        // fewer than two arguments produce no pairs.
        for (int i = 0; i < args.size() - 1; i++) {
            for (int j = i + 1; j < args.size(); j++) {
                QueryExpression.RelationalExpression.NotEqual notEqual = new QueryExpression.RelationalExpression.NotEqual(args.get(i), args.get(j));
                resultExps.add(notEqual);
            }

        }

        return CodeGeneratorUtil.constructConjunctiveExpression(resultExps);
    }
}
