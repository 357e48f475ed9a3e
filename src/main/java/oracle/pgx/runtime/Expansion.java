package oracle.pgx.runtime;

import oracle.pgql.lang.ir.QueryVertex;

/**
 * One step of a pattern, from a source vertex to a destination vertex, with the number of vertices
 * that can match each end and the number of matches of the step (its cardinality).
 */
public class Expansion {

    /**
     * Only the destination vertex is kept; the source is represented just by its match count.
     */
    private final QueryVertex dstNode;

    private final long numberOfMatchingSrcVertices;

    private final long numberOfMatchingDstVertices;

    private final long cardinality;

    /**
     * The counts and cardinality are stored as given, without checks.
     */
    public Expansion(QueryVertex dstNode, long numberOfMatchingSrcVertices,
            long numberOfMatchingDstVertices, long cardinality) {
        this.dstNode = dstNode;
        this.numberOfMatchingSrcVertices = numberOfMatchingSrcVertices;
        this.numberOfMatchingDstVertices = numberOfMatchingDstVertices;
        this.cardinality = cardinality;
    }

    public QueryVertex getDstNode() {
        return dstNode;
    }

    /**
     * Returns the number of vertices that can match the source end if srcMatched, else the destination end.
     */
    public long getNumberOfMatchingVertices(boolean srcMatched) {
        // If true, this is the count for the already matched source end; if false, for the
        // destination end.
        return srcMatched ? numberOfMatchingSrcVertices : numberOfMatchingDstVertices;
    }

    public long getCardinality() {
        return cardinality;
    }
}
