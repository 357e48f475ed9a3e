/*
 * Expands partial pattern-matching solutions along recursive paths by using a cached reachability
 * graph, and holds the checks shared by operators that bind a path's destination vertex. The
 * constructor captures the operator parameters once. filterValidSolutions then splits the input
 * solutions: those whose source vertex appears in the reachability graph are returned as indices
 * for later expansion, and the rest can only produce a zero-hop match, which is emitted at once.
 * checkExternalCandidateSolution vets each reached vertex against the destination slot, the
 * matchers, the filter and the injective rule, then copies the accepted solution. The conversion
 * helpers map between graph tables and keys and the reachability graph's own tables and ids.
 */
package oracle.pgx.runtime.subgraphmatch.reachability;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;
import java.util.Map;

import oracle.pgx.common.ParallelExecutionException;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.subgraphmatch.CopySolutionPosInfo;
import oracle.pgx.runtime.subgraphmatch.NodeMatcher;
import oracle.pgx.runtime.subgraphmatch.OperatorHelpers;
import oracle.pgx.runtime.subgraphmatch.OperatorParams;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.filter.AllDifferentCalls;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.SubgraphMatchFilterPrepareContext;
import oracle.pgx.runtime.subgraphmatch.index.CachedReachabilityGraph;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.collections.lists.BigLongList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Helper class with common code and utilities for handling vertex destination nodes.
 */
public class RecursivePathMatchStrategy {

    protected final SubgraphMatchContext subMatchCtx;
    protected final CopySolutionPosInfo copySolutionPosInfo;
    /**
     * Column in the input solution block that holds the already matched source vertex of the path.
     */
    protected final int existingVertexPos;
    protected final boolean storeVertex;
    protected final PatternMatchingSemantic patternMatchingSemantic;
    protected final FilterNode unpreparedFilterNode;
    protected final Map<GmVertexTable, NodeMatcher> vertexLabelMatcherMap;
    protected final Map<GmVertexTable, NodeMatcher> vertexKeyMatcherMap;
    /**
     * When non-null, the destination vertex is already bound in the solution at this column, so
     * candidates are compared with it rather than filtered.
     */
    protected final Integer dstVertexSlot;
    /**
     * Only minHops is read in this class, to decide whether a vertex outside the reachability
     * graph may match itself at zero hops.
     */
    protected final long minHops;
    protected final long maxHops;
    protected final AllDifferentCalls allDifferentCalls;

    public RecursivePathMatchStrategy(
            OperatorParams params, int existingVertexPos,
            OperatorParams.VertexParams vertexParams,
            Integer dstVertexSlot,
            Map<GmVertexTable, NodeMatcher> vertexLabelMatcherMap,
            Map<GmVertexTable, NodeMatcher> vertexKeyMatcherMap, long minHops, long maxHops) {
        this.subMatchCtx = params.subgraphMatchContext;
        this.copySolutionPosInfo = params.copySolutionPosInfo;
        this.existingVertexPos = existingVertexPos;
        this.storeVertex = vertexParams.storeVertex;
        this.patternMatchingSemantic = params.patternMatchingSemantic;
        this.vertexLabelMatcherMap = vertexLabelMatcherMap;
        this.vertexKeyMatcherMap = vertexKeyMatcherMap;
        this.minHops = minHops;
        this.maxHops = maxHops;
        this.unpreparedFilterNode = params.filterNode;
        this.dstVertexSlot = dstVertexSlot;
        this.allDifferentCalls = vertexParams.allDifferentVertices;
    }

    /**
     * The new signature is the copied vertex tables, extended with matchTable when storeVertex is
     * set, plus the copied edge tables. Solutions with an equal signature reuse the same block, so
     * every output ending in one table lands together.
     */
    protected SolutionBlock getExpandedSolutionBlock(SolutionSet localOutSolutionsSet, List<GmVertexTable> copiedVertexTables, List<GmEdgeTable> copiedEdgeTables, GmVertexTable matchTable) {
        List<GmVertexTable> newBlockVertexTables = OperatorHelpers.getExpandedVertexTableSignatureList(
                copiedVertexTables, matchTable, storeVertex);
        SolutionBlockSignature blockSignature = new SolutionBlockSignature(newBlockVertexTables, copiedEdgeTables);
        return localOutSolutionsSet.getOrCreateSolutionBlock(blockSignature);
    }

    /**
     * With no bound destination, the vertex goes through the key, label, all-different and filter
     * checks, with edge id -1 because no edge is involved. With a bound destination, only identity
     * counts: if the slot holds vertex 7 in table 2, then candidate 7 from table 3 is rejected.
     */
    protected boolean isValidVertex(GmVertexTable vertexTable, int vertexTableId, int vertexId, long solutionId, NodeMatcher vertexKeyMatcher, NodeMatcher vertexLabelMatcher, FilterNode filterNode, EvaluationContextOverSolutionBlock filterEvalCtx, SolutionBlock solutionSet) {
        if (dstVertexSlot == null) {
            return evaluateFilters(vertexKeyMatcher, vertexLabelMatcher, filterNode, filterEvalCtx, solutionSet, solutionId, -1, vertexTable, vertexId);
        } else {
            return vertexId == solutionSet.getNodeSolution(solutionId, dstVertexSlot) &&
                    vertexTableId == solutionSet.getVertexTableIdSolution(solutionId, dstVertexSlot);
        }
    }

    /**
     * Returns the indices of input solutions whose source exists in the reachability graph.
     * Zero-hop matches for the other inputs are written straight into localOutSolutionsSet as a
     * side effect.
     */
    protected BigLongList filterValidSolutions(CachedReachabilityGraph cachedRG, SolutionBlock inSolutionSet, SolutionBlock localOutSolutionsSet) {
        BigLongList validSolution = new BigLongSegmentList(DataStructureFactoryUtils.getDataStructureFactory());
        long numInSolutions = inSolutionSet.getSolutionCount();
        GmVertexTable oldTable = inSolutionSet.getVertexTables().get(existingVertexPos);
        int oldTableId = subMatchCtx.getVertexTableIndex(oldTable);
        // Null when the source table has no entry in the reachability graph's table mapping. In
        // that case no input from this table can be expanded.
        GmVertexTable rgTable = convertExt2IntTable(cachedRG, oldTable);
        NodeMatcher vertexKeyMatcher = vertexKeyMatcherMap.get(oldTable);
        NodeMatcher vertexLabelMatcher = vertexLabelMatcherMap.get(oldTable);
        // The filter is prepared against the input block and the source table once, before the
        // loop, and the single evaluation context is reused for every solution.
        SubgraphMatchFilterPrepareContext prepareContext = new PrepareContextOverSolutionBlock(subMatchCtx, inSolutionSet, oldTable);
        FilterNode filterNode = OperatorHelpers.prepareFilterNodeAsMatcher(prepareContext, unpreparedFilterNode);
        EvaluationContextOverSolutionBlock filterEvalCtx = new EvaluationContextOverSolutionBlock(subMatchCtx, inSolutionSet);
        filterEvalCtx.setVertexTableId(oldTableId);
        int extId;
        int intId;
        for (long i = 0; i < numInSolutions; ++i) {
            extId = inSolutionSet.getNodeSolution(i, existingVertexPos);
            // The short-circuit makes the id lookup run only when a mapped table exists. A result
            // of -1 is taken as "not in the reachability graph" and sends the solution to the
            // zero-hop branch.
            if (rgTable != null && (intId = convertExt2IntVertexId(rgTable, extId)) != -1) {
                validSolution.add(i);
            } else if (isValidVertex(oldTable, oldTableId, extId, i, vertexKeyMatcher, vertexLabelMatcher, filterNode, filterEvalCtx, inSolutionSet) && checkInjectiveConstraint(inSolutionSet, i, oldTable, extId) && minHops == 0) {
                // vertex is not in the reachability graph: only the zero-hop solution is possible
                inSolutionSet.addSolution(localOutSolutionsSet, i, copySolutionPosInfo);
                // Appends the vertex to the row just added, so this must follow addSolution to
                // keep the columns aligned.
                if (storeVertex) {
                    localOutSolutionsSet.addNode(extId);
                }
            }
        }
        return validSolution;
    }

    /**
     * A plain map lookup, so the result is null for tables the cached graph does not cover.
     */
    protected GmVertexTable convertExt2IntTable(CachedReachabilityGraph cachedRG, GmVertexTable oldTable) {
        assert oldTable != null;
        return cachedRG.getVertexTablesMapping().get(oldTable);
    }

    protected int convertExt2IntVertexId(GmVertexTable rgTable, int node) {
        assert rgTable != null;
        return rgTable.vertexKeyToId(node);
    }

    /**
     * The stored key is a long and is narrowed to int to match the vertex ids used in solution
     * blocks.
     */
    protected int convertInt2ExtVertexId(GmVertexTable rgTable, int node) {
        assert rgTable != null;
        return (int)rgTable.vertexIdToKey(node);
    }

    /**
     * Uses the reverse mapping. The assertion expects every reachability graph table to map back
     * to a graph table.
     */
    protected GmVertexTable convertInt2ExtTable(CachedReachabilityGraph cachedRG, GmVertexTable rgTable) {
        assert rgTable != null;
        GmVertexTable oldTable = cachedRG.getReverseVertexTablesMapping().get(rgTable);
        assert oldTable != null;
        return oldTable;
    }

    /**
     * Returns true when sink is accepted as the path's destination. Passing null for
     * numMatchedVertices, matchedVertices or outSolutionBlock switches off counting, caching or
     * output, so a caller can probe a vertex without emitting a row.
     */
    protected boolean checkExternalCandidateSolution(SolutionBlock outSolutionBlock, SolutionBlock inSolutionBlock, NodeMatcher vertexKeyMatcher, NodeMatcher vertexLabelMatcher, FilterNode filterNode, EvaluationContextOverSolutionBlock filterEvalCtx, long solutionId, GmVertexTable extVertexTable, int sink, IntArrayList matchedVertices, MutableInt numMatchedVertices, boolean cacheVertex) {
        int extVertexTableCtxId = subMatchCtx.getVertexTableIndex(extVertexTable);
        // This rejects a candidate from a table other than the one bound at the destination slot
        // before any per-vertex work. It compares context table indices, not table objects.
        if (dstVertexSlot != null && extVertexTableCtxId != inSolutionBlock.getVertexTableIds()[dstVertexSlot]) {
            return false;
        }
        if (isValidVertex(extVertexTable, extVertexTableCtxId, sink, solutionId, vertexKeyMatcher, vertexLabelMatcher, filterNode, filterEvalCtx, inSolutionBlock) && checkInjectiveConstraint(inSolutionBlock, solutionId, extVertexTable, sink)) {
            if (numMatchedVertices != null) {
                numMatchedVertices.increment();
            }
            // A vertex is cached only when the caller asks for it and supplies a list, so counting
            // can go on without caching.
            if (matchedVertices != null && cacheVertex) {
                matchedVertices.add(sink);
            }
            if (outSolutionBlock != null) {
                // The input row is copied first and the sink appended after it, which keeps the
                // new vertex in the last column that the expanded signature reserved.
                inSolutionBlock.addSolution(outSolutionBlock, solutionId, copySolutionPosInfo);
                if (storeVertex) {
                    outSolutionBlock.addNode(sink);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Under homomorphism any vertex passes. Under isomorphism the vertex must not already occur in
     * the solution row. Any other semantic value yields false.
     */
    protected boolean checkInjectiveConstraint(SolutionBlock inSolutionSet, long solutionPos, GmVertexTable table, int vertexId) {
        return this.patternMatchingSemantic == PatternMatchingSemantic.HOMOMORPHISM
                ||
                (this.patternMatchingSemantic == PatternMatchingSemantic.ISOMORPHISM &&
                !inSolutionSet.isNodeInSolution(solutionPos, table, vertexId));
    }

    /**
     * Checks run from cheapest to most expensive and stop at the first failure. The shared
     * evaluation context is moved to this solution, vertex and edge before the filter runs, so its
     * previous position is overwritten.
     */
    protected boolean evaluateFilters(NodeMatcher vertexKeyMatcher, NodeMatcher vertexLabelMatcher, FilterNode filterNode, EvaluationContextOverSolutionBlock filterEvalCtx, SolutionBlock solutionSet, long solutionPosition, long edgeId, GmVertexTable table, int vertexId) {
        if (vertexKeyMatcher != null && !vertexKeyMatcher.match(vertexId)) {
            return false;
        }
        if (vertexLabelMatcher != null && !vertexLabelMatcher.match(vertexId)) {
            return false;
        }
        if (allDifferentCalls != null && !allDifferentCalls.evaluate(solutionSet, solutionPosition, table, vertexId)) {
            return false;
        }
        if (filterNode == null) {
            return true;
        } else {
            // Both setters change the same context object. Interleaved calls on one context from
            // several threads would see each other's positions.
            filterEvalCtx.setSolution(solutionPosition).setNodeId(vertexId);
            filterEvalCtx.setEdgeId(edgeId);
            return filterNode.matches(filterEvalCtx);
        }
    }

    /**
     * Runs the given for each long loops in parallel. For subqueries, falls back to running sequentially.
     *
     * @param forEachLoops the for each long loops to execute.
     */
    public void dispatchAllForEachLongLoops(List<ThreadPool.ForEachLongWithState<?>> forEachLoops) {
        // Subqueries run every loop one after another on the calling thread, in list order, and do
        // not use the shared parallel dispatch.
        if (subMatchCtx.isSubQuery()) {
            for (ThreadPool.ForEachLongWithState<?> forEachLoop : forEachLoops) {
                tryRunSingleThreaded(forEachLoop);
            }
        } else {
            Parallel.allForEachLongLoops(forEachLoops);
        }
    }

    /**
     * Sequential execution can be interrupted. The checked exception is rethrown as an unchecked
     * ParallelExecutionException so callers of the dispatch need no throws clause.
     */
    private void tryRunSingleThreaded(ThreadPool.ForEach forEach) {
        try {
            forEach.executeSingleThreaded();
        } catch (InterruptedException e) {
            throw new ParallelExecutionException(e);
        }
    }

}
