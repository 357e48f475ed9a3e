/*
 * Prepares a generic filter over a single new edge. The edge slot map holds only the new-edge key
 * bound to the given table's index, the vertex map is empty, and accesses are not globalized.
 */
package oracle.pgx.runtime.subgraphmatch.filter;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;

public class PrepareContextOverEdges extends SubgraphMatchFilterPrepareContext {

    /**
     * The key is NEW_EDGE_1_INDEX (-1). With a null table the key is still present but maps to
     * null, since HashMap accepts null values.
     */
    static Map<Integer, Integer> getEdgeSlotsToIndexMap(SubgraphMatchContext subgraphMatchContext, GmEdgeTable newEdgeTable) {
        Map<Integer, Integer> vertexSlotsToTableIndexMap = new HashMap<>();
        vertexSlotsToTableIndexMap.put(
                SubgraphMatchEvaluationContext.NEW_EDGE_1_INDEX,
                newEdgeTable != null ? subgraphMatchContext.getEdgeTableIndex(newEdgeTable) : null);
        return vertexSlotsToTableIndexMap;
    }

    public PrepareContextOverEdges(SubgraphMatchContext subgraphMatchContext, GmEdgeTable table) {
        super(subgraphMatchContext, new HashMap<>(), getEdgeSlotsToIndexMap(subgraphMatchContext, table));
        forSubgraphMatchFilter(FilterType.GENERIC);
        setGlobalizedAccesses(false);
    }
}
