/*
 * Exposes one row of a solution block to filter evaluation, with an optional candidate vertex and
 * up to two candidate edges being matched against it. setSolution picks the row, and every column
 * read, path access and typed value getter forwards that position to the block, so it must be
 * called before any read. Candidate ids and table ids live in fields addressed by negative indexes
 * (-1 and, for edges, -2); other indexes read columns of the current row. The static get factories
 * build contexts with table ids preset and return null when isUsed is false.
 */
package oracle.pgx.runtime.subgraphmatch.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.PgqlEvaluationContext;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

public class EvaluationContextOverSolutionBlock extends SubgraphMatchEvaluationContext implements PgqlEvaluationContext {

    // TODO use below method everywhere instead of constructor when needed and see if factory can be removed

    public static List<EvaluationContextOverSolutionBlock> getList(SubgraphMatchContext subMatchCtx,
            SolutionBlock solutionBlock, int size) {
        // Each list entry is a separate context over the same block, so each can be set to its own
        // row and ids; size 3 gives three distinct objects.
        List<EvaluationContextOverSolutionBlock> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(new EvaluationContextOverSolutionBlock(subMatchCtx, solutionBlock));
        }
        return result;
    }

    public static EvaluationContextOverSolutionBlock get(SubgraphMatchContext subMatchCtx, SolutionBlock solutionSet,
            FilterNode filterNode) {
        // Passing -1 for all three table ids leaves them at their unset default.
        return get(subMatchCtx, solutionSet, filterNode, -1, -1, -1);
    }

    public static EvaluationContextOverSolutionBlock get(SubgraphMatchContext subMatchCtx, SolutionBlock solutionSet,
            FilterNode filterNode, int vertexTableId, int edgeTableId1, int edgeTableId2) {
        // A null filterNode makes isUsed false, so the caller gets null instead of a context.
        return get(subMatchCtx, solutionSet, vertexTableId, edgeTableId1, edgeTableId2, filterNode != null);
    }

    public static EvaluationContextOverSolutionBlock get(SubgraphMatchContext subMatchCtx,
            SolutionBlock solutionSet) {
        return get(subMatchCtx, solutionSet, -1, -1, -1);
    }

    public static EvaluationContextOverSolutionBlock get(SubgraphMatchContext subMatchCtx, SolutionBlock solutionSet,
            int vertexTableId, int edgeTableId1, int edgeTableId2) {
        return get(subMatchCtx, solutionSet, vertexTableId, edgeTableId1, edgeTableId2, true);
    }

    public static EvaluationContextOverSolutionBlock get(EvaluationContextOverSolutionBlock other) {
        // Copies the block and table ids only; the new context starts with row -1 and unset
        // candidate ids.
        return get(other.subgraphMatchContext, other.leftSolutionSet, other.vertexTableId, other.edgeTableId1,
                other.edgeTableId2, true);
    }

    public static EvaluationContextOverSolutionBlock get(SubgraphMatchContext subMatchCtx, SolutionBlock solutionBlock,
            int vertexTableId, int edgeTableId1, int edgeTableId2, boolean isUsed) {
        // The setters return this, so the chain configures and returns the same new instance.
        return isUsed
                ? new EvaluationContextOverSolutionBlock(subMatchCtx, solutionBlock).setVertexTableId(vertexTableId)
                        .setEdgeTableIds(edgeTableId1, edgeTableId2)
                : null;
    }

    /**
     * Final, so a context never changes blocks, only the row within it.
     */
    protected final SolutionBlock leftSolutionSet;

    /**
     * -1 until setSolution is called; reads before that pass -1 to the block.
     */
    protected long leftSolutionPos = -1;

    /**
     * Candidate vertex, returned for NODE with index -1.
     */
    private int vertexId = -1;

    private int vertexTableId = -1;

    /**
     * First candidate edge, returned for EDGE with index -1.
     */
    private long edgeId1 = -1;

    private int edgeTableId1 = -1;

    /**
     * Second candidate edge, returned for EDGE with index -2.
     */
    private long edgeId2 = -1;

    private int edgeTableId2 = -1;

    public EvaluationContextOverSolutionBlock(SolutionBlock solutionBlock) {
        leftSolutionSet = solutionBlock;
    }

    public EvaluationContextOverSolutionBlock(SubgraphMatchContext subMatchCtx, SolutionBlock solutionBlock) {
        super(subMatchCtx);
        this.leftSolutionSet = solutionBlock;
    }

    public EvaluationContextOverSolutionBlock setSolution(long solutionPos) {
        // TODO in certain places, solutionBlock is already known and being "set", which is unnecessary
        leftSolutionPos = solutionPos;
        return this;
    }

    public EvaluationContextOverSolutionBlock setNodeId(int vertexId) {
        this.vertexId = vertexId;
        return this;
    }

    public EvaluationContextOverSolutionBlock setVertexTableId(int vertexTableId) {
        this.vertexTableId = vertexTableId;
        return this;
    }

    /**
     * Sets only the first edge; edgeId2 keeps whatever it held before.
     */
    public EvaluationContextOverSolutionBlock setEdgeId(long edgeId) {
        this.edgeId1 = edgeId;
        return this;
    }

    public EvaluationContextOverSolutionBlock setEdgeTableId(int edgeTableId) {
        this.edgeTableId1 = edgeTableId;
        return this;
    }

    public EvaluationContextOverSolutionBlock setEdgeIds(long edgeId1, long edgeId2) {
        this.edgeId1 = edgeId1;
        this.edgeId2 = edgeId2;
        return this;
    }

    public EvaluationContextOverSolutionBlock setEdgeTableIds(int edgeTableId1, int edgeTableId2) {
        this.edgeTableId1 = edgeTableId1;
        this.edgeTableId2 = edgeTableId2;
        return this;
    }

    @Override
    public int getTableIdByRefType(RefType refType, int index) {
        switch (refType) {
        case EDGE:
            // For example getTableIdByRefType(EDGE, -2) returns edgeTableId2, while index 0 reads
            // the edge table id stored in column 0 of the current row.
            if (index == -1) {
                return edgeTableId1;
            } else if (index == -2) {
                return edgeTableId2;
            } else {
                return leftSolutionSet.getEdgeTableIdSolution(leftSolutionPos, index);
            }
        case NODE:
            // NODE has a single candidate slot, so -2 is not special here and goes to the solution
            // block.
            if (index == -1) {
                return vertexTableId;
            } else {
                return leftSolutionSet.getVertexTableIdSolution(leftSolutionPos, index);
            }
        default:
            throw new UnsupportedOperationException(ErrorMessages.getMessage("FILTER_UNSUPPORTED_REF_TYPE",
                    new Object[]{refType}));
        }
    }

    @Override
    public long getIdByRefType(RefType refType, int index) {
        switch (refType) {
        case EDGE:
            if (index == -1) {
                return edgeId1;
            } else if (index == -2) {
                return edgeId2;
            } else {
                return leftSolutionSet.getEdgeSolution(leftSolutionPos, index);
            }
        case NODE:
            if (index == -1) {
                return vertexId;
            } else {
                return leftSolutionSet.getNodeSolution(leftSolutionPos, index);
            }
        // ROW yields the row position itself, e.g. 7 after setSolution(7); the index is expected
        // to be Integer.MIN_VALUE.
        case ROW:
            assert(index == Integer.MIN_VALUE);
            return leftSolutionPos;
        default:
            throw new UnsupportedOperationException(ErrorMessages.getMessage("FILTER_UNSUPPORTED_REF_TYPE",
                    new Object[]{refType}));
        }
    }

    @Override
    public long getPathLength(int index) {
        // The index selects a path column of the current row; the path accessors below add a
        // position within that path.
        return leftSolutionSet.getPathLength(leftSolutionPos, index);
    }

    @Override
    public int getPathVertex(int index, int vertexIndex) {
        return leftSolutionSet.getPathVertex(leftSolutionPos, index, vertexIndex);
    }

    @Override
    public long getPathEdge(int index, int edgeIndex) {
        return leftSolutionSet.getPathEdge(leftSolutionPos, index, edgeIndex);
    }

    @Override
    public int getPathVertexTable(int index, int vertexTableIndex) {
        return leftSolutionSet.getPathVertexTable(leftSolutionPos, index, vertexTableIndex);
    }

    @Override
    public int getPathEdgeTable(int index, int edgeTableIndex) {
        return leftSolutionSet.getPathEdgeTable(leftSolutionPos, index, edgeTableIndex);
    }

    @Override
    public Long getLongValue(int index) {
        // The typed getters return the block's boxed result for column index of the current row,
        // with no conversion here.
        return leftSolutionSet.getLongSolution(leftSolutionPos, index);
    }

    @Override
    public Double getDoubleValue(int index) {
        return leftSolutionSet.getDoubleSolution(leftSolutionPos, index);
    }

    @Override
    public Integer getIntValue(int index) {
        return leftSolutionSet.getIntSolution(leftSolutionPos, index);
    }

    @Override
    public String getStringValue(int index) {
        return leftSolutionSet.getStringSolution(leftSolutionPos, index);
    }

    @Override
    public Boolean getBooleanValue(int index) {
        return leftSolutionSet.getBooleanSolution(leftSolutionPos, index);
    }

    @Override
    public Float getFloatValue(int index) {
        return leftSolutionSet.getFloatSolution(leftSolutionPos, index);
    }

    @Override
    public Set<String> getStringSetValue(int index) {
        return leftSolutionSet.getStringSetSolution(leftSolutionPos, index);
    }

    @Override
    public Integer getDateValue(int index) {
        // Dates are read from the block's local date column as an Integer.
        return leftSolutionSet.getLocalDateSolution(leftSolutionPos, index);
    }

    @Override
    public Integer getTimeValue(int index) {
        return leftSolutionSet.getTimeSolution(leftSolutionPos, index);
    }

    @Override
    public Long getTimestampValue(int index) {
        return leftSolutionSet.getTimestampSolution(leftSolutionPos, index);
    }

    @Override
    public Integer getTimeWithTimezoneTimePartValue(int index) {
        return leftSolutionSet.getTimeWithTimezoneTimePartSolution(leftSolutionPos, index);
    }

    @Override
    public Integer getTimeWithTimezoneOffsetPartValue(int index) {
        return leftSolutionSet.getTimeWithTimezoneOffsetPartSolution(leftSolutionPos, index);
    }

    @Override
    public Long getTimestampWithTimezoneTimestampPartValue(int index) {
        return leftSolutionSet.getTimestampWithTimezoneSolutionTimestampPart(leftSolutionPos, index);
    }

    @Override
    public Integer getTimestampWithTimezoneOffsetPartValue(int index) {
        return leftSolutionSet.getTimestampWithTimezoneSolutionOffsetPart(leftSolutionPos, index);
    }

    // TODO check if this is actually needed anymore
    public boolean isPathStoredInReversedOrder() {
        // Reports a block-wide flag; it does not depend on the current row.
        return leftSolutionSet.isPathStoredInReverseOrder();
    }

}
