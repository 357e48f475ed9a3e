package oracle.pgx.runtime.subgraphmatch.partialgraph;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.runtime.GmVertexTable;

/**
 * Inner helper class which stores a single partial neighborhood for each source vertex table. This is used any time
 * during a rpq computation when operations potentially run in parallel and generate per-vertex neighborhood sets per vertex table.
 * At the end of the operator, multiple PartialGraph's must be merged to build the complete PartialGraph or PartialNeighborhood.
 */
public final class PartialGraph {
    /**
     * Not synchronized: each instance is filled by a single worker thread and read only after the
     * parallel loop has finished.
     */
    private final Map<GmVertexTable, PartialNeighborhood> neighborhoodMaps = new HashMap<>();

    /**
     * Get all neighborhood maps separated per source vertex table
     *
     * @return a map of neighborhoods maps
     */
    public Map<GmVertexTable, PartialNeighborhood> getAllNeighborhoodMaps() {
        // Returns the live map, so callers may remove entries, as the per-thread cleanup does to
        // drop empty neighborhoods.
        return neighborhoodMaps;
    }

    /**
     * Get the PartialNeighborhood for the requested vertex table.
     * Creates a new partial neighborhood if it doesn't exist
     *
     * @param sourceTable
     *            the vertex table
     *
     * @return the partial neighborhood
     */
    public PartialNeighborhood getPartialNeighborhood(GmVertexTable sourceTable) {
        // A table is always present after this call, even if no adjacency is added to it later.
        return neighborhoodMaps.computeIfAbsent(sourceTable, t-> new PartialNeighborhood());
    }

}
