/*
 * Treats a single-table graph as undirected when it is traversed. Each neighbor query for a vertex
 * walks its out-edges through begin, nodeIdx and edgeIdGetter, then its in-edges through rBegin,
 * rNodeIdx and rEdgeIdGetter. There is one vertex table and one edge table, so every table index
 * handed to callbacks and predicates is 0, alongside mainVertexTable and mainEdgeTable. The parent
 * is always built with Direction.OUTGOING, and the reverse side is read directly here.
 */
package oracle.pgx.runtime.bfs.impl;

import oracle.pgx.common.types.Direction;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.bfs.TraversalContext;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class UndirectedHomogeneousTraversalContext extends HomogeneousTraversalContext {

    public UndirectedHomogeneousTraversalContext(
            GmGraphWithProperties graph,
            boolean saveParentVertex,
            boolean saveParentEdge,
            boolean saveVisitedLevel,
            boolean saveDownEdge,
            boolean parallel,
            int mapToArrayThreshold,
            DataStructureFactory dataStructureFactory) {
        super(graph, Direction.OUTGOING, saveParentVertex, saveParentEdge, saveVisitedLevel, saveDownEdge, parallel,
                mapToArrayThreshold, dataStructureFactory);
    }

    @Override
    public void forEachNeighbor(int vertexTableIndex, int vertex, TraversalContext.NeighborCallback callback)
            throws InterruptedException {
        // Only table 0 exists here. With assertions disabled, any other index is ignored and
        // vertex is still read as a row of table 0.
        assert vertexTableIndex == 0;
        // Out-edge positions run from begin[vertex] up to, but not including, begin[vertex + 1].
        // For example, begin values 3 and 3 give no edges.
        long start = begin.get(vertex);
        long end = begin.get(vertex + 1);
        for (long idx = start; idx < end; idx++) {
            int neighbor = nodeIdx.get(idx);
            long edge = edgeIdGetter.getEdgeId(idx);
            callback.accept(0, vertex, mainVertexTable, 0, neighbor, mainEdgeTable, 0, edge);
        }
        // In-edges go to the same callback with the same table arguments, so a caller cannot tell
        // which side an edge came from.
        long rStart = rBegin.get(vertex);
        long rEnd = rBegin.get(vertex + 1);
        for (long idx = rStart; idx < rEnd; idx++) {
            int neighbor = rNodeIdx.get(idx);
            long edge = rEdgeIdGetter.getEdgeId(idx);
            callback.accept(0, vertex, mainVertexTable, 0, neighbor, mainEdgeTable, 0, edge);
        }
    }

    /**
     * The count starts at 0 and is replaced by each callback's return value, out-edges first and
     * then in-edges. A vertex with no edges returns 0.
     */
    @Override
    public int accumulateForEachNeighbor(int vertexTableIndex, int vertex,
            TraversalContext.NeighborCallbackWithLocalUpdate callback) throws InterruptedException {
        assert vertexTableIndex == 0;
        int count = 0;
        long start = begin.get(vertex);
        long end = begin.get(vertex + 1);
        for (long idx = start; idx < end; idx++) {
            int neighbor = nodeIdx.get(idx);
            long edge = edgeIdGetter.getEdgeId(idx);
            count = callback.accept(count, 0, vertex, mainVertexTable, 0, neighbor, mainEdgeTable, 0, edge);
        }
        long rStart = rBegin.get(vertex);
        long rEnd = rBegin.get(vertex + 1);
        for (long idx = rStart; idx < rEnd; idx++) {
            int neighbor = rNodeIdx.get(idx);
            long edge = rEdgeIdGetter.getEdgeId(idx);
            count = callback.accept(count, 0, vertex, mainVertexTable, 0, neighbor, mainEdgeTable, 0, edge);
        }
        return count;
    }

    /**
     * Tests in-edges before out-edges and stops at the first edge the predicate accepts. False
     * means every incident edge was rejected.
     */
    @Override
    public boolean testExistsParent(int vertexTableIndex, int vertex, TraversalContext.ParentPredicate predicate) {
        assert vertexTableIndex == 0;
        long start = rBegin.get(vertex);
        long end = rBegin.get(vertex + 1);
        for (long idx = start; idx < end; idx++) {
            int parent = rNodeIdx.get(idx);
            long edgeId = rEdgeIdGetter.getEdgeId(idx);
            if (predicate.test(0, vertex, 0, parent, 0, edgeId)) {
                return true;
            }
        }
        // For the out-edge side, rStart and rEnd are bounds taken from the forward begin array,
        // and the candidate parent is read from nodeIdx.
        long rStart = begin.get(vertex);
        long rEnd = begin.get(vertex + 1);
        for (long idx = rStart; idx < rEnd; idx++) {
            int parent = nodeIdx.get(idx);
            long edgeId = edgeIdGetter.getEdgeId(idx);
            if (predicate.test(0, vertex, 0, parent, 0, edgeId)) {
                return true;
            }
        }
        return false;
    }
}
