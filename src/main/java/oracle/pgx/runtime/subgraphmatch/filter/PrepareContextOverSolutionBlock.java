/*
 * Builds the prepare context for a filter evaluated over rows of one solution block, optionally
 * together with a new vertex and up to two new edges being matched. Both slot maps link a slot
 * number to the index the match context gives that slot's table. Block slots use their own
 * positions from 0 upward, and new elements use the negative reserved keys. Every constructor
 * overload funnels into the five-argument one, passing null for absent elements.
 */
package oracle.pgx.runtime.subgraphmatch.filter;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.List;
import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

public class PrepareContextOverSolutionBlock extends SubgraphMatchFilterPrepareContext {

    static Map<Integer, Integer> getVertexSlotsToIndexMap(SubgraphMatchContext subgraphMatchContext, SolutionBlock solutionBlock,
                                                           GmVertexTable newVertexTable) {
        // Uses a fastutil map with primitive int keys and values, so every put here stores a plain
        // int.
        Int2IntOpenHashMap vertexSlotsToTableIndexMap = new Int2IntOpenHashMap();
        // A globalized block gets no per-slot entries; the constructor turns on globalized
        // accesses for it instead. Example: a non-globalized block with vertex tables A and B plus
        // new table C gives {0: index of A, 1: index of B, -1: index of C}.
        if (!solutionBlock.isGlobalized()) {
            List<GmVertexTable> vertexTables = solutionBlock.getVertexTables();
            // getVertexTables must hold at least one table per node slot, in slot order.
            for (int vertexSlot = 0; vertexSlot < solutionBlock.getNodeSolutionSize(); vertexSlot++) {
                vertexSlotsToTableIndexMap.put(vertexSlot, subgraphMatchContext.getVertexTableIndex(vertexTables.get(vertexSlot)));
            }
        }
        if (newVertexTable != null) {
            vertexSlotsToTableIndexMap.put(
                    SubgraphMatchEvaluationContext.NEW_VERTEX_INDEX,
                    subgraphMatchContext.getVertexTableIndex(newVertexTable));
        }
        return vertexSlotsToTableIndexMap;
    }

    static Map<Integer, Integer> getEdgeSlotsToIndexMap(SubgraphMatchContext subgraphMatchContext, SolutionBlock solutionBlock,
                                                         GmEdgeTable newEdgeTable1, GmEdgeTable newEdgeTable2) {
        Int2IntOpenHashMap edgeSlotsToTableIndexMap = new Int2IntOpenHashMap();
        if (!solutionBlock.isGlobalized()) {
            List<GmEdgeTable> edgeTables = solutionBlock.getEdgeTables();
            for (int edgeSlot = 0; edgeSlot < solutionBlock.getEdgeSolutionSize(); edgeSlot++) {
                edgeSlotsToTableIndexMap.put(edgeSlot, subgraphMatchContext.getEdgeTableIndex(edgeTables.get(edgeSlot)));
            }
        }
        // The two new edges get separate negative keys, -1 and -2, so they collide neither with
        // each other nor with block slots.
        if (newEdgeTable1 != null) {
            edgeSlotsToTableIndexMap.put(
                    SubgraphMatchEvaluationContext.NEW_EDGE_1_INDEX,
                    subgraphMatchContext.getEdgeTableIndex(newEdgeTable1));
        }
        if (newEdgeTable2 != null) {
            edgeSlotsToTableIndexMap.put(
                    SubgraphMatchEvaluationContext.NEW_EDGE_2_INDEX,
                    subgraphMatchContext.getEdgeTableIndex(newEdgeTable2));
        }

        return edgeSlotsToTableIndexMap;
    }

    public PrepareContextOverSolutionBlock(final SubgraphMatchContext subgraphMatchContext, SolutionBlock solutionBlock) {
        this(subgraphMatchContext, solutionBlock, null, null, null);
    }

    public PrepareContextOverSolutionBlock(final SubgraphMatchContext subgraphMatchContext, SolutionBlock solutionBlock,
                                            GmVertexTable newVertexTable) {
        this(subgraphMatchContext, solutionBlock, newVertexTable, null, null);
    }

    public PrepareContextOverSolutionBlock(final SubgraphMatchContext subgraphMatchContext, SolutionBlock solutionBlock,
                                            GmEdgeTable newEdgeTable) {
        // Routes through the four-argument edge overload, so a single new edge lands under the
        // first new-edge key.
        this(subgraphMatchContext, solutionBlock, newEdgeTable, null);
    }

    public PrepareContextOverSolutionBlock(final SubgraphMatchContext subgraphMatchContext, SolutionBlock solutionBlock,
                                            GmEdgeTable newEdgeTable1, GmEdgeTable newEdgeTable2) {
        this(subgraphMatchContext, solutionBlock, null, newEdgeTable1, newEdgeTable2);
    }

    public PrepareContextOverSolutionBlock(final SubgraphMatchContext subgraphMatchContext, SolutionBlock solutionBlock,
                                            GmVertexTable newVertexTable, GmEdgeTable newEdgeTable) {
        this(subgraphMatchContext, solutionBlock, newVertexTable, newEdgeTable, null);
    }

    public PrepareContextOverSolutionBlock(final SubgraphMatchContext subgraphMatchContext, SolutionBlock solutionBlock,
                                            GmVertexTable newVertexTable, GmEdgeTable newEdgeTable1, GmEdgeTable newEdgeTable2) {
        super(subgraphMatchContext, getVertexSlotsToIndexMap(subgraphMatchContext, solutionBlock, newVertexTable),
                getEdgeSlotsToIndexMap(subgraphMatchContext, solutionBlock, newEdgeTable1, newEdgeTable2));
        // Sets the generic filter type here; the evaluator factory re-applies
        // forSubgraphMatchFilter with the filter's own type.
        forSubgraphMatchFilter(FilterType.GENERIC);
        // Follows the block's globalized flag, which also decided above whether per-slot entries
        // were added.
        setGlobalizedAccesses(solutionBlock.isGlobalized());
    }
}
