/*
 * Walks the vertex ids of a half-open range [startNode, endNode) one at a time and resolves filter
 * expression references to the current vertex, so one instance serves one parallel segment.
 */
package oracle.pgx.filter.evaluation.subgraph;

import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.GmGraph;

public final class VertexSubgraphEvaluationContext extends SubgraphEvaluationContext {
    private int currentNode = 0;
    private final int endNode;

    public VertexSubgraphEvaluationContext(GmGraph g) {
        // Defaults to the whole graph, from 0 up to numNodes exclusive.
        this(g, 0, g.numNodes());
    }

    public VertexSubgraphEvaluationContext(GmGraph g, int startNode, int endNode) {
        super(g);
        this.currentNode = startNode;
        this.endNode = endNode;
    }

    public int getCurrentNodeId() {
        return currentNode;
    }

    @Override
    public boolean hasNext() {
        return currentNode < endNode;
    }

    @Override
    public void next() {
        ++currentNode;
    }

    @Override
    public int getTableIdByRefType(RefType refType, int index) {
        // Only vertex references are supported; the index argument is ignored, so every NODE
        // reference maps to vertex table 0.
        switch (refType) {
            case NODE:
                return 0;  // there is only one table, i.e. the vertex table 0
            default:
                throw new UnsupportedOperationException(refType + " not supported.");
        }
    }

    @Override
    public long getIdByRefType(RefType refType, int index) {
        switch (refType) {
            case NODE:
                return getCurrentNodeId();
            default:
                throw new UnsupportedOperationException(refType + " not supported.");
        }
    }
}
