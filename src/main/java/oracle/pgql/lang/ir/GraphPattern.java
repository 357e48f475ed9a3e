/*
 * Holds the three parts of a MATCH pattern as sets given by the caller. The getters return those
 * same set objects, not copies, so a change made through a getter shows in this pattern.
 */
package oracle.pgql.lang.ir;

import java.util.Set;

/**
 * The MATCH clause: vertices, the edges and paths between them, and the WHERE constraints.
 */
public class GraphPattern {

    private final Set<QueryVertex> vertices;

    /**
     * These are edges and paths alike; PgqlUtils adds them straight into a set of query variables,
     * so each connection is also a query variable.
     */
    private final Set<VertexPairConnection> connections;

    private final Set<QueryExpression> constraints;

    public GraphPattern(Set<QueryVertex> vertices, Set<VertexPairConnection> connections,
            Set<QueryExpression> constraints) {
        this.vertices = vertices;
        this.connections = connections;
        this.constraints = constraints;
    }

    public Set<QueryVertex> getVertices() {
        return vertices;
    }

    public Set<VertexPairConnection> getConnections() {
        return connections;
    }

    public Set<QueryExpression> getConstraints() {
        return constraints;
    }
}
