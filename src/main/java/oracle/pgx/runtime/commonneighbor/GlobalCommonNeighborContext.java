package oracle.pgx.runtime.commonneighbor;

/**
 * Context that is shared between all {@link LocalCommonNeighborContext}s.
 * It is required to calculate common neighbor of underlying graph.
 */
public interface GlobalCommonNeighborContext {

}
