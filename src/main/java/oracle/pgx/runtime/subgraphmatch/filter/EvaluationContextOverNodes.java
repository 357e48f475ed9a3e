/*
 * Lets filter expressions be evaluated against one vertex of one vertex table. The caller calls
 * set with a vertex id, and filter code then reads that id, the table index, degrees or property
 * existence through the overridden hooks. The table index is looked up once in the constructor
 * from the shared subgraph match context. Only the NODE reference type is answered: edge property
 * checks throw IllegalStateException and other reference types throw
 * UnsupportedOperationException.
 */
package oracle.pgx.runtime.subgraphmatch.filter;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;

public class EvaluationContextOverNodes extends SubgraphMatchEvaluationContext {

    private final GmVertexTable table;

    /**
     * Stays -1 until set is called, and getIdByRefType returns it unchanged, so a read before set
     * yields -1.
     */
    private int nodeId = -1;

    private int tableId = -1;

    public EvaluationContextOverNodes(SubgraphMatchContext subgraphMatchContext, GmVertexTable table) {
        super(subgraphMatchContext);
        this.table = table;
        this.tableId = subgraphMatchContext.getVertexTableIndex(table);
    }

    public GmVertexTable getVertexTable() {
        return table;
    }

    /**
     * Overwrites the id so one context can be reused across vertices; returning this lets a call
     * like set(5) be passed straight into evaluation.
     */
    public EvaluationContextOverNodes set(int nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    @Override
    public boolean nodeHasProperty(int tableIndex, int nodeId, String name) {
        // The check uses only the table index and name, so it tells whether the table has such a
        // property, not whether this vertex holds a value; nodeId is not used.
        assert(table == subgraphMatchContext.getVertexTableFromIndex(tableIndex));
        // TODO badly inefficient and error-prone. In this case we want to check only for properties of the local
        // PropertyContainers
        return subgraphMatchContext.getVertexPropertyDescriptor(tableIndex, name) != null;
    }

    @Override
    public boolean edgeHasProperty(int tableIndex, long edgeId, String name) {
        throw new IllegalStateException("can not try to access edge properties from evaluation context over vertices");
    }

    @Override
    public long getOutDegree(RefType refType, int tableIndex, int nodeId) {
        // The nodeId argument is used directly; refType and the table are checked only by
        // assertions.
        assert(refType == RefType.NODE);
        assert(table == subgraphMatchContext.getVertexTableFromIndex(tableIndex));
        return table.outDegree(nodeId);
    }

    @Override
    public long getInDegree(RefType refType, int tableIndex, int nodeId) {
        assert(refType == RefType.NODE);
        assert(table == subgraphMatchContext.getVertexTableFromIndex(tableIndex));
        return table.inDegree(nodeId);
    }

    @Override
    public int getTableIdByRefType(RefType refType, int index) {
        // The index argument is ignored, since only one vertex is bound.
        switch (refType) {
        case NODE:
            return tableId;
        default:
            throw new UnsupportedOperationException(ErrorMessages.getMessage("FILTER_UNSUPPORTED_REF_TYPE",
                    new Object[]{refType}));
        }
    }

    @Override
    public long getIdByRefType(RefType refType, int index) {
        switch (refType) {
        case NODE:
            return nodeId;
        default:
            throw new UnsupportedOperationException(ErrorMessages.getMessage("FILTER_UNSUPPORTED_REF_TYPE",
                    new Object[]{refType}));
        }
    }
}
