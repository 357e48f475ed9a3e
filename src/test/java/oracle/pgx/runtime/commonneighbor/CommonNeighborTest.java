/*
 * Tests common-neighbour iteration in five ways: through a graph's own strategy with a lower
 * bound, through the linear iterator with reset, on a delta view with one edge removed, through
 * the indexed iterator with segment stores of different ranges, and through the delta iterator
 * over a list with repeats. Each test collects the neighbours that the context's next callback
 * receives. In the first test, nextFull also records the endpoints of the two edges that join each
 * neighbour to the pair. The runtime is started once for the class and stopped after it.
 */
package oracle.pgx.runtime.commonneighbor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.Direction;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.delta.changeset.ChangeSetBuilder;
import oracle.pgx.runtime.delta.gmgraphwithdelta.GmGraphWithDeltaBuilderFromChangeset;
import oracle.pgx.runtime.gmgraphwithdelta.GmGraphWithDelta;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.vertexkeymapping.EfficientMapper;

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
    // 3002 vertices, so the largest id is 3001, the odd neighbour of vertex 2.
    int n = 3002;
    List<Integer> found = new ArrayList<>();
    List<long[]> edges = new ArrayList<>();
    try (GraphBuilder builder = new GraphBuilder()) {
      for (int v = 0; v < n; v++) {
        builder.addVertex(v);
      }
      // Vertex 0 gets edges to the even vertices from 4 upward, and vertex 1 to the multiples of 3
      // from 3 upward, so their common neighbours are the multiples of 6.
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
        // The bound 100 drops 6 through 96, so the list starts at 102.
        graph.iterateCommonNeighbors(0, 1, 100, local);
        List<Integer> expected = new ArrayList<>();
        for (int v = 102; v < n; v += 6) {
          expected.add(v);
        }
        assertEquals(expected, found);
        for (int i = 0; i < expected.size(); i++) {
          int c = expected.get(i);
          // For each neighbour c, the first edge runs 0 -> c and the second 1 -> c.
          assertArrayEquals(new long[] {0, c, 1, c}, edges.get(i));
        }

        found.clear();
        // Vertex 2's neighbours are 4 and 3001. Only 4 is even, so only 4 is shared with 0.
        graph.iterateCommonNeighbors(2, 0, 0, local);
        assertEquals(List.of(4), found);
      }
    }
  }

  /**
   * 0 points to 2, 3 and 4, 1 to 3 and 4: the linear iterator gives 3, 4 again after a reset, and a
   * delta view that removes 0->4 and merges 0's row on the fly gives only 3.
   */
  @Test
  void commonNeighborsAgainAfterResetAndWithoutRemovedEdges() throws Exception {
    try (GraphBuilder builder = new GraphBuilder(true, true, true)) {
      for (int v = 0; v < 5; v++) {
        builder.addVertex(v);
      }
      int[][] edges = {{0, 2}, {0, 3}, {0, 4}, {1, 3}, {1, 4}};
      for (int e = 0; e < edges.length; e++) {
        // Edges are keyed 100 to 104 in this order, so 0->4 has key 102.
        builder.addEdge((Object) (100L + e), (Object) edges[e][0], (Object) edges[e][1]);
      }
      GmGraphWithProperties graph = builder.buildGraphWithProperties();
      LinearCommonNeighborIterator iterator = new LinearCommonNeighborIterator(graph.getGraph(), 0, 1);
      List<Integer> found = new ArrayList<>();
      for (int pass = 0; pass < 2; pass++) {
        // The reset comes before each pass, so the second pass gives the same 3, 4 again.
        iterator.reset();
        for (int n = iterator.getNext(); n != -1; n = iterator.getNext()) {
          found.add(n);
        }
      }
      assertEquals(List.of(3, 4, 3, 4), found);

      FileGraphConfig config = new FileGraphConfig(Map.of());
      // The change set removes the edge keyed 102, which is 0->4, and leaves 3 as the only common
      // neighbour.
      GmGraphWithDelta delta = (GmGraphWithDelta) new GmGraphWithDeltaBuilderFromChangeset(graph,
          ChangeSetBuilder.create(graph.getGraph(), config).removeEdge(102L, 0, 4).build(), false, 0.5,
          config.getEdgeProps(), DataStructureFactoryUtils.getDataStructureFactory()).build().getGraph();
      CommonNeighborStrategy strategy = delta.getCommonNeighborStrategy();
      found.clear();
      CommonNeighborContext context = new CommonNeighborContext() {
        @Override
        public void next(int commonNeighbor) {
          // Delta ids are turned back into keys before they are compared.
          found.add((Integer) delta.vertexIdToKey(commonNeighbor));
        }

        @Override
        public void nextFull(int commonNeighbor, long edgeId1, long edgeId2) {
        }
      };
      delta.iterateCommonNeighbors(delta.vertexKeyToId(0), delta.vertexKeyToId(1), 0,
          strategy.prepareCommonNeighborIterationLocal(context, null, RuntimeConfig.getInstance()));
      assertEquals(List.of(3), found);
    }
  }

  /**
   * Vertex 0 points to every second vertex and 1 to every third, with segment indexes of ranges 1000
   * and 10; then a merged list 1, 5, 5, 5, 9 against 5, 7, both taken from the source range.
   */
  @Test
  void indexedStoresOfDifferentRangesAndRepeatedNeighbors() {
    int n = 3002;
    List<Integer> found = new ArrayList<>();
    CommonNeighborContext context = new CommonNeighborContext() {
      @Override
      public void next(int commonNeighbor) {
        found.add(commonNeighbor);
      }

      @Override
      public void nextFull(int commonNeighbor, long edgeId1, long edgeId2) {
      }
    };
    try (GraphBuilder builder = new GraphBuilder()) {
      for (int v = 0; v < n; v++) {
        builder.addVertex(v);
      }
      for (int v = 3; v < n; v++) {
        // Added in ascending order here: 0 to even vertices from 4 upward, 1 to multiples of 3
        // from 3 upward.
        if (v % 2 == 0) {
          builder.addEdge(0, v);
        }
        if (v % 3 == 0) {
          builder.addEdge(1, v);
        }
      }
      try (GmGraph graph = builder.build()) {
        IndexedCommonNeighborIterator iterator = new IndexedCommonNeighborIterator(graph.getMainEdgeTable(),
            graph.getMainEdgeTable(), new SegmentIndexStore(graph, 1, 1000), new SegmentIndexStore(graph, 1, 10),
            context, 1, 1, 1, Direction.OUTGOING, Direction.OUTGOING);
        iterator.setSourceAndDestination(0, 1);
        // With no bound, every multiple of 6 from 6 to 3000 is reported, in order.
        iterator.startSearch();
        List<Integer> expected = new ArrayList<>();
        for (int v = 6; v < n; v += 6) {
          expected.add(v);
        }
        assertEquals(expected, found);
      }
    }

    found.clear();
    // The first five entries, 1, 5, 5, 5 and 9, form range [0, 5), and 5, 7 form range [5, 7).
    int[] ids = {1, 5, 5, 5, 9, 5, 7};
    IntArray source = DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(ids.length);
    for (int i = 0; i < ids.length; i++) {
      source.set(i, ids[i]);
    }
    DeltaCommonNeighborIterator delta = new DeltaCommonNeighborIterator(new EfficientMapper(10, 0), false, context,
        1, 1, 1);
    delta.setSourceA(source, 0, 5, 0, 0);
    delta.setSourceB(DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(1), 5, 7, 0, 0);
    delta.setMinValue(0);
    delta.startSearch();
    // 5 is in both ranges and is reported once, though it appears three times in the first.
    assertEquals(List.of(5), found);
  }
}
