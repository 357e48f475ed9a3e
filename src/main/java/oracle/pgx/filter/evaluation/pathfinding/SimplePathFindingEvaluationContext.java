/*
 * Holds one source node id, destination node id and edge index, set together by setContext. It
 * answers the filter's references from them: SRC and DST return the stored node ids as they are,
 * and EDGE converts the stored edge index into an edge id through the inherited edgeIdGetter.
 */
package oracle.pgx.filter.evaluation.pathfinding;

import oracle.pgx.filter.evaluation.GraphEvaluationContext;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.GmGraph;

/**
 * General {@link PathFindingEvaluationContext}.
 */
public final class SimplePathFindingEvaluationContext extends GraphEvaluationContext implements PathFindingEvaluationContext {

    /**
     * These stay zero until setContext is first called, so setContext must run before each
     * evaluation.
     */
    private int sourceId;
    private int destinationId;
    private long edgeIdx;

    public SimplePathFindingEvaluationContext(GmGraph g) {
        super(g);
    }

    @Override
    public void setContext(int sourceNodeId, int destinationNodeId, long edgeId) {
        this.sourceId = sourceNodeId;
        this.destinationId = destinationNodeId;
        this.edgeIdx = edgeId;
    }

    @Override
    public long getIdByRefType(RefType refType, int index) {
        switch (refType) {
            case DST:
                return destinationId;
            case SRC:
                return sourceId;
            case EDGE:
                return edgeIdGetter.getEdgeId(edgeIdx);
            default:
                // Only SRC, DST and EDGE are resolvable; any other reference type throws.
                throw new UnsupportedOperationException(refType + " not supported.");
        }
    }
}
