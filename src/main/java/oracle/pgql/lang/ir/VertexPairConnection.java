package oracle.pgql.lang.ir;

/**
 * A connection between two vertices of a graph pattern: an edge or a path.
 */
public abstract class VertexPairConnection extends QueryVariable {

    private final QueryVertex src;

    private final QueryVertex dst;

    /**
     * src and dst take no part in equality or hash; only class and name do.
     */
    protected VertexPairConnection(QueryVertex src, QueryVertex dst, String name) {
        super(name);
        this.src = src;
        this.dst = dst;
    }

    public QueryVertex getSrc() {
        return src;
    }

    public QueryVertex getDst() {
        return dst;
    }
}
