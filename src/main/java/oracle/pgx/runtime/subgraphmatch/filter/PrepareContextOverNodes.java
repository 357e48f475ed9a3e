/*
 * Prepares a generic filter over a single new vertex. The vertex slot map holds only the
 * new-vertex key bound to the given table's index, the edge map is empty, and accesses are not
 * globalized.
 */
package oracle.pgx.runtime.subgraphmatch.filter;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;

public class PrepareContextOverNodes extends SubgraphMatchFilterPrepareContext {

    /**
     * The key is NEW_VERTEX_INDEX (-1). A null table still adds that key, with a null value.
     */
    static Map<Integer, Integer> getVertexSlotsToIndexMap(SubgraphMatchContext subgraphMatchContext, GmVertexTable newVertexTable) {
        Map<Integer, Integer> vertexSlotsToTableIndexMap = new HashMap<>();
        vertexSlotsToTableIndexMap.put(
                SubgraphMatchEvaluationContext.NEW_VERTEX_INDEX,
                newVertexTable != null ? subgraphMatchContext.getVertexTableIndex(newVertexTable) : null);
        return vertexSlotsToTableIndexMap;
    }

    public PrepareContextOverNodes(final SubgraphMatchContext subgraphMatchContext, GmVertexTable table) {
        super(subgraphMatchContext, getVertexSlotsToIndexMap(subgraphMatchContext, table), new HashMap<>());
        forSubgraphMatchFilter(FilterType.GENERIC);
        setGlobalizedAccesses(false);
    }
}
