package oracle.pgx.runtime.commonneighbor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommonNeighborTest {

  @BeforeAll
  static void start() {
    PgxRuntime.start();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  /** Vertex 0 points to every second vertex, vertex 1 to every third, vertex 2 to 4 and 3001. */
  @Test
  void commonNeighborsOfTwoVerticesInOrder() {
    int n = 3002;
    List<Integer> found = new ArrayList<>();
    List<long[]> edges = new ArrayList<>();
    try (GraphBuilder builder = new GraphBuilder()) {
      for (int v = 0; v < n; v++) {
        builder.addVertex(v);
      }
      for (int v = n - 1; v >= 3; v--) { // added backwards: the neighbour lists get sorted
        if (v % 2 == 0) {
          builder.addEdge(0, v);
        }
        if (v % 3 == 0) {
          builder.addEdge(1, v);
        }
      }
      builder.addEdge(2, 3001);
      builder.addEdge(2, 4);
      try (GmGraph graph = builder.build()) {
        CommonNeighborStrategy strategy = graph.getCommonNeighborStrategy();
        CommonNeighborContext context = new CommonNeighborContext() {
          @Override
          public void next(int commonNeighbor) {
            found.add(commonNeighbor);
          }

          @Override
          public void nextFull(int commonNeighbor, long edgeId1, long edgeId2) {
            edges.add(new long[] {graph.getEdgeSource(edgeId1), graph.getEdgeDestination(edgeId1),
                graph.getEdgeSource(edgeId2), graph.getEdgeDestination(edgeId2)});
          }
        };
        LocalCommonNeighborContext local = strategy.prepareCommonNeighborIterationLocal(context,
            strategy.prepareCommonNeighborIterationGlobal(), RuntimeConfig.getInstance());
        graph.iterateCommonNeighbors(0, 1, 100, local);
        List<Integer> expected = new ArrayList<>();
        for (int v = 102; v < n; v += 6) {
          expected.add(v);
        }
        assertEquals(expected, found);
        for (int i = 0; i < expected.size(); i++) {
          int c = expected.get(i);
          assertArrayEquals(new long[] {0, c, 1, c}, edges.get(i));
        }

        found.clear();
        graph.iterateCommonNeighbors(2, 0, 0, local);
        assertEquals(List.of(4), found);
      }
    }
  }
}
