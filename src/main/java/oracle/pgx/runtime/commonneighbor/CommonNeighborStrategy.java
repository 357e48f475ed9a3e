/*
 * Creates the contexts for a common neighbor iteration: a global one, then local ones that take it
 * as input.
 */
package oracle.pgx.runtime.commonneighbor;

import oracle.pgx.config.RuntimeConfig;

public interface CommonNeighborStrategy {

  GlobalCommonNeighborContext prepareCommonNeighborIterationGlobal();

  LocalCommonNeighborContext prepareCommonNeighborIterationLocal(
      CommonNeighborContext dstContext,
      GlobalCommonNeighborContext globalContext,
      RuntimeConfig config);
}
