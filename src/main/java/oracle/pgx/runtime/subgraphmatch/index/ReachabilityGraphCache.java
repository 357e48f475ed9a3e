package oracle.pgx.runtime.subgraphmatch.index;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;

import oracle.pgql.lang.ir.QueryPath;
import oracle.pgx.common.Measurable;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.util.UnsafeUtils;

/**
 * Reachability graphs kept in least-recently-used order, with the head evicted first. Graphs that
 * are still in use are never evicted.
 */
public class ReachabilityGraphCache implements Measurable, AutoCloseable {

  private final LinkedList<CachedReachabilityGraph> cache;
  private static final int THRESHOLD = 4;

  public ReachabilityGraphCache() {
    cache = new LinkedList<>();
  }

  public CachedReachabilityGraph getGraph(QueryPath queryPath) {
    synchronized (this) {
      Iterator<CachedReachabilityGraph> it = this.cache.iterator();
      while (it.hasNext()) {
        CachedReachabilityGraph cachedGraph = it.next();
        // Two paths match when their vertices, connections and constraints are all equal. The
        // path's other fields do not affect the match.
        if (sameReachabilityGraph(cachedGraph.getQueryPath(), queryPath)) {
          // Moves this graph to the tail so the least recently used graphs are evicted first.
          it.remove();
          cache.add(cachedGraph);
          return cachedGraph;
        }
      }
      // Returning the graph does not increment its usage count. The caller must call
      // incrementUsageCount itself.
      return null;
    }
  }

  public CachedReachabilityGraph addGraph(QueryPath queryPath, GmGraph graph,
      Map<GmVertexTable, GmVertexTable> vertexTablesMapping) {
    synchronized (this) {
      // Evict enough unused entries until we guarantee that we will have space later for THRESHOLD number of graphs of this size in memory.
      // Ideally, we should define THRESHOLD relative to the maximum off-heap space instead of an absolute threshold.
      Optional<CachedReachabilityGraph> graphToRemove = getGraphToRemove();
      // Example: for a 1 GB graph, unused graphs are evicted until at least 4 GB of off-heap
      // memory is free, or until no unused graph remains. The new graph is then added anyway.
      while (graphToRemove.isPresent()
          && UnsafeUtils.getAvailableOffHeapMemory() < graph.getSizeInBytes() * THRESHOLD) {
        // The graph is removed from the list before it is closed, so a later lookup can never
        // return a closed graph.
        cache.remove(graphToRemove.get());
        graphToRemove.get().close();
        graphToRemove = getGraphToRemove();
      }
      CachedReachabilityGraph cachedGraph = new CachedReachabilityGraph(queryPath, graph, vertexTablesMapping);
      cache.add(cachedGraph);
      return cachedGraph;
    }
  }

  public void incrementUsageCount(CachedReachabilityGraph cachedGraph) {
    synchronized (this) {
      cachedGraph.incrementUsageCount();
    }
  }

  public void decrementUsageCount(CachedReachabilityGraph cachedGraph) {
    synchronized (this) {
      cachedGraph.decrementUsageCount();
    }
  }

  @Override
  public long getSizeInBytes() {
    // This sum is synchronized, so it never sees the list while another thread is changing it.
    synchronized (this) {
      return cache.stream().mapToLong(x -> x.getGraph().getSizeInBytes()).sum();
    }
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(cache);
  }

  private static boolean sameReachabilityGraph(QueryPath a, QueryPath b) {
    return a.getVertices().equals(b.getVertices())
        && a.getConnections().equals(b.getConnections())
        && a.getConstraints().equals(b.getConstraints());
  }

  private Optional<CachedReachabilityGraph> getGraphToRemove() {
    // Takes the oldest unused graph in LRU order.
    return cache.stream().filter(it -> !it.isUsed()).findFirst();
  }
}
