/*
 * Receives each common neighbor found and its two edge positions.
 */
package oracle.pgx.runtime.commonneighbor;

public interface CommonNeighborContext {

  void next(final int commonNeighbor);

  void nextFull(int commonNeighbor, long edgeId1, long edgeId2);
}
