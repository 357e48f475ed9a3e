/*
 * Expands each partial solution along a recursive path pattern by running batched breadth-first
 * searches over a cached reachability graph. consume handles the input one solution block at a
 * time: it keeps the rows that filterValidSolutions accepts and schedules one parallel loop per
 * block, in which each task covers up to 64 rows. Each task converts its rows' existing vertices
 * to reachability-graph ids and runs one BatchBfs over them. Every vertex the search reaches is
 * mapped back to its external table and checked as a candidate, and matches go into a thread-local
 * output set. After all loops finish, empty blocks are dropped, the filtered row lists are closed
 * and the solutions are merged.
 */
package oracle.pgx.runtime.subgraphmatch.reachability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.bfs.BatchBfs;
import oracle.pgx.runtime.subgraphmatch.ForEachLongWithStateForSubgraphMatch;
import oracle.pgx.runtime.subgraphmatch.NodeMatcher;
import oracle.pgx.runtime.subgraphmatch.OperatorHelpers;
import oracle.pgx.runtime.subgraphmatch.OperatorParams;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.SubgraphMatchFilterPrepareContext;
import oracle.pgx.runtime.subgraphmatch.index.CachedReachabilityGraph;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.collections.lists.BigLongList;

public class RgBatchBfsRecursivePathMatchStrategy extends RecursivePathMatchStrategy {

    /**
     * Number of source rows searched together in one BatchBfs, and also the row span of one
     * parallel task.
     */
    private static final int BATCH_SIZE = 64;

    private final boolean storeEdge;
    private final GmGraph graph;
    private final boolean isReversed;

    public RgBatchBfsRecursivePathMatchStrategy(OperatorParams params, int existingVertexPos,
            OperatorParams.VertexParams vertexParams, Integer dstVertexSlot, boolean storeEdge, boolean isReversed,
            Map<GmVertexTable, NodeMatcher> vertexLabelMatcherMap, Map<GmVertexTable, NodeMatcher> vertexKeyMatcherMap,
            long minHops, long maxHops) {
        super(params, existingVertexPos, vertexParams, dstVertexSlot, vertexLabelMatcherMap, vertexKeyMatcherMap,
                minHops, maxHops);
        this.storeEdge = storeEdge;
        this.graph = subMatchCtx.getGraph();
        // For an undirected graph the requested reversal is dropped, so the search is always built
        // with isReversed false there.
        this.isReversed = this.graph.isDirected() ? isReversed : false;
    }

    /**
     * Per-thread state: each worker writes matches into its own output solution set and evaluates
     * filters with its own context, so threads do not share these objects while a loop runs.
     */
    private static final class RecursivePathMatchThreadState {
        final SolutionSet localOutSolutionSet;
        final EvaluationContextOverSolutionBlock evaluationCtx;

        LongArray superNodesArray;

        RecursivePathMatchThreadState(SolutionSet localOutSolutionSet, EvaluationContextOverSolutionBlock evaluationCtx) {
            this.localOutSolutionSet = localOutSolutionSet;
            this.evaluationCtx = evaluationCtx;
        }
    }

    public PartialSolutions consume(CachedReachabilityGraph cachedRG, PartialSolutions partialSolutions) {
        // Output row widths are the copied vertex and edge columns, plus one extra column when the
        // reached vertex or the edge is stored; for example, two copied vertices with storeVertex
        // set give 3 node columns.
        int nodeSolutionSize = copySolutionPosInfo.getNumVertices() + (storeVertex ? 1 : 0);
        int edgeSolutionSize = copySolutionPosInfo.getNumEdges() + (storeEdge ? 1 : 0);

        partialSolutions.prepareSolutions(nodeSolutionSize, edgeSolutionSize);
        SolutionSet inSolutionSet = partialSolutions.getInSolutionSet();
        SolutionSet outSolutionSet = partialSolutions.allocateOutSolutionsSet();

        List<ThreadPool.ForEachLongWithState<?>> forEachLoops = new ArrayList<>();
        List<BigLongList> validSolutionsList = new ArrayList<>();

        // Each input block gets its own output block signature and its own loop; all loops are
        // collected first and dispatched together below.
        for (SolutionBlock inSolutionBlock : inSolutionSet.getSolutionBlocks().values()) {
            List<GmVertexTable> copiedVertexTables = copySolutionPosInfo.getVertexTables(inSolutionBlock.getVertexTables());
            List<GmEdgeTable> copiedEdgeTables = copySolutionPosInfo.getEdgeTables(inSolutionBlock.getEdgeTables());

            GmVertexTable oldTable = inSolutionBlock.getVertexTables().get(existingVertexPos);
            List<GmVertexTable> vertexTables =
                    OperatorHelpers.getExpandedVertexTableSignatureList(copiedVertexTables, oldTable, storeVertex);
            SolutionBlockSignature blockSignature = new SolutionBlockSignature(vertexTables, copiedEdgeTables);
            SolutionBlock outSolutionBlock = outSolutionSet.getOrCreateSolutionBlock(blockSignature);

            // The row list is kept in validSolutionsList because the loop reads it while running,
            // so it can only be closed after dispatch returns.
            BigLongList validSolutions = filterValidSolutions(cachedRG, inSolutionBlock, outSolutionBlock);

            validSolutionsList.add(validSolutions);

            // Task count is a ceiling division: 130 valid rows give 130 / 64 = 2 full tasks, plus
            // 1 for the remaining 2 rows, so 3 tasks.
            long numberOfCheckingVertices = validSolutions.size();
            // one task per batch of source vertices
            long totalNumberOfTask =
                    (numberOfCheckingVertices / BATCH_SIZE) + ((numberOfCheckingVertices % BATCH_SIZE) == 0 ? 0 : 1);
            long taskPerThread = 1;
            forEachLoops.add(
                    getRgBatchBfsForEachLoop(partialSolutions, inSolutionBlock, validSolutions,
                            numberOfCheckingVertices, totalNumberOfTask, taskPerThread, cachedRG));
        }

        // for partial solutions
        dispatchAllForEachLongLoops(forEachLoops);

        // remove empty solution blocks
        outSolutionSet.removeEmptyBlocks();
        // These lists are closed only after every loop has finished, since the BFS callbacks index
        // into them to find each source row.
        for (BigLongList validSolutions : validSolutionsList) {
            AutoCloseableHelper.closeAll(validSolutions);
        }
        // prepare output partial solution
        partialSolutions.mergeSolutions();
        return partialSolutions;
    }

    private ThreadPool.ForEachLongWithState<?> getRgBatchBfsForEachLoop(PartialSolutions partialSolutions,
            SolutionBlock inSolutionBlock, BigLongList validSolutions, long numberOfCheckingVertices,
            long totalNumberOfTask, long taskPerThread, final CachedReachabilityGraph finalCachedRG) {

        return new ForEachLongWithStateForSubgraphMatch<RecursivePathMatchThreadState>(
                totalNumberOfTask, subMatchCtx, taskPerThread) {
            @Override
            public RecursivePathMatchThreadState threadInitInternal() {
                // Each thread takes its own output set from partialSolutions, so matches are
                // appended without touching another thread's blocks.
                SolutionSet threadLocalSolutionSet = partialSolutions.allocateOutSolutionsSet();

                EvaluationContextOverSolutionBlock threadLocalFilterEvalCtx =
                        EvaluationContextOverSolutionBlock.get(subMatchCtx, inSolutionBlock,
                                unpreparedFilterNode);

                return new RecursivePathMatchThreadState(threadLocalSolutionSet, threadLocalFilterEvalCtx);
            }

            @Override
            public void doSegmentInternal(long taskBegin, long taskEnd,
                    RecursivePathMatchThreadState threadState) throws InterruptedException {
                // Task indices count batches, so they are scaled by BATCH_SIZE into row positions,
                // and the end is clipped to the row count; with 130 rows, task 2 covers rows 128
                // to 130.
                long vertexBegin = taskBegin * BATCH_SIZE;
                long vertexEnd = Math.min(taskEnd * BATCH_SIZE, numberOfCheckingVertices);
                SolutionSet localOutSolutionSet = threadState.localOutSolutionSet;
                batchBfsBasedSolution(finalCachedRG, vertexBegin, vertexEnd,
                        localOutSolutionSet, inSolutionBlock,
                        BATCH_SIZE, validSolutions, threadState.evaluationCtx);
                // Blocks that this segment left empty in the thread-local set are dropped right
                // away.
                localOutSolutionSet.removeEmptyBlocks();
            }

            @Override
            public void threadEndInternal(RecursivePathMatchThreadState threadState) {
                if (threadState.superNodesArray != null) {
                    threadState.superNodesArray.close();
                }
            }
        };

    }

    /**
     * Walks [from, to) in full batches of batchSize, then runs one shorter batch for any
     * remainder. For example, from 128 to 130 with size 64 the loop is skipped because end 192 is
     * above 130, and a single batch of 2 rows runs.
     */
    private void batchBfsBasedSolution(CachedReachabilityGraph cachedRG, long from, long to,
            SolutionSet localOutSolutionsSet, SolutionBlock inSolutionSet,
            int batchSize, BigLongList validSolutions, EvaluationContextOverSolutionBlock filterEvalCtx)
            throws InterruptedException {
        long start = from;
        long end = from + batchSize;
        while (end <= to) {
            batchBfsAddSolution(cachedRG, start, end, localOutSolutionsSet, inSolutionSet, batchSize, validSolutions,
                    filterEvalCtx);
            start += batchSize;
            end += batchSize;
        }
        if (start < to) {
            batchBfsAddSolution(cachedRG, start, to, localOutSolutionsSet, inSolutionSet, batchSize, validSolutions,
                    filterEvalCtx);
        }
    }

    private void batchBfsAddSolution(CachedReachabilityGraph cachedRG, long from, long to,
            SolutionSet localOutSolutionsSet, SolutionBlock inSolutionSet,
            final int batchSize, BigLongList validSolutions, EvaluationContextOverSolutionBlock filterEvalCtx)
            throws InterruptedException {
        // The existing vertex's table is mapped to its reachability-graph table; a null result
        // means that graph holds no vertex of this table, so no row in the batch can match.
        GmVertexTable extVertexTable = (GmVertexTable) inSolutionSet.getVertexTables().get(existingVertexPos);
        GmVertexTable rgTable = convertExt2IntTable(cachedRG, extVertexTable);
        if (rgTable == null) {
            // no vertex of the label
            return;
        }
        List<GmVertexTable> copiedVertexTables = copySolutionPosInfo.getVertexTables(inSolutionSet.getVertexTables());
        List<GmEdgeTable> copiedEdgeTables = copySolutionPosInfo.getEdgeTables(inSolutionSet.getEdgeTables());
        // sources[k] holds the reachability-graph id of the existing vertex for row from + k, so
        // BFS batch index k maps back to that row.
        int[] sources = new int[(int) (to - from)];
        for (long i = from; i < to; ++i) {
            long solutionID = validSolutions.get(i);
            int extID = inSolutionSet.getNodeSolution(solutionID, existingVertexPos);
            sources[(int) (i - from)] = convertExt2IntVertexId(rgTable, extID);
        }

        // Caches the output block for each reached table, so each table's block is looked up or
        // created once per batch rather than once per visited vertex.
        Map<GmVertexTable, SolutionBlock> outSolutionBlocks = new HashMap<>();

        BatchBfs rpqBatchBfs = new BatchBfs(cachedRG.getGraph(), batchSize,
                DataStructureFactoryUtils.getDataStructureFactory(), false, isReversed, false,
                subMatchCtx.getRuntimeConfig()) {

            // Called for each vertex v that the search reaches from source batchIndex; each hit
            // becomes a candidate row that extends that source's solution.
            @Override
            public final void visitFw(GmVertexTable rgNeighborTable, int v, int batchIndex, int level)
                    throws InterruptedException {
                // batch indices are relative to the start of this batch
                long solutionPos = validSolutions.get(from + batchIndex);
                SolutionBlock outSolutionBlock = outSolutionBlocks.computeIfAbsent(rgNeighborTable,
                        (t) -> getExpandedSolutionBlock(localOutSolutionsSet, copiedVertexTables,
                                copiedEdgeTables, convertInt2ExtTable(cachedRG, t)));
                checkInternalCandidateSolution(cachedRG, outSolutionBlock, inSolutionSet,
                        filterEvalCtx, solutionPos, rgNeighborTable, v);
            }

            @Override
            public boolean checkNavigator(GmVertexTable neighborTable, int neighborIndex, GmEdgeTable edgeTable,
                    long edgeId) {
                // Neighbors are expanded only while getCurrLevel() is below maxHops, which bounds
                // how far any path is followed.
                return getCurrLevel() < maxHops;
            }
        };

        try {
            // prepare seeds the search with this batch's sources before doBfsForward runs, and
            // close sits in finally so the BFS is released even when the search is interrupted.
            rpqBatchBfs.prepare(rgTable, sources);
            rpqBatchBfs.doBfsForward();
        } catch (InterruptedException interruptedException) {
            throw interruptedException;
        } finally {
            rpqBatchBfs.close();
        }
    }

    /**
     * Maps the reached vertex back to its external id and table, picks that table's key and label
     * matchers, and prepares the filter against that table. It then delegates to
     * checkExternalCandidateSolution with no edge (null, null, false) and returns that result,
     * which visitFw ignores.
     */
    private boolean checkInternalCandidateSolution(CachedReachabilityGraph cachedRG,
            SolutionBlock outSolutionBlock,
            SolutionBlock inSolutionBlock,
            EvaluationContextOverSolutionBlock filterEvalCtx, long solutionId,
            GmVertexTable rgTable, int sink) {
        int extDst = convertInt2ExtVertexId(rgTable, sink);
        GmVertexTable extVertexTable = (GmVertexTable) convertInt2ExtTable(cachedRG, rgTable);
        NodeMatcher vertexKeyMatcher = vertexKeyMatcherMap.get(extVertexTable);
        NodeMatcher vertexLabelMatcher = vertexLabelMatcherMap.get(extVertexTable);
        SubgraphMatchFilterPrepareContext prepareContext =
                new PrepareContextOverSolutionBlock(subMatchCtx, inSolutionBlock, extVertexTable);
        FilterNode filterNode = OperatorHelpers.prepareFilterNodeAsMatcher(prepareContext, unpreparedFilterNode);

        return checkExternalCandidateSolution(outSolutionBlock, inSolutionBlock, vertexKeyMatcher,
                vertexLabelMatcher,
                filterNode, filterEvalCtx, solutionId, extVertexTable, extDst, null,
                null, false);
    }
}
