/*
 * Fixes the traversal direction of Bfs to Direction.BOTH so edges are followed either way, and
 * forwards every other argument unchanged. One constructor takes a plain graph and the other a
 * graph with properties.
 */
package oracle.pgx.runtime.bfs;

import oracle.pgx.common.types.Direction;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public abstract class UndirectedBfs extends Bfs {

  public UndirectedBfs(GmGraph graph,
      boolean saveChild,
      boolean saveParentVertex,
      boolean saveParentEdge,
      DataStructureFactory dataStructureFactory,
      RuntimeConfig config) {
    super(graph, Direction.BOTH, saveChild, saveParentVertex, saveParentEdge, dataStructureFactory, config);
  }

  public UndirectedBfs(GmGraphWithProperties graph,
      boolean saveChild,
      boolean saveParentVertex,
      boolean saveParentEdge,
      DataStructureFactory dataStructureFactory,
      RuntimeConfig config) {
    super(graph, Direction.BOTH, saveChild, saveParentVertex, saveParentEdge, dataStructureFactory, config);
  }
}
