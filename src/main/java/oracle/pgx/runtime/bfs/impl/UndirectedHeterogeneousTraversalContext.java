/*
 * Treats a heterogeneous graph as undirected when it is traversed. For a vertex in one vertex
 * table, each neighbor query first walks its out-edges in every forward edge table, then its
 * in-edges in every reverse edge table. Forward ranges come from begin, nodeIdx and edgeIdGetter,
 * indexed by edge table, and the neighbor's table comes from destinationTable. Reverse ranges come
 * from rBegin, rNodeIdx and rEdgeIdGetter, with the neighbor's table from sourceTable. The three
 * overrides share these inherited arrays and differ only in what they do per edge: call a
 * callback, thread a count through it, or stop at the first accepted parent.
 */
package oracle.pgx.runtime.bfs.impl;

import oracle.pgx.common.types.Direction;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.bfs.TraversalContext;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;

public class UndirectedHeterogeneousTraversalContext extends HeterogeneousTraversalContext {

    /**
     * The parent is always given Direction.OUTGOING, and the reverse side is read directly from
     * the r-prefixed arrays. The save flags, parallel, mapToArrayThreshold and factory pass
     * through unchanged.
     */
    public UndirectedHeterogeneousTraversalContext(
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

    /**
     * Calls the callback once per incident edge, out-edges before in-edges. A vertex with no edges
     * in any listed table makes no calls. Forward and reverse calls pass the same kind of
     * arguments, so the callback gets no direction flag.
     */
    @Override
    public void forEachNeighbor(int vertexTableIndex, int vertex, TraversalContext.NeighborCallback callback)
            throws InterruptedException {
        // For each table listed here, vertex is used as a row of begin, and the far end of each
        // edge lies in the vertex table given by destinationTable.
        for (int edgeTableIndex : forwardEdgeTables[vertexTableIndex]) {
            int neighborTableIndex = destinationTable[edgeTableIndex];
            GmEdgeTableWithProperties edgeTable = getEdgeTable(edgeTableIndex);
            GmVertexTableWithProperties neighborTable = getVertexTable(neighborTableIndex);
            // The out-edges of vertex occupy positions begin[vertex] up to, but not including,
            // begin[vertex + 1]. For example, with begin values 0, 2, 5, vertex 1 visits positions
            // 2, 3 and 4, and equal bounds mean no edges.
            long start = begin[edgeTableIndex].get(vertex);
            long end = begin[edgeTableIndex].get(vertex + 1);
            // The per-table arrays are fetched once here rather than re-indexed for every edge in
            // the inner loop.
            IntArray tableNodeIdx = nodeIdx[edgeTableIndex];
            GmGraph.EdgeIdGetter tableEdgeIdGetter = edgeIdGetter[edgeTableIndex];
            for (long idx = start; idx < end; idx++) {
                int neighbor = tableNodeIdx.get(idx);
                // The edge id is read at the same position idx as the neighbor, which keeps the
                // two paired.
                long edge = tableEdgeIdGetter.getEdgeId(idx);
                callback.accept(vertexTableIndex, vertex, neighborTable, neighborTableIndex, neighbor, edgeTable,
                        edgeTableIndex, edge);
            }
        }
        // For in-edges, the neighbor is the edge's source, so its table comes from sourceTable and
        // its positions come from the reverse arrays.
        for (int edgeTableIndex : reverseEdgeTables[vertexTableIndex]) {
            int neighborTableIndex = sourceTable[edgeTableIndex];
            GmEdgeTableWithProperties edgeTable = getEdgeTable(edgeTableIndex);
            GmVertexTableWithProperties neighborTable = getVertexTable(neighborTableIndex);
            long rStart = rBegin[edgeTableIndex].get(vertex);
            long rEnd = rBegin[edgeTableIndex].get(vertex + 1);
            IntArray tableNodeIdx = rNodeIdx[edgeTableIndex];
            GmGraph.EdgeIdGetter tableEdgeIdGetter = rEdgeIdGetter[edgeTableIndex];
            for (long idx = rStart; idx < rEnd; idx++) {
                int neighbor = tableNodeIdx.get(idx);
                long edge = tableEdgeIdGetter.getEdgeId(idx);
                callback.accept(vertexTableIndex, vertex, neighborTable, neighborTableIndex, neighbor, edgeTable,
                        edgeTableIndex, edge);
            }
        }
    }

    /**
     * Follows the same walk and order as forEachNeighbor. The count starts at 0, and each
     * callback's return value becomes the count passed to the next call. The final value is
     * returned, which is 0 when the vertex has no edges.
     */
    @Override
    public int accumulateForEachNeighbor(int vertexTableIndex, int vertex,
            TraversalContext.NeighborCallbackWithLocalUpdate callback) throws InterruptedException {
        int count = 0;

        for (int edgeTableIndex : forwardEdgeTables[vertexTableIndex]) {
            int neighborTableIndex = destinationTable[edgeTableIndex];
            GmEdgeTableWithProperties edgeTable = getEdgeTable(edgeTableIndex);
            GmVertexTableWithProperties neighborTable = getVertexTable(neighborTableIndex);
            long start = begin[edgeTableIndex].get(vertex);
            long end = begin[edgeTableIndex].get(vertex + 1);
            IntArray tableNodeIdx = nodeIdx[edgeTableIndex];
            GmGraph.EdgeIdGetter tableEdgeIdGetter = edgeIdGetter[edgeTableIndex];
            for (long idx = start; idx < end; idx++) {
                int neighbor = tableNodeIdx.get(idx);
                long edge = tableEdgeIdGetter.getEdgeId(idx);
                count = callback.accept(count, vertexTableIndex, vertex, neighborTable, neighborTableIndex, neighbor,
                        edgeTable, edgeTableIndex, edge);
            }
        }
        for (int edgeTableIndex : reverseEdgeTables[vertexTableIndex]) {
            int neighborTableIndex = sourceTable[edgeTableIndex];
            GmEdgeTableWithProperties edgeTable = getEdgeTable(edgeTableIndex);
            GmVertexTableWithProperties neighborTable = getVertexTable(neighborTableIndex);
            long rStart = rBegin[edgeTableIndex].get(vertex);
            long rEnd = rBegin[edgeTableIndex].get(vertex + 1);
            IntArray tableNodeIdx = rNodeIdx[edgeTableIndex];
            GmGraph.EdgeIdGetter tableEdgeIdGetter = rEdgeIdGetter[edgeTableIndex];
            for (long idx = rStart; idx < rEnd; idx++) {
                int neighbor = tableNodeIdx.get(idx);
                long edge = tableEdgeIdGetter.getEdgeId(idx);
                count = callback.accept(count, vertexTableIndex, vertex, neighborTable, neighborTableIndex, neighbor,
                        edgeTable, edgeTableIndex, edge);
            }
        }
        return count;
    }

    /**
     * Scans in-edges before out-edges and returns true at the first edge the predicate accepts,
     * without visiting the rest. It returns false only after every incident edge was rejected.
     */
    @Override
    public boolean testExistsParent(int vertexTableIndex, int vertex, TraversalContext.ParentPredicate predicate) {
        for (int edgeTableIndex : reverseEdgeTables[vertexTableIndex]) {
            int parentTableIndex = sourceTable[edgeTableIndex];
            long start = rBegin[edgeTableIndex].get(vertex);
            long end = rBegin[edgeTableIndex].get(vertex + 1);
            IntArray tableNodeIdx = rNodeIdx[edgeTableIndex];
            GmGraph.EdgeIdGetter tableEdgeIdGetter = rEdgeIdGetter[edgeTableIndex];
            for (long idx = start; idx < end; idx++) {
                int parent = tableNodeIdx.get(idx);
                long edge = tableEdgeIdGetter.getEdgeId(idx);
                if (predicate.test(vertexTableIndex, vertex, parentTableIndex, parent, edgeTableIndex, edge)) {
                    return true;
                }
            }
        }
        // On the out-edge side, the candidate parent is the edge's destination. Here rStart and
        // rEnd are bounds taken from the forward begin array.
        for (int edgeTableIndex : forwardEdgeTables[vertexTableIndex]) {
            int parentTableIndex = destinationTable[edgeTableIndex];
            long rStart = begin[edgeTableIndex].get(vertex);
            long rEnd = begin[edgeTableIndex].get(vertex + 1);
            IntArray tableNodeIdx = nodeIdx[edgeTableIndex];
            GmGraph.EdgeIdGetter tableEdgeIdGetter = edgeIdGetter[edgeTableIndex];
            for (long idx = rStart; idx < rEnd; idx++) {
                int parent = tableNodeIdx.get(idx);
                long edge = tableEdgeIdGetter.getEdgeId(idx);
                if (predicate.test(vertexTableIndex, vertex, parentTableIndex, parent, edgeTableIndex, edge)) {
                    return true;
                }
            }
        }
        return false;
    }
}
