package oracle.pgx.runtime.subgraphmatch.filter;

import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;

/**
 * Filter evaluation context for a single candidate edge; only SRC, DST and EDGE references can be
 * resolved, and vertex properties are rejected.
 */
public class EvaluationContextOverEdges extends SubgraphMatchEvaluationContext {

    private final GmEdgeTable table;

    private final int tableId;

    private final GmVertexTable sourceTable;

    private final int sourceTableId;

    private final GmVertexTable destinationTable;

    private final int destinationTableId;

    /**
     * -1 until set() is called.
     */
    private long edgeId = -1;

    /**
     * Table indices are looked up once here so that per-edge evaluation needs no lookup.
     */
    public EvaluationContextOverEdges(SubgraphMatchContext subgraphMatchContext, GmEdgeTable table) {
        super(subgraphMatchContext);
        this.table = table;
        this.tableId = subgraphMatchContext.getEdgeTableIndex(table);
        this.sourceTable = table.getSourceTable();
        this.sourceTableId = subgraphMatchContext.getVertexTableIndex(sourceTable);
        this.destinationTable = table.getDestinationTable();
        this.destinationTableId = subgraphMatchContext.getVertexTableIndex(destinationTable);
    }

    public GmEdgeTable getEdgeTable() {
        return table;
    }

    /**
     * Returns this so one context can be reused across edges by chaining set(id) into the
     * evaluation call.
     */
    public EvaluationContextOverEdges set(long edgeId) {
        this.edgeId = edgeId;
        return this;
    }

    @Override
    public boolean nodeHasProperty(int tableIndex, int nodeId, String name) {
        throw new IllegalStateException("can not try to access vertex properties from evaluation context over edges");
    }

    @Override
    public boolean edgeHasProperty(int tableIndex, long edgeId, String name) {
        assert (table == subgraphMatchContext.getEdgeTableFromIndex(tableIndex));
        // TODO badly inefficient and error-prone. In this case we want to check only for properties of the local
        // PropertyContainers
        return subgraphMatchContext.getEdgePropertyDescriptor(tableIndex, name) != null;
    }

    /**
     * nodeId is used as given; refType only decides whether the source or destination vertex table
     * answers the degree query.
     */
    @Override
    public long getOutDegree(RefType refType, int tableIndex, int nodeId) {
        // note that even though we take a reference and an ID as parameter,
        // we need the reference type to get the correct table. The reason is that
        // the subgraph matching evaluation contexts always return either src, dst or edge
        // so the reference type is not needed for the nodeId
        switch(refType) {
        case SRC:
            assert(sourceTable == subgraphMatchContext.getVertexTableFromIndex(tableIndex));
            return sourceTable.outDegree(nodeId);
        case DST:
            assert(destinationTable == subgraphMatchContext.getVertexTableFromIndex(tableIndex));
            return destinationTable.outDegree(nodeId);
        default:
            throw new IllegalEnumConstantException(refType);
        }
    }

    @Override
    public long getInDegree(RefType refType, int tableIndex, int nodeId) {
        switch(refType) {
        case SRC:
            assert(sourceTable == subgraphMatchContext.getVertexTableFromIndex(tableIndex));
            return sourceTable.inDegree(nodeId);
        case DST:
            assert(destinationTable == subgraphMatchContext.getVertexTableFromIndex(tableIndex));
            return destinationTable.inDegree(nodeId);
        default:
            throw new IllegalEnumConstantException(refType);
        }
    }

    @Override
    public int getTableIdByRefType(RefType refType, int index) {
        switch (refType) {
        case SRC:
            return sourceTableId;
        case DST:
            return destinationTableId;
        case EDGE:
            return tableId;
        default:
            throw new UnsupportedOperationException(ErrorMessages.getMessage("FILTER_UNSUPPORTED_REF_TYPE",
                    new Object[]{refType}));
        }
    }

    /**
     * Only the edge id is held here; SRC and DST ids are looked up from it in the edge table.
     */
    @Override
    public long getIdByRefType(RefType refType, int index) {
        switch (refType) {
        case SRC:
            return table.getEdgeSource(edgeId);
        case DST:
            return table.getEdgeDestination(edgeId);
        case EDGE:
            return edgeId;
        default:
            throw new UnsupportedOperationException(ErrorMessages.getMessage("FILTER_UNSUPPORTED_REF_TYPE",
                    new Object[]{refType}));
        }
    }
}
