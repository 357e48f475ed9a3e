/*
 * Evaluates subgraph filters on the shared test graph and prints which vertices and edges survive.
 * SubgraphFilter.createFromGraphFilter prepares a vertex, edge or combined filter, evaluateOn
 * fills keep flags for vertices and edges, and keep turns those flags into a string. The tests
 * check how a vertex filter carries over to edges and how an edge filter carries over to its ends.
 * They also check how union and intersection merge two results.
 */
package oracle.pgx.filter.evaluation.subgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.StringJoiner;

import oracle.pgx.api.filter.BinaryGraphFilterOperation;
import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.filter.VertexFilter;
import oracle.pgx.filter.FilterTestGraph;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SubgraphFilterTest {

  private static GmGraphWithProperties graph;

  @BeforeAll
  static void start() throws Exception {
    PgxRuntime.start();
    graph = FilterTestGraph.build();
  }

  @AfterAll
  static void shutdown() {
    graph.close();
    PgxRuntime.shutdown();
  }

  /** @return the kept vertices and edges as "vertices | edges" */
  private static String keep(GraphFilter filter) {
    GmGraph g = graph.getGraph();
    SubgraphFilter subgraphFilter = SubgraphFilter.createFromGraphFilter(filter, FilterTestGraph.context(graph));
    // The result is closed once the string is built, so its keep flags are read only inside this
    // block.
    try (SubgraphFilterResult result = subgraphFilter.evaluateOn(g, DataStructureFactoryUtils.ON_HEAP_FACTORY)) {
      StringJoiner vertices = new StringJoiner(" ");
      StringJoiner edges = new StringJoiner(" ");
      for (int v = 0; v < g.numVertices(); v++) {
        if (result.getKeepVertex().get(v)) {
          vertices.add(Integer.toString(v));
        }
        // The out-edges of v occupy the ids from begin(v) up to begin(v + 1), and nodeIdx(e) gives
        // the other end, printed as v>destination.
        for (long e = g.begin(v); e < g.begin(v + 1); e++) {
          if (result.getKeepEdge().get(e)) {
            edges.add(v + ">" + g.nodeIdx(e));
          }
        }
      }
      return vertices + " | " + edges;
    }
  }

  @Test
  void vertexFilterKeepsTheEdgesBetweenKeptVertices() {
    // Edge 2>3 is dropped because vertex 3 fails the filter, though its source vertex 2 is kept.
    assertEquals("0 1 2 | 0>1 0>2 1>2", keep(new VertexFilter("vertex.age < 50")));
  }

  @Test
  void edgeFilterKeepsTheEndsOfKeptEdges() {
    assertEquals("0 2 3 | 0>2 2>3", keep(new EdgeFilter("edge.label() = 'likes'")));
  }

  @Test
  void unionAndIntersectionOfFilters() {
    GraphFilter young = new VertexFilter("vertex.age < 40");
    GraphFilter even = new VertexFilter("vertex.hasLabel('even')");
    // the results are merged: an edge is kept if one of the filters keeps it
    assertEquals("0 1 2 | 0>1 0>2", keep(new BinaryGraphFilterOperation(young, even, FilterType.UNION)));
    // Only vertex 0 passes both filters and no edge is kept, so the edge part after the bar is
    // empty.
    assertEquals("0 | ", keep(new BinaryGraphFilterOperation(young, even, FilterType.INTERSECTION)));
  }

  @Test
  void bipartiteSubgraphRefusesAVertexFilter() {
    assertThrows(RuntimeException.class, () -> SubgraphFilter.createForBipartiteSubgraph(
        new VertexFilter("true"), new boolean[] {true, false, true, false}, true));
  }
}
