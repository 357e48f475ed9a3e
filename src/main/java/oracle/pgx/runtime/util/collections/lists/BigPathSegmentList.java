/*
 * Stores many paths in six flat segment lists: one start offset and one end offset per path, plus
 * parallel vertex-id/vertex-table and edge-id/edge-table columns shared by all paths. A path is
 * built by calling addPathStart, then any number of addVertex or addEdge calls, then addPathEnd.
 * Each boundary is recorded as the larger of the vertex and edge column lengths, so a path's
 * elements sit at the same offsets in both column pairs. Readers add a position within a path to
 * that path's start offset. copyFromSource and the package-private getters let other code move
 * chunks of paths into one list at shifted offsets.
 */
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A {@link BigPathList} that stores its paths in big segment lists.
 *
 * This class is not thread-safe.
 */
public class BigPathSegmentList implements BigPathList {

    //Begin index list
    private final BigLongSegmentRecordList pathsStartIndexList;

    //End index list
    private final BigLongSegmentRecordList pathsEndIndexList;

    //vertex id columns
    private final BigIntSegmentList pathsVertexList;
    /**
     * Entry k is the table id of the vertex at column position k, so it grows in step with
     * pathsVertexList; getTotalPathsVertexSize asserts that their sizes match.
     */
    private final BigIntSegmentList pathsVertexTableList;

    //edge id columns
    private final BigLongSegmentList pathsEdgeList;
    /**
     * Entry k is the table id of the edge at column position k, kept the same length as
     * pathsEdgeList.
     */
    private final BigIntSegmentList pathsEdgeTableList;

    /**
     * Creates a new BigPathList.
     *
     * @param dataStructureFactory The factory to use for creating big-seg-lists.
     */
    public BigPathSegmentList(DataStructureFactory dataStructureFactory) {
        // All six lists come from the same factory and start empty, so size() is 0 until the first
        // addPathStart.
        this.pathsStartIndexList = new BigLongSegmentRecordList(dataStructureFactory);
        this.pathsEndIndexList = new BigLongSegmentRecordList(dataStructureFactory);
        this.pathsVertexList = new BigIntSegmentList(dataStructureFactory);
        this.pathsVertexTableList = new BigIntSegmentList(dataStructureFactory);
        this.pathsEdgeList = new BigLongSegmentList(dataStructureFactory);
        this.pathsEdgeTableList = new BigIntSegmentList(dataStructureFactory);
    }

    /**
     * Used by clone; the new instance takes the given lists as they are and closes them on
     * close().
     */
    private BigPathSegmentList(
            BigLongSegmentRecordList pathsStartIndexList,
            BigLongSegmentRecordList pathsEndIndexList,
            BigIntSegmentList pathsVertexList,
            BigIntSegmentList pathsVertexTableList,
            BigLongSegmentList pathsEdgeList,
            BigIntSegmentList pathsEdgeTableList
    ) {
        this.pathsStartIndexList = pathsStartIndexList;
        this.pathsEndIndexList = pathsEndIndexList;

        this.pathsVertexList = pathsVertexList;
        this.pathsVertexTableList = pathsVertexTableList;
        this.pathsEdgeList = pathsEdgeList;
        this.pathsEdgeTableList = pathsEdgeTableList;
    }

    /**
     * Adds a path from a given {@link BigPathSegmentList}
     * to the current
     * {@link BigPathSegmentList} at
     * pathIndex
     *
     * @param srcPath   list holding the path to add
     * @param pathIndex index of the path in {@code srcPath}
     */
    public void addPath(BigPathSegmentList srcPath, long pathIndex) {
        // The start offset is taken before anything is appended, so it equals the current column
        // length.
        addPathStart();

        // These checks look at srcPath as a whole. If it holds no vertices at all, only edge
        // columns are copied, and the reverse.
        final boolean hasVertices = !srcPath.getPathsVertexList().isEmpty();
        final boolean hasEdges = !srcPath.getPathsEdgeList().isEmpty();

        // getVertex and the other getters add i to the source path's start. For example, a source
        // path spanning offsets 10 to 13 has length 3 and copies positions 10, 11 and 12.
        for (long i = 0; i < srcPath.getPathLength(pathIndex); i++) {
            if (hasVertices) {
                pathsVertexList.add(srcPath.getVertex(pathIndex, i));
                pathsVertexTableList.add(srcPath.getVertexTable(pathIndex, i));
            }
            if (hasEdges) {
                pathsEdgeList.add(srcPath.getEdge(pathIndex, i));
                pathsEdgeTableList.add(srcPath.getEdgeTable(pathIndex, i));
            }
        }

        // The end offset is taken after the copy, so the new path is as long as the source path
        // whenever its columns advance together.
        addPathEnd();
    }

    @Override
    public void addPathStart() {
        // Taking the max keeps the start valid when only one kind of element is stored. For
        // example, with 5 vertices and 0 edges stored, the next path starts at 5.
        pathsStartIndexList.add(Math.max(getTotalPathsVertexSize(), getTotalPathsEdgeSize()));
    }

    @Override
    public void addPathEnd() {
        // If a path appends unequal numbers of vertices and edges, the longer column decides its
        // length.
        pathsEndIndexList.add(Math.max(getTotalPathsVertexSize(), getTotalPathsEdgeSize()));
    }

    @Override
    public void addVertex(int vertexId, int vertexTableId) {
        // The vertex is counted in a path only if it is added between addPathStart and addPathEnd.
        // Both columns are written, so their sizes stay equal.
        pathsVertexList.add(vertexId);
        pathsVertexTableList.add(vertexTableId);
    }

    @Override
    public void addEdge(long edgeId, int edgeTableId) {
        // Both edge columns are appended together, which is what getTotalPathsEdgeSize asserts.
        pathsEdgeList.add(edgeId);
        pathsEdgeTableList.add(edgeTableId);
    }

    @Override
    public long getPathLength(long index) {
        // These asserts run only with assertions enabled; otherwise a bad index goes straight to
        // the segment lists' get.
        assert index < pathsStartIndexList.size();
        assert index < pathsEndIndexList.size();
        // For example, start 4 and end 9 give a length of 5.
        return pathsEndIndexList.get(index) - pathsStartIndexList.get(index);
    }

    @Override
    public int getVertex(long pathIndex, long index) {
        // The index is a position within the path; it is checked, by assertion only, against the
        // column size and not against the path length.
        return getIntValue(pathsVertexList, pathIndex, index);
    }

    @Override
    public int getVertexTable(long pathIndex, long index) {
        return getIntValue(pathsVertexTableList, pathIndex, index);
    }

    @Override
    public long getEdge(long pathIndex, long index) {
        return getLongValue(pathsEdgeList, pathIndex, index);
    }

    @Override
    public int getEdgeTable(long pathIndex, long index) {
        return getIntValue(pathsEdgeTableList, pathIndex, index);
    }

    @Override
    public BigPathSegmentList clone() {
        // Clones each of the six lists and passes the clones to the private constructor.
        return new BigPathSegmentList(
                pathsStartIndexList.clone(),
                pathsEndIndexList.clone(),
                pathsVertexList.clone(),
                pathsVertexTableList.clone(),
                pathsEdgeList.clone(),
                pathsEdgeTableList.clone()
        );
    }

    @Override
    public long size() {
        // This is the number of paths: one start entry per addPathStart, so a path still awaiting
        // addPathEnd is already counted.
        return pathsStartIndexList.size();
    }

    @Override
    public long getTotalPathsEdgeSize() {
        assert pathsEdgeList.size() == pathsEdgeTableList.size();
        return pathsEdgeList.size();
    }

    @Override
    public long getTotalPathsVertexSize() {
        assert pathsVertexList.size() == pathsVertexTableList.size();
        return pathsVertexList.size();
    }

    @Override
    public void resize(long newIndexSize, long newTotalPathVertexSize, long newTotalPathEdgeSize) {
        // The index lists and the columns are sized separately. The false flag is passed through
        // as each list's initialize argument. copyFromSource writes with set, so the destination
        // must be sized first.
        pathsStartIndexList.resize(newIndexSize, false);
        pathsEndIndexList.resize(newIndexSize, false);

        pathsVertexList.resize(newTotalPathVertexSize, false);
        pathsVertexTableList.resize(newTotalPathVertexSize, false);
        pathsEdgeList.resize(newTotalPathEdgeSize, false);
        pathsEdgeTableList.resize(newTotalPathEdgeSize, false);
    }

    @Override
    public void close() {
        // Closes all six lists in one call.
        AutoCloseableHelper.closeAll(
                pathsStartIndexList, pathsEndIndexList, pathsVertexList, pathsVertexTableList,
                pathsEdgeList, pathsEdgeTableList
        );
    }

    /**
     * Empties all six lists but, unlike close, leaves the object usable for new paths.
     */
    public void clear() {
        pathsStartIndexList.clear();
        pathsEndIndexList.clear();
        pathsVertexList.clear();
        pathsVertexTableList.clear();
        pathsEdgeList.clear();
        pathsEdgeTableList.clear();
    }

    /**
     * Copies a path from a chunk to a consolidated chunk.
     *
     * @param srcPath  path for source
     * @param srcPos   offset of source path
     * @param dstPos   offset of destination consolidated chunk
     * @param offset   start position to copy data
     */
    public void copyFromSource(BigPathSegmentList srcPath, long srcPos, long dstPos, long offset) {
        //copy indexes
        long srcStartIndex = srcPath.getPathsStartIndexList().get(srcPos);
        // Reads the bounds of path srcPos from the source's own index lists.
        long srcEndIndex = srcPath.getPathsEndIndexList().get(srcPos);

        // Both bounds shift by offset. For example, a source path at 3..7 with offset 100 is
        // recorded at 103..107 here.
        long destStartIndex = srcStartIndex + offset;
        long destEndIndex = srcEndIndex + offset;

        // set overwrites the entry at dstPos, so both index lists must already hold at least
        // dstPos + 1 entries.
        pathsStartIndexList.set(dstPos, destStartIndex);
        pathsEndIndexList.set(dstPos, destEndIndex);

        //copy data
        BigIntSegmentList sourceVertices = srcPath.getPathsVertexList();
        BigIntSegmentList sourceVertexTables = srcPath.getPathsVertexTableList();
        BigLongSegmentList sourceEdges = srcPath.getPathsEdgeList();
        BigIntSegmentList sourceEdgeTables = srcPath.getPathsEdgeTableList();

        // Emptiness is judged over the whole source list, not just this path.
        boolean hasVertexPathData = !sourceVertices.isEmpty();
        boolean hasEdgePathData = !sourceEdges.isEmpty();

        // If the source has no column data, only the index entries are written.
        if (!hasVertexPathData && !hasEdgePathData) {
            return;
        }

        // Each source element i lands at i + offset, matching the shifted bounds above.
        for (long i = srcStartIndex; i < srcEndIndex; i++) {
            if (hasVertexPathData) {
                pathsVertexList.set(i + offset, sourceVertices.get(i));
                pathsVertexTableList.set(i + offset, sourceVertexTables.get(i));
            }

            if (hasEdgePathData) {
                pathsEdgeList.set(i + offset, sourceEdges.get(i));
                pathsEdgeTableList.set(i + offset, sourceEdgeTables.get(i));
            }
        }
    }

    /**
     * These getters hand out the live lists. BigSegmentListUtils.mergeWithoutDataReordering
     * rewrites their contents and merges their segments.
     */
    BigLongSegmentRecordList getPathsStartIndexList() {
        return pathsStartIndexList;
    }

    BigLongSegmentRecordList getPathsEndIndexList() {
        return pathsEndIndexList;
    }

    BigIntSegmentList getPathsVertexList() {
        return pathsVertexList;
    }

    BigLongSegmentList getPathsEdgeList() {
        return pathsEdgeList;
    }

    BigIntSegmentList getPathsVertexTableList() {
        return pathsVertexTableList;
    }

    BigIntSegmentList getPathsEdgeTableList() {
        return pathsEdgeTableList;
    }


    /**
     * Asserts only that the path exists; the end offset is not consulted.
     */
    private long getStartIndex(long pathIndex) {
        assert pathIndex < pathsStartIndexList.size();
        return pathsStartIndexList.get(pathIndex);
    }

    /**
     * The element is found at begin + index. For example, a path starting at 20 with index 2 reads
     * entry 22.
     */
    private int getIntValue(BigIntSegmentList list, long pathIndex, long index) {
        long begin = getStartIndex(pathIndex);
        assert begin + index < list.size();
        return list.get(begin + index);
    }

    private long getLongValue(BigLongSegmentList list, long pathIndex, long index) {
        long begin = getStartIndex(pathIndex);
        assert begin + index < list.size();
        return list.get(begin + index);
    }
}
