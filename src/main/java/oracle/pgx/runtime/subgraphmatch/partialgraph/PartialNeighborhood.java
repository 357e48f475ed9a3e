package oracle.pgx.runtime.subgraphmatch.partialgraph;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.runtime.GmVertexTable;

/**
 * Inner helper class which stores the partial neighborhood sets per vertex of a single vertex table.
 */
public class PartialNeighborhood {
    /**
     * Keyed by destination table; each inner map goes from source vertex index to the set of
     * reachable destination vertex indices.
     */
    private final Map<GmVertexTable, Int2ObjectMap<IntSet>> adjacencyLists = new HashMap<>();

    /**
     * Set the neighbors of a vertex in the given destination vertex table
     *
     * @param destinationTable
     *            the vertex table of the neighbors
     * @param vertex
     *            the vertex
     * @param newNeighbors
     *            the set of neighbors to add
     */
    public void add(GmVertexTable destinationTable, int vertex, IntSet newNeighbors) {
        // Creates the destination table's map on first use, so an empty set still leaves an entry
        // behind.
        Int2ObjectMap<IntSet> adjacencyList = getAdjacencyList(destinationTable);
        // Replaces, does not merge: a second call for the same vertex and table drops the earlier
        // set. Callers rely on each vertex being added once per thread.
        adjacencyList.put(vertex, newNeighbors);
    }

    /**
     * Get the neighborhood sets map
     *
     * @return the map of neighborhood sets
     */
    public Map<GmVertexTable, Int2ObjectMap<IntSet>> getAllAdjacencyLists() {
        // Live map; an empty result here is what marks the neighborhood as unused.
        return adjacencyLists;
    }

    /**
     * Get the neighborhood sets for the destination vertex table, creating them if they don't exist
     *
     * @param destinationTable
     *            the destination vertex table
     *
     * @return the map of neighborhood sets
     */
    public Int2ObjectMap<IntSet> getAdjacencyList(GmVertexTable destinationTable) {
        return adjacencyLists.computeIfAbsent(destinationTable, t -> new Int2ObjectOpenHashMap<>());
    }
}
