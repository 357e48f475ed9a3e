/*
 * Builds the prepare context for a filter over a joined pair of solution rows. Slots are numbered
 * the way the two-block evaluation context reads them: left block slots keep their positions, and
 * right block slots are shifted by the left block's count of that kind. Both blocks are expected
 * to be non-globalized, and no new vertex or edge keys are added.
 */
package oracle.pgx.runtime.subgraphmatch.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

public class PrepareContextOverTwoSolutionBlocks extends SubgraphMatchFilterPrepareContext {

    static Map<Integer, Integer> getVertexSlotsToIndexMap(
            SubgraphMatchContext subgraphMatchContext,
            SolutionBlock leftSolutionBlock,
            SolutionBlock rightSolutionBlock) {
        Map<Integer, Integer> vertexSlotsToTableIndexMap = new HashMap<>();
        // Example: 2 left node slots and 3 right node slots yield keys 0 and 1 for the left tables
        // and keys 2, 3 and 4 for the right ones. This matches the reader's index minus left
        // count.
        addVertexSlotMappings(subgraphMatchContext, leftSolutionBlock, vertexSlotsToTableIndexMap, 0);
        addVertexSlotMappings(
                subgraphMatchContext,
                rightSolutionBlock,
                vertexSlotsToTableIndexMap,
                leftSolutionBlock.getNodeSolutionSize());
        return vertexSlotsToTableIndexMap;
    }

    /**
     * Called once for each block. A globalized block contributes no entries, yet the right block's
     * offset still counts the left block's slots.
     */
    private static void addVertexSlotMappings(
            SubgraphMatchContext subgraphMatchContext,
            SolutionBlock rightSolutionBlock,
            Map<Integer, Integer> vertexSlotsToTableIndexMap,
            int startSlot) {
        if (!rightSolutionBlock.isGlobalized()) {
            List<GmVertexTable> vertexTables = rightSolutionBlock.getVertexTables();
            for (int vertexSlot = 0; vertexSlot < rightSolutionBlock.getNodeSolutionSize(); vertexSlot++) {
                vertexSlotsToTableIndexMap
                        .put(vertexSlot + startSlot, subgraphMatchContext.getVertexTableIndex(vertexTables.get(vertexSlot)));
            }
        }
    }

    static Map<Integer, Integer> getEdgeSlotsToIndexMap(
            SubgraphMatchContext subgraphMatchContext,
            SolutionBlock leftSolutionBlock,
            SolutionBlock rightSolutionBlock) {
        Map<Integer, Integer> edgeSlotsToTableIndexMap = new HashMap<>();
        // Puts the left block at offset 0, then the right block offset by the left edge count,
        // which keeps the two key ranges from overlapping.
        addEdgeSlotMappings(subgraphMatchContext, leftSolutionBlock, edgeSlotsToTableIndexMap, 0);
        addEdgeSlotMappings(
                subgraphMatchContext,
                rightSolutionBlock,
                edgeSlotsToTableIndexMap,
                leftSolutionBlock.getEdgeSolutionSize());
        return edgeSlotsToTableIndexMap;
    }

    private static void addEdgeSlotMappings(
            SubgraphMatchContext subgraphMatchContext,
            SolutionBlock rightSolutionBlock,
            Map<Integer, Integer> edgeSlotsToTableIndexMap,
            int startSlot) {
        if (!rightSolutionBlock.isGlobalized()) {
            List<GmEdgeTable> edgeTables = rightSolutionBlock.getEdgeTables();
            for (int edgeSlot = 0; edgeSlot < rightSolutionBlock.getEdgeSolutionSize(); edgeSlot++) {
                edgeSlotsToTableIndexMap.put(edgeSlot + startSlot, subgraphMatchContext.getEdgeTableIndex(edgeTables.get(edgeSlot)));
            }
        }
    }

    public PrepareContextOverTwoSolutionBlocks(
            final SubgraphMatchContext subgraphMatchContext,
            SolutionBlock leftSolutionBlock,
            SolutionBlock rightSolutionBlock) {
        super(
                subgraphMatchContext,
                getVertexSlotsToIndexMap(subgraphMatchContext, leftSolutionBlock, rightSolutionBlock),
                getEdgeSlotsToIndexMap(subgraphMatchContext, leftSolutionBlock, rightSolutionBlock));
        forSubgraphMatchFilter(FilterType.GENERIC);
        // The assertion is only checked when assertions are enabled; accesses are prepared as
        // non-globalized here in either case.
        assert (!leftSolutionBlock.isGlobalized() && !rightSolutionBlock.isGlobalized());
        setGlobalizedAccesses(false);
    }
}
