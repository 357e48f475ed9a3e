package oracle.pgx.runtime.commonneighbor;

/**
 * Marker for local common neighbor context objects.
 * @see IndexedCommonNeighborIterator
 */
public interface LocalCommonNeighborContext {
}
