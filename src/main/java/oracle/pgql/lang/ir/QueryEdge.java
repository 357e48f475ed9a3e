package oracle.pgql.lang.ir;

/**
 * An edge of a graph pattern; an undirected edge matches in both directions.
 */
public class QueryEdge extends VertexPairConnection {

    /**
     * When false, src and dst only name the two ends and give no direction to follow.
     */
    private final boolean directed;

    public QueryEdge(QueryVertex src, QueryVertex dst, String name, boolean directed) {
        super(src, dst, name);
        this.directed = directed;
    }

    public boolean isDirected() {
        return directed;
    }

    @Override
    public VariableType getVariableType() {
        return VariableType.EDGE;
    }
}
