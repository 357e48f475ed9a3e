package oracle.pgx.runtime.bfs.impl;

import oracle.pgx.runtime.bfs.UndirectedDfsStack;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Edge is encoded using negative sign to distinguish between original edges and reverse edges.
 *
 * For edge index {@code e}, encoded edge is defined as {@code -1 * (e + 1)}.
 */
public class UndirectedHomogeneousDfsStack extends HomogeneousDfsStack implements UndirectedDfsStack {

    /**
     * Stack for undirected depth-first search on a single-table graph: it walks a vertex's forward
     * edges first, then its reverse edges.
     */
    public UndirectedHomogeneousDfsStack(HomogeneousTraversalContext traversalContext, int thresholdLarge,
            DataStructureFactory dataStructureFactory) {
        super(traversalContext, thresholdLarge, dataStructureFactory);
    }

    @Override
    protected void goToNextEdge() {
        // Reverse positions are encoded negative, so walking forward over them means decrementing.
        // For example, reverse indices 3, 4 become -4, -5.
        if (isReverseEdge(currentIdx)) {
            currentIdx--;
        } else {
            currentIdx++;
        }
    }

    @Override
    protected boolean hasEdgesLeft() {
        // Forward range still has edges.
        if (super.hasEdgesLeft()) {
            // neighbors do not reach the end of the neighbor array, so there are still edges left
            return true;
        } else if (isReverseEdge(currentEnd)) {
            // we are at the end of reverse neighbors, so there are no edges left
            return false;
        }
        // Forward range used up, so move to the reverse range once. After that both bounds are
        // negative, and the check above stops a second switch.
        switchToReverseEdges();
        // A vertex with no reverse edges gets equal encoded bounds, so this returns false.
        return super.hasEdgesLeft();
    }

    private void switchToReverseEdges() {
        currentIdx = getReverseBegin(currentVertex);
        currentEnd = getReverseEnd(currentVertex);
    }

    private long getReverseBegin(int vertex) {
        return encodeEdge(traversalContext.getReverseBegin(0, vertex));
    }

    private long getReverseEnd(int vertex) {
        // The reverse end is the next vertex's begin. For example, begin 7 encodes to -8, so the
        // range ends before -8 is reached.
        return encodeEdge(traversalContext.getReverseBegin(0, vertex + 1));
    }

    @Override
    protected long getCurrentEdge() {
        if (isReverseEdge(currentIdx)) {
            // Gives back the plain reverse array index; the encoding is its own inverse: -1 * (-8
            // + 1) = 7.
            return decodeEdge(currentIdx);
        }
        return currentIdx;
    }

    @Override
    public boolean isCurrentEdgeReverse() {
        return isReverseEdge(currentIdx);
    }

    private static boolean isReverseEdge(long edge) {
        // Index 0 encodes to -1, so every reverse position is strictly negative and never collides
        // with forward indices, which are 0 or more.
        return edge < 0;
    }

    private static long encodeEdge(long edge) {
        return -1L * (edge + 1L);
    }

    private static long decodeEdge(long encodedEdge) {
        return encodeEdge(encodedEdge);
    }
}
