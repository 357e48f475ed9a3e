package oracle.pgx.runtime.subgraphmatch.filter;

import java.util.List;

import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

/**
 * Evaluates an all-different filter over slot groups of a solution block; each int[] in leftSlots
 * is one group whose values must be pairwise different, and every group must pass.
 */
public class AllDifferentCalls {

    private final List<int[]> leftSlots;
    private final List<int[]> rightSlots;

    private final int[] slotsForFastPathEval;
    private final boolean hasRepeatedVariable;

    private boolean checkTwoEdges;

    public AllDifferentCalls(List<int[]> leftSlots,
            List<int[]> rightSlots,
            boolean hasRepeatedVariable,
            boolean checkTwoEdges) {
        this.leftSlots = leftSlots;
        this.rightSlots = rightSlots;
        this.hasRepeatedVariable = hasRepeatedVariable;
        this.checkTwoEdges = checkTwoEdges;

        // At least one slot group is required; rightSlots is either null (single-block filter) or
        // non-empty (two-block filter).
        assert leftSlots.size() > 0;
        assert rightSlots == null || rightSlots.size() > 0;

        // The fast path is taken only for exactly one slot group, no right-hand block and no
        // repeated variable, so evaluate can skip the loop and the repeated-variable check.
        if (leftSlots.size() == 1 && rightSlots == null && !hasRepeatedVariable) {
            slotsForFastPathEval = leftSlots.get(0);
        } else {
            slotsForFastPathEval = null;
        }
    }

    public boolean hasRepeatedVariable() {
        return hasRepeatedVariable;
    }

    /**
     * Checks the candidate vertex against the vertices already bound in the row at solutionPos;
     * returns false as soon as one group finds a clash.
     */
    public boolean evaluate(SolutionBlock solutionBlock, long solutionPos, GmVertexTable table, int vertexId) {
        if (slotsForFastPathEval != null) {
            return solutionBlock.areVerticesAllDifferent(solutionPos, table, vertexId, slotsForFastPathEval);
        } else {
            if (hasRepeatedVariable) {
                /*
                 * We do not support single vertex all different filters with repeated variables, in that case we just
                 * return false because two identical variables in the WHERE clause can never evaluate to different
                 * values
                 */
                return false;

            } else {
                // Single-block evaluation never has right-hand slots; those belong to the
                // two-block overload only.
                assert rightSlots == null;
                for (int i = 0; i < leftSlots.size(); ++i) {
                    if (!solutionBlock.areVerticesAllDifferent(solutionPos, table, vertexId, leftSlots.get(i))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean evaluate(SolutionBlock solutionBlock, long solutionPos, GmEdgeTable table, long edgeId) {
        // Delegates with no second edge: a null table and id -1 mark the second edge as absent.
        return evaluate(solutionBlock, solutionPos, table, edgeId, null, -1L);
    }

    /**
     * checkTwoEdges is passed through unchanged, so whether the second edge takes part is decided
     * by that flag.
     */
    public boolean evaluate(SolutionBlock solutionBlock, long solutionPos, GmEdgeTable table1, long edgeId1,
            GmEdgeTable table2, long edgeId2) {
        if (slotsForFastPathEval != null) {
            return solutionBlock.areEdgesAllDifferent(solutionPos, table1, edgeId1, table2, edgeId2, checkTwoEdges,
                    slotsForFastPathEval);
        } else {
            if (hasRepeatedVariable) {
                /*
                 * We do not support single edge all different filters with repeated variables, in that case we just
                 * return false because two identical variables in the WHERE clause can never evaluate to different
                 * values
                 */
                return false;
            } else {
                assert rightSlots == null;
                for (int i = 0; i < leftSlots.size(); ++i) {
                    if (!solutionBlock.areEdgesAllDifferent(solutionPos, table1, edgeId1, table2, edgeId2, checkTwoEdges,
                            leftSlots.get(i))) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Compares a row of the left block with a row of the right block, pairing leftSlots.get(i)
     * with rightSlots.get(i); the flag picks vertex or edge comparison for every pair.
     */
    public boolean evaluate(boolean isArgumentTypeVertex, SolutionBlock leftSolutionBlock,
            SolutionBlock rightSolutionBlock, long leftSolPos, long rightSolPos) {
        if (hasRepeatedVariable) {
            /*
             * We do not support all different filters across two solution blocks with repeated variables, in that case
             * we just return false because two identical variables in the WHERE clause can never evaluate to different
             * values
             */
            return false;
        } else {
            // Slot groups are matched by position, so both lists must have the same length.
            assert leftSlots.size() == rightSlots.size();
            for (int i = 0; i < leftSlots.size(); ++i) {
                if (isArgumentTypeVertex) {
                    if (!leftSolutionBlock.areVerticesAllDifferent(leftSolPos, rightSolPos, leftSlots.get(i),
                            rightSlots.get(i), rightSolutionBlock)) {
                        return false;
                    }
                } else {
                    if (!leftSolutionBlock.areEdgesAllDifferent(leftSolPos, rightSolPos, leftSlots.get(i),
                            rightSlots.get(i), rightSolutionBlock)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
