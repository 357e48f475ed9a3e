/*
 * Holds a graph built for one query path, its map from old to new vertex tables plus the inverse,
 * and a usage count. The cache creates these entries, changes the count under its own lock, evicts
 * only entries whose count is zero, and calls close to release the graph.
 */
package oracle.pgx.runtime.subgraphmatch.index;

import java.util.HashMap;
import java.util.Map;

import oracle.pgql.lang.ir.QueryPath;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;

public class CachedReachabilityGraph implements MemoryResource {

  private final QueryPath queryPath;
  private final GmGraph graph;
  private final Map<GmVertexTable, GmVertexTable> oldVertexTablesToNewVertexTablesMapping;
  private final Map<GmVertexTable, GmVertexTable> newVertexTablesToOldVertexTablesMapping;
  private int usageCount;

  public CachedReachabilityGraph(
      QueryPath queryPath,
      GmGraph graph,
      Map<GmVertexTable, GmVertexTable> vertexTablesMapping) {
    this.queryPath = queryPath;
    this.graph = graph;
    this.oldVertexTablesToNewVertexTablesMapping = vertexTablesMapping;
    // Built once by inverting the given map; if two old tables map to the same new table, only the
    // entry visited last stays in the inverse.
    this.newVertexTablesToOldVertexTablesMapping = new HashMap<>();
    for (Map.Entry<GmVertexTable, GmVertexTable> entry : this.oldVertexTablesToNewVertexTablesMapping
        .entrySet()) {
      newVertexTablesToOldVertexTablesMapping.put(entry.getValue(), entry.getKey());
    }
    // Starts at one, so a newly added graph counts as in use by its creator and is never evicted
    // until decremented.
    this.usageCount = 1;
  }

  public QueryPath getQueryPath() {
    return queryPath;
  }

  public GmGraph getGraph() {
    return graph;
  }

  public Map<GmVertexTable, GmVertexTable> getVertexTablesMapping() {
    return oldVertexTablesToNewVertexTablesMapping;
  }

  public Map<GmVertexTable, GmVertexTable> getReverseVertexTablesMapping() {
    return newVertexTablesToOldVertexTablesMapping;
  }

  // methods below must be called synchronized by ReachabilityGraphCache

  protected void incrementUsageCount() {
    this.usageCount++;
  }

  protected void decrementUsageCount() {
    this.usageCount--;
    assert usageCount >= 0 : this.usageCount;
  }

  protected boolean isUsed() {
    return this.usageCount > 0;
  }

  @Override
  public void close() {
    graph.close();
  }
}
