/*
 * Base evaluation context for subgraph-match filters. It holds the match context and answers
 * degree and property-existence questions by resolving a table index through it. It also defines
 * the reserved slot keys shared with the prepare contexts.
 */
package oracle.pgx.runtime.subgraphmatch.filter;

import oracle.pgx.filter.evaluation.AbstractGraphEvaluationContext;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;

public abstract class SubgraphMatchEvaluationContext extends AbstractGraphEvaluationContext {

    public static final int SOLUTION_POS_INDEX = Integer.MIN_VALUE;
    /**
     * The new vertex and the first new edge both use -1, which works because vertex slots and edge
     * slots live in separate maps; block slots start at 0.
     */
    public static final int NEW_VERTEX_INDEX = -1;
    public static final int NEW_EDGE_1_INDEX = -1;
    public static final int NEW_EDGE_2_INDEX = -2;

    public static final int UNBOUND_VERTEX_TABLE = -1;
    public static final int UNBOUND_EDGE_TABLE = -1;

    protected final SubgraphMatchContext subgraphMatchContext;

    /**
     * Leaves both the graph and the match context null, so the degree and property methods below
     * cannot be used on an instance built this way.
     */
    public SubgraphMatchEvaluationContext() {
        super(null);
        this.subgraphMatchContext = null;
    }

    public SubgraphMatchEvaluationContext(final SubgraphMatchContext subgraphMatchContext) {
        super(subgraphMatchContext.getGraph());
        this.subgraphMatchContext = subgraphMatchContext;
    }

    @Override
    public long getOutDegree(RefType refType, int tableId, int nodeId) {
        // Only vertices have degrees here, which the assertion checks when assertions are enabled.
        // nodeId is looked up within the table resolved from tableId.
        assert (refType == RefType.NODE);
        GmVertexTable table = this.subgraphMatchContext.getVertexTableFromIndex(tableId);
        return table.outDegree(nodeId);
    }

    @Override
    public long getInDegree(RefType refType, int tableId, int nodeId) {
        assert (refType == RefType.NODE);
        GmVertexTable table = this.subgraphMatchContext.getVertexTableFromIndex(tableId);
        return table.inDegree(nodeId);
    }

    @Override
    public boolean nodeHasProperty(int vertexTableIndex, int nodeId, String name) {
        // Answers from the table's property descriptors alone, so the result is the same for every
        // node of that table; the node id is not consulted.
        return this.subgraphMatchContext.getVertexPropertyDescriptor(vertexTableIndex, name) != null;
    }

    @Override
    public boolean edgeHasProperty(int edgeTableIndex, long edgeId, String name) {
        return this.subgraphMatchContext.getEdgePropertyDescriptor(edgeTableIndex, name) != null;
    }

    public SubgraphMatchContext getSubgraphMatchContext() {
        return subgraphMatchContext;
    }
}
