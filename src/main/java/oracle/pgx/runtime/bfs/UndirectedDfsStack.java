package oracle.pgx.runtime.bfs;

/**
 * Interface for {@link DfsStack}s of undirected graphs.
 * It lets the traversal context follow the current edge in reverse direction.
 */
public interface UndirectedDfsStack {

  /**
   * @return {@code true} if the current edge is the reverse edge, {@code false} otherwise.
   */
  boolean isCurrentEdgeReverse();

}
