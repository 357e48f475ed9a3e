/*
 * Holds a path pattern of a query. The endpoints src and dst go to VertexPairConnection, while the
 * repeated sub-pattern, its hop bounds, the path-finding goal and kValue are kept here. Every
 * field is final and is only read back through its getter. The lists and the set are stored as
 * given, not copied, so later changes the caller makes to them show through the getters.
 */
package oracle.pgql.lang.ir;

import java.util.List;
import java.util.Set;

/**
 * A path pattern from src to dst: the repeated pattern (its vertices, connections and constraints),
 * walked between minHops and maxHops times (maxHops -1 is unbounded).
 */
public class QueryPath extends VertexPairConnection {

    private final List<QueryVertex> vertices;

    private final List<VertexPairConnection> connections;

    private final Set<QueryExpression> constraints;

    /**
     * Lower bound on how often the sub-pattern repeats; with maxHops it bounds the path, for
     * example minHops 1 and maxHops 3 allow one to three repetitions.
     */
    private final long minHops;

    private final long maxHops;

    private final PathFindingGoal pathFindingGoal;

    private final int kValue;

    public QueryPath(QueryVertex src, QueryVertex dst, String name, List<QueryVertex> vertices,
            List<VertexPairConnection> connections, Set<QueryExpression> constraints, long minHops, long maxHops,
            PathFindingGoal pathFindingGoal, int kValue) {
        super(src, dst, name);
        this.vertices = vertices;
        this.connections = connections;
        this.constraints = constraints;
        this.minHops = minHops;
        this.maxHops = maxHops;
        this.pathFindingGoal = pathFindingGoal;
        this.kValue = kValue;
    }

    public List<QueryVertex> getVertices() {
        return vertices;
    }

    public List<VertexPairConnection> getConnections() {
        return connections;
    }

    public Set<QueryExpression> getConstraints() {
        return constraints;
    }

    public long getMinHops() {
        return minHops;
    }

    public long getMaxHops() {
        return maxHops;
    }

    public PathFindingGoal getPathFindingGoal() {
        return pathFindingGoal;
    }

    public int getKValue() {
        return kValue;
    }

    @Override
    public VariableType getVariableType() {
        // Feeds QueryVariable.hashCode, so a path hashes apart from a vertex of the same name;
        // equals also separates them by class.
        return VariableType.PATH;
    }
}
