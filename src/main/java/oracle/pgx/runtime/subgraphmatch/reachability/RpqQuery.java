/*
 * Holds an RPQ as three parallel arrays of unprepared vertex filters, edge filters and directions,
 * and reports whether any step is directed.
 */
package oracle.pgx.runtime.subgraphmatch.reachability;

import oracle.pgx.common.types.Direction;
import oracle.pgx.filter.nodes.FilterNode;

/**
 * An RPQ query is represented as three arrays, namely, vertex filters, edge filters, and directions.
 */
public class RpqQuery {

    public final FilterNode[] unpreparedVertexFilters;
    public final FilterNode[] unpreparedEdgeFilters;
    public final Direction[] directions;

    public RpqQuery(FilterNode[] vertexFilters, FilterNode[] edgeFilters, Direction[] directions) {
        this.unpreparedVertexFilters = vertexFilters;
        this.unpreparedEdgeFilters = edgeFilters;
        this.directions = directions;
    }

    /**
     * Returns true at the first direction other than BOTH; an empty directions array gives false.
     */
    public boolean hasDirectedEdge() {
        for (Direction d : directions) {
            if (d != Direction.BOTH) {
                return true;
            }
        }
        return false;
    }
}
