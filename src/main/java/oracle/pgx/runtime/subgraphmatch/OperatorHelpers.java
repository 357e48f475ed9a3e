package oracle.pgx.runtime.subgraphmatch;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.LongUnaryOperator;
import java.util.function.Supplier;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;
import oracle.pgx.filter.nodes.modifiers.MatcherOptimizer;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.SubgraphMatchFilterPrepareContext;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;
import oracle.pgx.runtime.subgraphmatch.util.CopyHelpers;
import oracle.pgx.runtime.subgraphmatch.util.PositionsAggregator;

/**
 * Static helpers shared by the subgraph-match operators: direction dispatch, table-signature
 * growth, matcher-filter preparation, block filtering and path vertex skipping.
 */
public class OperatorHelpers {

    /***
     * Utility method to duplicate the consumption in the correct direction (based on graph & query direction).
     *
     * @param graph the underlying graph
     * @param direction the query direction
     * @param partialSolutions input solution set
     * @param consumer solution set consumer to run the operation that needs duplication
     */
    public static void consumeForDirection(GmGraph graph, Direction direction, PartialSolutions partialSolutions,
            BiConsumer<Direction, PartialSolutions> consumer) {
        // A directed graph runs the consumer once per direction the query asks for, so BOTH means
        // two calls, incoming first and then outgoing.
        if (graph.isDirected()) {
            if (direction.isIncoming()) {
                consumer.accept(Direction.INCOMING, partialSolutions);
            }
            if (direction.isOutgoing()) {
                consumer.accept(Direction.OUTGOING, partialSolutions);
            }
        } else if (graph.isUndirected()) {
            // An undirected graph accepts only BOTH, and the consumer runs a single time as
            // OUTGOING.
            if (direction != Direction.BOTH) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("DIRECTED_QUERY_EDGE_ON_UNDIRECTED_GRAPH"));
            }
            consumer.accept(Direction.OUTGOING, partialSolutions);
        } else if (graph.isMixed()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("QUERY_ON_MIXED_GRAPH_NOT_SUPPORTED"));
        }
    }

    /**
     * Thin wrapper so operators merge their partial solutions through this class.
     */
    public static void mergePartialSolution(PartialSolutions partialSolutions) {
        partialSolutions.mergeSolutions();
    }

    /**
     * Returns the vertex table signature for a new solution block after a vertex table copy.
     *
     * @param copiedVertexTables   vertex table signature for non-newly solution
     * @param table                new vertex table to copy
     * @param storeVertex          the vertex should be stored
     * @return vertex table signature to be used for new vertex solution block
     */
    public static List<GmVertexTable> getExpandedVertexTableSignatureList(List<GmVertexTable> copiedVertexTables,
                                                                          GmVertexTable table,
                                                                          boolean storeVertex) {
        // The input list is never changed. A fresh copy gets the new table, so blocks built on the
        // old signature keep their own.
        if (storeVertex) {
            // new block signature after vertex copy
            List<GmVertexTable> newBlockVertexTables = new ArrayList<>(copiedVertexTables);
            newBlockVertexTables.add(table);
            return newBlockVertexTables;
        }
        // no changes because there is no further copy
        return copiedVertexTables;
    }

    /**
     * Returns the edge table signature for a new solution block after an edge table copy.
     *
     * @param copiedEdgeTables     edge table signature for non-newly solution
     * @param table                new edge table to copy
     * @param storeEdge            the edge should be stored
     * @return edge table signature to be used for new edge solution block
     */
    public static List<GmEdgeTable> getExpandedEdgeTableSignatureList(List<GmEdgeTable> copiedEdgeTables,
                                                                      GmEdgeTable table,
                                                                      boolean storeEdge) {
        // This follows the same copy-on-store rule as the vertex overload. With nothing stored,
        // the same list instance is returned.
        if (storeEdge) {
            List<GmEdgeTable> newBlockEdgeTables = new ArrayList<>(copiedEdgeTables);
            newBlockEdgeTables.add(table);
            return newBlockEdgeTables;
        }
        return copiedEdgeTables;
    }

    /**
     * Returns the edge table signature for a new solution block after an edge table copy.
     *
     * @param copiedEdgeTables     edge table signature for non-newly solution
     * @param table1               new edge table 1 to copy
     * @param storeEdge1           the edge 1 should be stored
     * @param table2               new edge table 2 to copy
     * @param storeEdge2           the edge 2 should be stored
     * @return edge table signature to be used for new edge solution block
     */
    public static List<GmEdgeTable> getExpandedEdgeTableSignatureList(List<GmEdgeTable> copiedEdgeTables,
                                                                      GmEdgeTable table1,
                                                                      boolean storeEdge1,
                                                                      GmEdgeTable table2,
                                                                      boolean storeEdge2) {
        // The returned list is shared when neither edge is stored. When both are, table1 comes
        // before table2, and that order fixes their positions in the new signature.
        if (!storeEdge1 && !storeEdge2) {
            return copiedEdgeTables;
        }
        List<GmEdgeTable> newBlockEdgeTables = new ArrayList<>(copiedEdgeTables);
        if (storeEdge1) {
            newBlockEdgeTables.add(table1);
        }
        if (storeEdge2) {
            newBlockEdgeTables.add(table2);
        }
        return newBlockEdgeTables;
    }

    /**
     * Prepares a filter for matching. Null means "no filter" and comes back unchanged. A filter
     * that is always null becomes constant false, since null never matches. An always-true filter
     * becomes null so callers skip evaluation.
     */
    public static FilterNode prepareFilterNodeAsMatcher(SubgraphMatchFilterPrepareContext prepareContext,
                                                        FilterNode filterNode) {
        try {
            if (filterNode == null) {
                return filterNode;
            }
            filterNode = filterNode.prepare(prepareContext);
            filterNode = filterNode.applyModifier(new MatcherOptimizer(prepareContext));

            if (filterNode.isAlwaysNull()) {
                return new ConstantNode(false);
            }
            if (filterNode.isTrueConstant()) {
                return null;
            }
            return filterNode;
        } catch (FilterPreparationException e) {
            // Only the message is kept; the checked exception itself is not chained as the cause.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Null filters match everything, so only an explicit false constant returns true.
     */
    public static boolean neverMatches(FilterNode filterNode) {
        if (filterNode != null && filterNode.isFalseConstant()) {
            return true;
        }
        return false;
    }

    /**
     * filter the input solution set using the given filter node.
     */
    static SolutionSet filterInSolutionSet(SubgraphMatchContext subMatchCtx, PartialSolutions partialSolutions,
                                           FilterNode unpreparedFilterNode) {
        SolutionSet inSolutionSet = partialSolutions.getInSolutionSet();
        SolutionSet outSolutionSet = partialSolutions.createOutSolutionsSet();
        // Each input block is filtered on its own into the output block with the same signature.
        for (SolutionBlock inSolutionBlock : inSolutionSet.getSolutionBlocks().values()) {
            SolutionBlock outSolutionBlock = outSolutionSet.getOrCreateSolutionBlock(inSolutionBlock.getSignature());

            // a new prepare context is created for each block, since it holds state specific to the
            // filter node prepared with it
            PrepareContextOverSolutionBlock prepareContext =
                    new PrepareContextOverSolutionBlock(subMatchCtx, inSolutionBlock);

            // Preparation happens per block because the result depends on that block's signature.
            // The same filter may be constant false for one block and not for another.
            FilterNode filterNode = prepareFilterNodeAsMatcher(prepareContext, unpreparedFilterNode);
            if (neverMatches(filterNode)) {
                // this outSolutionBlock is not included in output solution set, because the filterNode is always
                // false for this block
                continue;
            }
            // The evaluation context is built lazily through the supplier, so blocks that need no
            // evaluation do not create one.
            Supplier<EvaluationContextOverSolutionBlock> contextSupplier =
                    () -> EvaluationContextOverSolutionBlock.get(subMatchCtx, inSolutionBlock, filterNode);

            try (PositionsAggregator positionsToCopy =
                         CopyHelpers.getValidPositionsToCopy(inSolutionBlock, contextSupplier, filterNode)) {
                // The output is sized to exactly the surviving positions. Tuple i of the output is
                // taken from surviving position i, in the order the aggregator gives.
                outSolutionBlock.resize(
                        positionsToCopy.size(), inSolutionBlock.getTotalPathsVertexSize(),
                        inSolutionBlock.getTotalPathsEdgeSize());
                CopyHelpers.copyTuples(inSolutionBlock, outSolutionBlock, 0, positionsToCopy.size(),
                        positionsToCopy::get,
                        LongUnaryOperator.identity());
            }
            // A block where every tuple was rejected is dropped rather than left empty.
            outSolutionSet.removeBlockIfEmpty(outSolutionBlock);
        }
        return outSolutionSet;
    }

    /**
     * Decides whether a path vertex is skipped so that each vertex is emitted once along the path.
     * Reverse storage swaps which end counts as first and which as last.
     */
    public static boolean shouldSkipVertexAlongThePath(boolean first, boolean last, boolean isSourceVertexAccess,
                                                       boolean pathStoredInReverseOrder) {
        boolean isDestinationVertexAccess = !isSourceVertexAccess;
        boolean ignoreDestination = pathStoredInReverseOrder ? first : last;
        // A single-step path, where first and last are both true, still keeps its source vertex.
        if (isSourceVertexAccess && ignoreDestination && !(first && last)) {
            // skip this vertex of the path because
            // is the destination vertex for this current edge, and
            // will be returned as the path vertex of the next edge
            return true;
        }

        boolean ignoreSource = pathStoredInReverseOrder ? last : first;
        if (isDestinationVertexAccess && ignoreSource) {
            // skip this vertex of the path because
            // the path ends here
            return true;
        }
        return false;
    }
}
