/*
 * Steps through edge positions from begin(startNode) up to, but not including, begin(endNode),
 * while currentSrcNode tracks the node whose edge range contains currentIdx. SRC resolves to that
 * node, DST to the target node index of the current edge, and EDGE to the edge id obtained through
 * edgeIdGetter.
 */
package oracle.pgx.filter.evaluation.subgraph;

import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.GmGraph;

/**
 * A specialized context that iterates over the edges in the graph and provides information
 * about the current source node and the corresponding edge to the FilterExpression.
 */
public class EdgeSubgraphEvaluationContext extends SubgraphEvaluationContext {
    /**
     * This is an exclusive bound. For example, startNode 2 and endNode 5 with begin(2)=7 and
     * begin(5)=20 visit edge positions 7 through 19.
     */
    private final long endEdge;

    protected long currentIdx;
    protected int currentSrcNode;

    public EdgeSubgraphEvaluationContext(final GmGraph g) {
        this(g, 0, g.numNodes());
    }

    public EdgeSubgraphEvaluationContext(final GmGraph g, final int startNode, final int endNode) {
        super(g);
        currentIdx = g.begin(startNode);
        currentSrcNode = startNode;
        endEdge = g.begin(endNode);
    }

    public long getCurrentEdgeIdx() { return currentIdx; }

    /**
     * This differs from getCurrentEdgeIdx: that method returns the raw position, while this one
     * converts the position to an edge id.
     */
    public long getCurrentEdge() {
        return edgeIdGetter.getEdgeId(currentIdx);
    }

    public int getCurrentSrcId() {
        return currentSrcNode;
    }

    public int getCurrentDstId() {
        return g.nodeIdx(currentIdx);
    }

    @Override
    public boolean hasNext() {
        return currentIdx < endEdge;
    }

    public boolean containsEdge() {
        return currentIdx < endEdge;
    }

    public void findFirstNode() {
        // Moves forward until begin(n) <= currentIdx < begin(n+1), which skips start nodes that
        // have no edges. For example, if begin(2)=begin(3)=begin(4)=7 and begin(5)=9 with
        // currentIdx 7, it stops at node 4. It never moves the node backward.
        while(g.begin(currentSrcNode) > currentIdx || currentIdx >= g.begin(currentSrcNode + 1)) {
            ++currentSrcNode;
        }
    }

    @Override
    public void next() {
        ++currentIdx;
        // Skips source nodes that have no outgoing edges. The currentIdx < endEdge check stops the
        // scan once the range is used up, so currentSrcNode is not pushed past the range.
        while (currentIdx >= g.begin(currentSrcNode + 1) && currentIdx < endEdge) {
            ++currentSrcNode;
        }
    }

    @Override
    public int getTableIdByRefType(RefType refType, int index) {
        switch (refType) {
            case SRC:
            case DST:
            case EDGE:
                // All three reference kinds resolve from the same single table, id 0.
                return 0;
            default:
                throw new UnsupportedOperationException(refType + " not supported.");
        }
    }

    @Override
    public long getIdByRefType(RefType refType, int index) {
        switch (refType) {
            case SRC:
                return getCurrentSrcId();
            case DST:
                return getCurrentDstId();
            case EDGE:
                // Only the edge reference is converted through edgeIdGetter; SRC and DST return
                // node indices directly.
                return edgeIdGetter.getEdgeId(currentIdx);
            default:
                throw new UnsupportedOperationException(refType + " not supported.");
        }
    }
}
