package oracle.pgx.runtime.subgraphmatch;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

/**
 * Caches matched results for host vertices along with the corresponding nbr edges.
 * Only vertices whose number of matched neighbors does not exceed a threshold are cached.
 */
public class MatchedResultCache implements MemoryResource {

    // Do we store vertices / edges ?
    private final boolean cacheVertex;
    private final boolean cacheEdge;

    // Track cache status
    private boolean isCacheFull;
    private int cacheSize;

    // Index over the cache data
    // Each host vertex inherits <start,end> offset in the cache which encodes its cached neighbors.
    private ConcurrentHashMap<Integer, Long> cacheIdx;

    // Cached data
    // XXX should use one channel for both vertex and edge data.
    private BigIntSegmentList vertexCache;
    private BigLongSegmentList edgeCache;

    // Threshold for rev_hit
    private final long revisitThr;

    /**
     * Vertex and edge stores are allocated only when their flag is set; otherwise the matching
     * list stays null.
     */
    public MatchedResultCache(
            boolean cacheVertex, boolean cacheEdge, DataStructureFactory dataStructFactory, RuntimeConfig runtimeConfig
    ) {
        // Do we cache vertex/edge matches?
        this.cacheVertex = cacheVertex;
        this.cacheEdge = cacheEdge;

        // Bookeeping
        isCacheFull = false;
        cacheSize = 0;

        cacheIdx = new ConcurrentHashMap<Integer, Long>();
        if (cacheVertex) {
            vertexCache = new BigIntSegmentList(dataStructFactory);
        }
        if (cacheEdge) {
            edgeCache = new BigLongSegmentList(dataStructFactory);
        }
        // The revisit threshold is narrowed to int here, then held as a long for the comparison in
        // cacheResults.
        revisitThr = runtimeConfig.getRevisitThreshold().intValue();
    }

    /**
     * Check if matches for <hostVertex> have been cached.
     *
     * @param hostVertex: Host Vertex
     * @return True if matches are cached.
     */
    public boolean isCached(int hostVertex) {
        return cacheIdx.containsKey(hostVertex);
    }

    /**
     * Consume the cached matches for a node and copy them to the output solution block.
     *
     * @param targetTable Target Vertex table
     * @param hostVertex Host Vertex
     */
    public void consume(
            GmVertexTable targetTable,
            int hostVertex,
            SolutionBlock inSolutionSet,
            long solPos,
            SolutionBlock localOutSolutionSet,
            CopySolutionPosInfo copySolutionPosInfo,
            PatternMatchingSemantic patternMatchingSemantic,
            boolean storeVertex
    ) {
        Long range = cacheIdx.get(hostVertex);
        // -1 marks a host vertex recorded with zero matched neighbors. It counts as cached but
        // yields no solutions.
        if (range == null || range == -1) {
            // target vertex hasn't been cached, or it has no usable cached neighbor solution
            return;
        }
        // The range is half-open: entries start to end-1 belong to this host vertex.
        for (int solRef = decodeStart(range); solRef < decodeEnd(range); solRef++) {
            // Implement injective constraint here.
            int vertexKey = cacheVertex ? vertexCache.get((long) solRef) : 0; // no vertex key if we don't cache vertices
            if (checkInjectiveConstraint(inSolutionSet, solPos, targetTable, vertexKey, patternMatchingSemantic)) {
                // Copy data from previous nodes in the pattern.
                inSolutionSet.addSolution(localOutSolutionSet, solPos, copySolutionPosInfo);
                if (storeVertex) {
                    // storeVertex must only be set when vertices are cached, since vertexCache is
                    // null otherwise.
                    localOutSolutionSet.addNode(vertexCache.get((long) solRef));
                }
                if (cacheEdge) {
                    localOutSolutionSet.addEdge(edgeCache.get((long) solRef));
                }
            }
        }
    }

    /**
     * Cache matched results provided the cache limit (int_max) and cache size (rev_hit) limits are being adhered.
     * Use matchedEdges to store repeated edges as well.
     *
     * XXX can we do this w.o. synchronizing ? Considering contention is low, we don't expect a big slowdown.
     *
     * @return True if cache update was successful, False otherwise.
     */
    public boolean cacheResults(
            int hostVertex, int numNbrsMatched, IntArrayList matchedVertices, LongArrayList matchedEdges
    ) {
        if (numNbrsMatched == 0) {
            // Empty results are recorded without taking the lock and without using cache space, so
            // later lookups skip this vertex.
            cacheIdx.put(hostVertex, -1L);
            return true;
        }
        // Once the cache is marked full, every later call returns false without locking. The flag
        // is never reset.
        if (!isCacheFull) {
            synchronized (this) {
                // Another thread has already cached this vertex.
                if (isCached(hostVertex)) {
                    return true;
                }

                // Reached total allowed limit
                if (numNbrsMatched > (Integer.MAX_VALUE - cacheSize)) {
                    isCacheFull = true;
                    // We don't know which host vertex will arrive next and if it will have
                    // fewer neighbors that can be cached. So nothing to do.
                    return false;
                }

                // This host vertex is not cached and the "revisit_hit" status shows this can possibly fit into cache.
                if (numNbrsMatched <= revisitThr) {
                    // Cache is computed
                    int start = cacheSize;
                    int end = cacheSize + numNbrsMatched;
                    // For start 5 and end 8, the range is 5L << 32 | 8; decodeStart gives 5 and
                    // decodeEnd gives 8.
                    long range = encodeRange(start, end);
                    cacheSize += numNbrsMatched;

                    // Both lists grow by the same count in the same order, so index solRef refers
                    // to the same neighbor in each. The argument lists must hold exactly
                    // numNbrsMatched entries, or every later range is shifted.
                    if (cacheVertex) {
                        vertexCache.addAll(matchedVertices);
                    }
                    if (cacheEdge) {
                        edgeCache.addAll(matchedEdges);
                    }
                    // The index entry is published only after the data is appended. A reader that
                    // sees the key finds its entries already in place.
                    cacheIdx.put(hostVertex, range);
                    return true;
                }
            }
        }
        // Cannot cache now.
        return false;
    }

    @Override
    public void close() {
        if (cacheVertex) {
            vertexCache.close();
        }
        if (cacheEdge) {
            edgeCache.close();
        }
    }

    /**
     * Checks the injective-ness of the solution set.
     *
     * @param inSolutionSet Input solution set.
     * @param solutionPos Iterator on the solution set to be matched.
     * @param table Vertex table
     * @return True if the injective-ness of the solution set is satisfied.
     */
    private boolean checkInjectiveConstraint(
            SolutionBlock inSolutionSet,
            long solutionPos,
            GmVertexTable table,
            int nodeId,
            PatternMatchingSemantic patternMatchingSemantic
    ) {
        // && binds tighter than ||. HOMOMORPHISM always passes, ISOMORPHISM passes only if the
        // node is not already in the solution, and any other semantic rejects.
        return patternMatchingSemantic == PatternMatchingSemantic.HOMOMORPHISM
                || patternMatchingSemantic == PatternMatchingSemantic.ISOMORPHISM
                        && !inSolutionSet.isNodeInSolution(solutionPos, table, nodeId);
    }

    // start in the high 32 bits, end in the low 32 bits
    private long encodeRange(int start, int end) {
        // end is masked so that a set sign bit cannot spread into the high 32 bits holding start.
        return (long) start << 32 | end & 0xffffffffL;
    }

    private int decodeStart(long value) {
        return (int) (value >>> 32);
    }

    private int decodeEnd(long value) {
        // Keeps only the low 32 bits, which hold end.
        return (int) value;
    }

}
