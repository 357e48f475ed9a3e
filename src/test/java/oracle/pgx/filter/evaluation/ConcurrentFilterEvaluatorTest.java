/*
 * Runs vertex, edge and path-finding filters on FilterTestGraph and compares which elements each
 * one keeps. The runtime is started before the graph is built and shut down after the graph is
 * closed, once for all tests, so every test shares the same graph.
 */
package oracle.pgx.filter.evaluation;

import static oracle.pgx.filter.FilterTestGraph.edges;
import static oracle.pgx.filter.FilterTestGraph.vertices;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.pgx.api.filter.PathFindingFilter;
import oracle.pgx.api.filter.VertexFilter;
import oracle.pgx.filter.FilterTestGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.PgxRuntime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConcurrentFilterEvaluatorTest {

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

  @Test
  void vertexFilter() {
    assertEquals("1 2 3", vertices(graph, "vertex.age > 30"));
    assertEquals("1", vertices(graph, "vertex.name = 'bob'"));
    assertEquals("0", vertices(graph, "vertex.outDegree() > 1"));
    assertEquals("0 1 3", vertices(graph, "vertex.inDegree() == 1"));
    assertEquals("0 2", vertices(graph, "vertex.hasLabel('even')"));
    // Arithmetic follows the usual precedence: 35 * 2 - 10 is 60, which is not above 60, so bob
    // drops out.
    assertEquals("2 3", vertices(graph, "vertex.age * 2 - 10 > 60"));
    // Integer division truncates, so the ages 25, 35, 45 and 55 give 2, 3, 4 and 5, and only the
    // even quotients keep ann and carl.
    assertEquals("0 2", vertices(graph, "vertex.age / 10 % 2 = 0"));
    assertEquals("2 3", vertices(graph, "-vertex.age < -40"));
    // Dividing by 10.0 keeps the fraction: only 35 gives 3.5, which lies between floor 3 and ceil
    // 4.
    assertEquals("1", vertices(graph, "floor(vertex.age / 10.0) = 3 && ceil(vertex.age / 10.0) = 4"));
    assertEquals("1", vertices(graph, "cast(vertex.age as string) = '35'"));
    assertEquals("2", vertices(graph, "cast('45' as integer) = vertex.age"));
    assertEquals("0 3", vertices(graph, "vertex.name in ('ann', 'dora')"));
    assertEquals("1 2", vertices(graph, "vertex.age not in (25, 55)"));
    assertEquals("1 2", vertices(graph, "regex(vertex.name, 'b.*|c.*')"));
    assertEquals("0 1 2 3", vertices(graph, "vertex.name is not null"));
    assertEquals("2 3", vertices(graph, "vertex.born > date '1971-06-01'"));
    assertEquals("2", vertices(graph, "extract(year from vertex.born) = 1972"));
    assertEquals("2", vertices(graph, "id(vertex) = 2"));
    assertEquals("0 3", vertices(graph, "not (vertex.age >= 30 and vertex.age < 50)"));
  }

  @Test
  void edgeFilter() {
    assertEquals("1>2 2>3 3>0", edges(graph, "edge.weight >= 3.0"));
    assertEquals("0>1 0>2 1>2 2>3", edges(graph, "src.age < dst.age"));
    assertEquals("0>2 2>3", edges(graph, "edge.label() = 'likes'"));
    assertEquals("1>2 3>0", edges(graph, "src.hasLabel('odd') && edge.label() != 'likes'"));
    // carl is the destination of 0>2 and 1>2, and carl alone has in-degree 2, which adds the edge
    // 2>3.
    assertEquals("0>2 1>2 2>3", edges(graph, "dst.name = 'carl' or src.inDegree() > 1"));
    // The weights 0.0, 1.5, 3.0, 4.5 and 6.0 cast to 0, 1, 3, 4 and 6; the weight > 0 term drops
    // 0>1, whose 0 would also pass % 3.
    assertEquals("1>2 3>0", edges(graph, "cast(edge.weight as integer) % 3 = 0 && edge.weight > 0"));
  }

  @Test
  void pathFindingFilterKeepsStepsWhoseInnerVerticesMatch() {
    // from ann (0) to carl (2): a step is kept if its vertices other than these two ends match
    PathFindingFilter filter = new PathFindingFilter(new VertexFilter("vertex.age < 40"), 0, 2);
    ConcurrentFilterEvaluator evaluator = ConcurrentFilterEvaluator.createFromGraphFilterAndGraph(filter,
        FilterTestGraph.context(graph), graph.getGraph());
    // bob is 35 and dora 55, so the steps that pass through bob are kept and the step that reaches
    // dora is not.
    assertTrue(evaluator.evaluate(0, 1, 0));
    assertTrue(evaluator.evaluate(1, 2, 2));
    assertFalse(evaluator.evaluate(2, 3, 3));
  }
}
