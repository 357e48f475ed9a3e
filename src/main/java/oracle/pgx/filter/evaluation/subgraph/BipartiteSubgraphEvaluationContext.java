package oracle.pgx.filter.evaluation.subgraph;

import oracle.pgx.runtime.GmGraph;

/**
 * A specialized context that iterates only over edges with at least one endpoint on the left side.
 */
final class BipartiteSubgraphEvaluationContext extends EdgeSubgraphEvaluationContext {
    private final boolean[] isLeft;

    BipartiteSubgraphEvaluationContext(final GmGraph g, final int startNode, final int endNode,
            final boolean[] isLeft) {
        super(g, startNode, endNode);
        this.isLeft = isLeft;
    }

    @Override
    public void next() {
        // Skips edges until one endpoint is on the left side, moving the source node forward as
        // the index passes each node's edge range.
        ++currentIdx;
        while (currentIdx < g.numEdges()) {
            // A loop rather than a single step, so sources without edges are skipped.
            while (currentIdx >= g.begin(currentSrcNode + 1)) {
                ++currentSrcNode;
            }
            // Keeps an edge if either its destination or its source is on the left side.
            if (isLeft[g.nodeIdx(currentIdx)] || isLeft[currentSrcNode]) {
                return;
            }
            currentIdx++;
        }
    }
}
