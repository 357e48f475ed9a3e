/*
 * Evaluates filter expressions over a pair of solution rows, one from a left block and one from a
 * right block, as if they were one row. For each kind of value, the row's slots run through the
 * left block's slots first and then the right block's. Callers pick the row pair with setSolution,
 * then the filter reads ids, table ids and typed values by slot index. Each reader sends an index
 * below the left block's count for that kind to the left block at the left position. Any other
 * index goes, reduced by that count, to the right block at the right position.
 */
package oracle.pgx.runtime.subgraphmatch.filter;

import java.util.Set;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

/**
 * Reuses the left block and left position fields of the single-block context and adds a second
 * block with its own position.
 */
public class EvaluationContextOverTwoSolutionBlocks extends EvaluationContextOverSolutionBlock {

    /**
     * Supplies every slot whose index is at or past the left block's count for that kind; it is
     * set once, in the constructor.
     */
    private final SolutionBlock rightSolutionSet;

    /**
     * Starts at -1 and only setSolution changes it, so setSolution must run before any read that
     * reaches the right block.
     */
    private long rightSolutionPos = -1L;

    public EvaluationContextOverTwoSolutionBlocks(
            final SubgraphMatchContext subMatchCtx,
            final SolutionBlock leftSolutions,
            final SolutionBlock rightSolutions) {
        super(subMatchCtx, leftSolutions);
        this.rightSolutionSet = rightSolutions;
    }

    /**
     * Moves both positions together and returns this context, so the call can be handed straight
     * to an evaluator. Positions are not reset between rows, so it must be called again for each
     * new pair.
     */
    public EvaluationContextOverSolutionBlock setSolution(final long leftSolutionPos, final long rightSolutionPos) {
        this.leftSolutionPos = leftSolutionPos;
        this.rightSolutionPos = rightSolutionPos;
        return this;
    }

    @Override
    public int getTableIdByRefType(RefType refType, int index) {
        // Example: if the left block holds 3 edge slots, index 2 reads the left block's table id
        // at slot 2, while index 4 reads the right block's slot 1 (4 - 3).
        switch (refType) {
        case EDGE:
            if (index < this.leftSolutionSet.getEdgeSolutionSize()) {
                return this.leftSolutionSet.getEdgeTableIdSolution(this.leftSolutionPos, index);
            }
            return this.rightSolutionSet.getEdgeTableIdSolution(
                    this.rightSolutionPos,
                    index - this.leftSolutionSet.getEdgeSolutionSize());
        case NODE:
            if (index < this.leftSolutionSet.getNodeSolutionSize()) {
                return this.leftSolutionSet.getVertexTableIdSolution(this.leftSolutionPos, index);
            }
            return this.rightSolutionSet.getVertexTableIdSolution(
                    this.rightSolutionPos,
                    index - this.leftSolutionSet.getNodeSolutionSize());
        // Only vertex and edge references carry a table id here; any other reference type raises
        // UnsupportedOperationException with a message keyed by that type.
        default:
            throw new UnsupportedOperationException(ErrorMessages.getMessage(
                    "FILTER_UNSUPPORTED_REF_TYPE",
                    refType));
        }
    }

    /**
     * Uses the same split as the table id lookup but returns the stored node or edge id as a long.
     * The split is at the node count for NODE and at the edge count for EDGE.
     */
    public long getIdByRefType(RefType refType, int index) {
        switch (refType) {
        case EDGE:
            if (index < this.leftSolutionSet.getEdgeSolutionSize()) {
                return this.leftSolutionSet.getEdgeSolution(this.leftSolutionPos, index);
            }
            return this.rightSolutionSet
                    .getEdgeSolution(this.rightSolutionPos, index - this.leftSolutionSet.getEdgeSolutionSize());
        case NODE:
            if (index < this.leftSolutionSet.getNodeSolutionSize()) {
                return this.leftSolutionSet.getNodeSolution(this.leftSolutionPos, index);
            }
            return this.rightSolutionSet
                    .getNodeSolution(this.rightSolutionPos, index - this.leftSolutionSet.getNodeSolutionSize());
        default:
            throw new UnsupportedOperationException(ErrorMessages.getMessage(
                    "FILTER_UNSUPPORTED_REF_TYPE",
                    refType));
        }
    }

    /**
     * Each kind of value has its own slot numbering, so the split point here is the left block's
     * long count, not its node or edge count. Example: with 2 left longs, index 2 reads the right
     * block's long slot 0.
     */
    public Long getLongValue(int index) {
        if (index < this.leftSolutionSet.getLongSolutionSize()) {
            return this.leftSolutionSet.getLongSolution(this.leftSolutionPos, index);
        }
        return this.rightSolutionSet
                .getLongSolution(this.rightSolutionPos, index - this.leftSolutionSet.getLongSolutionSize());
    }

    public Double getDoubleValue(int index) {
        if (index < this.leftSolutionSet.getDoubleSolutionSize()) {
            return this.leftSolutionSet.getDoubleSolution(this.leftSolutionPos, index);
        }
        return this.rightSolutionSet
                .getDoubleSolution(this.rightSolutionPos, index - this.leftSolutionSet.getDoubleSolutionSize());
    }

    public Integer getIntValue(int index) {
        if (index < this.leftSolutionSet.getIntSolutionSize()) {
            return this.leftSolutionSet.getIntSolution(this.leftSolutionPos, index);
        }
        return this.rightSolutionSet
                .getIntSolution(this.rightSolutionPos, index - this.leftSolutionSet.getIntSolutionSize());
    }

    public String getStringValue(int index) {
        if (index < this.leftSolutionSet.getStringSolutionSize()) {
            return this.leftSolutionSet.getStringSolution(this.leftSolutionPos, index);
        }
        return this.rightSolutionSet
                .getStringSolution(this.rightSolutionPos, index - this.leftSolutionSet.getStringSolutionSize());
    }

    public Boolean getBooleanValue(int index) {
        if (index < this.leftSolutionSet.getBooleanSolutionSize()) {
            return this.leftSolutionSet.getBooleanSolution(this.leftSolutionPos, index);
        }
        return this.rightSolutionSet
                .getBooleanSolution(this.rightSolutionPos, index - this.leftSolutionSet.getBooleanSolutionSize());
    }

    public Float getFloatValue(int index) {
        if (index < this.leftSolutionSet.getFloatSolutionSize()) {
            return this.leftSolutionSet.getFloatSolution(this.leftSolutionPos, index);
        }
        return this.rightSolutionSet
                .getFloatSolution(this.rightSolutionPos, index - this.leftSolutionSet.getFloatSolutionSize());
    }

    /**
     * Dates are read as Integer values from the local date slots and split at the left block's
     * local date count.
     */
    public Integer getDateValue(int index) {
        if (index < this.leftSolutionSet.getLocalDateSolutionSize()) {
            return this.leftSolutionSet.getLocalDateSolution(this.leftSolutionPos, index);
        }
        return this.rightSolutionSet
                .getLocalDateSolution(this.rightSolutionPos, index - this.leftSolutionSet.getLocalDateSolutionSize());
    }

    public Integer getTimeValue(int index) {
        if (index < this.leftSolutionSet.getTimeSolutionSize()) {
            return this.leftSolutionSet.getTimeSolution(this.leftSolutionPos, index);
        }
        return this.rightSolutionSet
                .getTimeSolution(this.rightSolutionPos, index - this.leftSolutionSet.getTimeSolutionSize());
    }

    public Long getTimestampValue(int index) {
        if (index < this.leftSolutionSet.getTimestampSolutionSize()) {
            return this.leftSolutionSet.getTimestampSolution(this.leftSolutionPos, index);
        }
        return this.rightSolutionSet
                .getTimestampSolution(this.rightSolutionPos, index - this.leftSolutionSet.getTimestampSolutionSize());
    }

    /**
     * A time-with-timezone value is stored as a time part and an offset part that share one slot
     * numbering. This reader and the offset reader therefore split at the same count, so index n
     * selects both halves of the same value.
     */
    public Integer getTimeWithTimezoneTimePartValue(int index) {
        if (index < this.leftSolutionSet.getTimeWithTimezoneSolutionSize()) {
            return this.leftSolutionSet.getTimeWithTimezoneTimePartSolution(this.leftSolutionPos, index);
        }
        return this.rightSolutionSet.getTimeWithTimezoneTimePartSolution(
                this.rightSolutionPos,
                index - this.leftSolutionSet.getTimeWithTimezoneSolutionSize());
    }

    public Integer getTimeWithTimezoneOffsetPartValue(int index) {
        if (index < this.leftSolutionSet.getTimeWithTimezoneSolutionSize()) {
            return this.leftSolutionSet.getTimeWithTimezoneOffsetPartSolution(this.leftSolutionPos, index);
        }
        return this.rightSolutionSet.getTimeWithTimezoneOffsetPartSolution(
                this.rightSolutionPos,
                index - this.leftSolutionSet.getTimeWithTimezoneSolutionSize());
    }

    /**
     * Timestamp-with-timezone values pair up the same way: the timestamp part comes back as a Long
     * and the offset part, read by the next method, as an Integer. Both split at the left block's
     * timestamp-with-timezone count.
     */
    public Long getTimestampWithTimezoneTimestampPartValue(int index) {
        if (index < this.leftSolutionSet.getTimestampWithTimezoneSolutionSize()) {
            return this.leftSolutionSet.getTimestampWithTimezoneSolutionTimestampPart(this.leftSolutionPos, index);
        }
        return this.rightSolutionSet.getTimestampWithTimezoneSolutionTimestampPart(
                this.rightSolutionPos,
                index - this.leftSolutionSet.getTimestampWithTimezoneSolutionSize());
    }

    public Integer getTimestampWithTimezoneOffsetPartValue(int index) {
        if (index < this.leftSolutionSet.getTimestampWithTimezoneSolutionSize()) {
            return this.leftSolutionSet.getTimestampWithTimezoneSolutionOffsetPart(this.leftSolutionPos, index);
        }
        return this.rightSolutionSet.getTimestampWithTimezoneSolutionOffsetPart(
                this.rightSolutionPos,
                index - this.leftSolutionSet.getTimestampWithTimezoneSolutionSize());
    }

    /**
     * String set slots follow the same rule, split at the left block's string set count.
     */
    public Set<String> getStringSetValue(int index) {
        if (index < this.leftSolutionSet.getStringSetSolutionSize()) {
            return this.leftSolutionSet.getStringSetSolution(this.leftSolutionPos, index);
        }
        return this.rightSolutionSet
                .getStringSetSolution(this.rightSolutionPos, index - this.leftSolutionSet.getStringSetSolutionSize());
    }
}
