/*
 * Tests BFS, DFS and batch BFS over graphs made by GraphBuilder, checking them against a plain
 * queue BFS computed in expectedLevels. start builds one random edge list of N vertices from seed
 * 42 and shares it with the tests. Each test overrides the visit callbacks to record levels or
 * visit order, then compares them with the expected values. A traversal is used in the order
 * prepare, forward run, reverse run, close, and prepare can be called again to start a new run.
 */
package oracle.pgx.runtime.bfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.IdType;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.graphconstruction.VertexTableBuilder;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TraversalTest {
  private static final DataStructureFactory DSF = DataStructureFactoryUtils.getDataStructureFactory();
  private static final int N = 3000;
  /**
   * Shared random edge list, filled in start before any test uses it.
   */
  private static int[][] edges;

  @BeforeAll
  static void start() {
    PgxRuntime.start();
    // A fixed seed gives the same graph on every run.
    Random random = new Random(42);
    List<int[]> list = new ArrayList<>();
    for (int v = 0; v < N; v++) {
      // Each vertex gets 0 to 3 out-edges to any vertex, so self-loops and repeated edges can
      // occur.
      for (int d = random.nextInt(4); d > 0; d--) {
        list.add(new int[] {v, random.nextInt(N)});
      }
    }
    edges = list.toArray(new int[0][]);
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  private static GmGraph build(int numVertices, int[][] edges) {
    try (GraphBuilder builder = new GraphBuilder()) {
      // Vertices are added first, so vertices with no edges still exist and ids match 0 to
      // numVertices-1.
      for (int v = 0; v < numVertices; v++) {
        builder.addVertex(v);
      }
      for (int[] e : edges) {
        builder.addEdge(e[0], e[1]);
      }
      return builder.build();
    }
  }

  /** Levels of a plain queue BFS over the edge list, -1 where unreached. */
  private static int[] expectedLevels(int numVertices, int[][] edges, int root) {
    List<List<Integer>> out = new ArrayList<>();
    for (int v = 0; v < numVertices; v++) {
      out.add(new ArrayList<>());
    }
    for (int[] e : edges) {
      out.get(e[0]).add(e[1]);
    }
    int[] level = new int[numVertices];
    Arrays.fill(level, -1);
    level[root] = 0;
    ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(root));
    while (!queue.isEmpty()) {
      int v = queue.poll();
      for (int w : out.get(v)) {
        // -1 marks an unreached vertex. Only the first time a vertex is reached sets its level, so
        // each level is its shortest hop count from the root.
        if (level[w] < 0) {
          level[w] = level[v] + 1;
          queue.add(w);
        }
      }
    }
    return level;
  }

  @Test
  void bfsRecordsEachVertexLevel() throws InterruptedException {
    int[] expected = expectedLevels(N, edges, 5);
    // low thresholds leave the single-threaded mode after the root and reach the parallel queue
    // and the scan modes within a few levels
    RuntimeConfig small = new RuntimeConfig(Map.of(RuntimeConfig.Field.BFS_THRESHOLD_SINGLE_THREADED, 2,
        RuntimeConfig.Field.BFS_THRESHOLD_READ_BASED, 16, RuntimeConfig.Field.BFS_ITERATE_QUE_TASK_SIZE, 4));
    // Three runs: the default config, then the small thresholds, then the small thresholds again
    // with saveChild on.
    RuntimeConfig[] configs = {RuntimeConfig.getInstance(), small, small};
    try (GmGraph graph = build(N, edges)) {
      for (int run = 0; run < configs.length; run++) {
        RuntimeConfig config = configs[run];
        // saving children rules out the pull over reverse edges (RRD), so the scan (RD) runs
        boolean saveChild = run == 2;
        // Levels are reset for each run so that no earlier run's values leak into the check.
        int[] level = new int[N];
        Arrays.fill(level, -1);
        AtomicInteger wrongReverse = new AtomicInteger();
        AtomicInteger reverseVisits = new AtomicInteger();
        Bfs bfs = new Bfs(graph, Direction.OUTGOING, saveChild, true, false, DSF, config) {
          @Override
          public void visitFw(int vertex) {
            // A forward visit records the level at which the vertex was reached.
            level[vertex] = getCurrentLevel();
          }

          @Override
          public void visitRv(int vertex) {
            reverseVisits.incrementAndGet();
            // reverse order: by level, deepest first; each parent is one level up
            boolean parentOk = vertex == 5 || level[getParentVertex(vertex)] == level[vertex] - 1;
            if (level[vertex] != getCurrentLevel() || !parentOk) {
              wrongReverse.incrementAndGet();
            }
          }
        };
        bfs.prepare(5);
        bfs.doBfsForward();
        bfs.doBfsReverse();
        bfs.close();
        assertArrayEquals(expected, level);
        // The reverse run visits each reached vertex exactly once.
        assertEquals((int) Arrays.stream(expected).filter(l -> l >= 0).count(), reverseVisits.get());
        assertEquals(0, wrongReverse.get());
      }
    }
  }

  @Test
  void dfsVisitsInTheOrderOfTheEdges() throws InterruptedException {
    // Edge 6->0 points into the root, but 6 cannot be reached from 0, so it is never visited.
    int[][] small = {{0, 1}, {0, 2}, {1, 3}, {2, 3}, {3, 4}, {2, 5}, {6, 0}};
    List<Integer> pre = new ArrayList<>();
    List<Integer> post = new ArrayList<>();
    try (GmGraph graph = build(7, small)) {
      Dfs dfs = new Dfs(graph, Direction.OUTGOING, DSF, RuntimeConfig.getInstance(), false, false) {
        @Override
        protected void visitPre(int vertex) {
          pre.add(vertex);
        }

        @Override
        protected void visitPost(int vertex) {
          post.add(vertex);
        }
      };
      dfs.prepare(0);
      dfs.doDfs();
      dfs.close();
    }
    // Edges are followed in the order they were added. From 0 the search goes to 1, then 3, then
    // 4. It then backtracks to 0 and goes to 2, where 3 is already visited, so it takes 5.
    // Post-order closes 4, 3, 1, 5, 2 and 0.
    assertEquals(List.of(0, 1, 3, 4, 2, 5), pre);
    assertEquals(List.of(4, 3, 1, 5, 2, 0), post);
  }

  @Test
  void batchBfsTracksEachRootSeparately() throws InterruptedException {
    int[] roots = {0, 7, 42};
    int[][] level = new int[roots.length][N];
    for (int[] l : level) {
      Arrays.fill(l, -1);
    }
    List<Integer> reverseLevels = Collections.synchronizedList(new ArrayList<>());
    try (GmGraph graph = build(N, edges)) {
      BatchBfs bfs = new BatchBfs(graph, roots.length, DSF, false, true, RuntimeConfig.getInstance()) {
        @Override
        public void visitFw(int vertex, int batchIndex, int currentLevel) {
          // Levels are kept per batch slot: the first index is the slot of the root, the second
          // the vertex.
          level[batchIndex][vertex] = currentLevel;
        }

        @Override
        public void visitRv(int vertex, int batchIndex, int currentLevel) {
          reverseLevels.add(currentLevel);
        }
      };
      bfs.prepare(roots);
      bfs.doBfsForward();
      bfs.doBfsReverse();
      bfs.close();
    }
    int reached = 0;
    for (int b = 0; b < roots.length; b++) {
      int[] expected = expectedLevels(N, edges, roots[b]);
      assertArrayEquals(expected, level[b], "root " + roots[b]);
      reached += (int) Arrays.stream(expected).filter(l -> l >= 0).count();
    }
    // There is one reverse visit per pair of root and vertex reached from it.
    assertEquals(reached, reverseLevels.size());
    List<Integer> sorted = new ArrayList<>(reverseLevels);
    sorted.sort(Collections.reverseOrder());
    // Reverse visits never go back to a higher level: their levels must already be sorted from
    // deepest to shallowest.
    assertEquals(sorted, reverseLevels);
  }

  /** A stopped run and the down edges of a run on a two-table graph leave nothing behind after prepare. */
  @Test
  void preparedBfsStartsAfresh() throws InterruptedException {
    List<Integer> visited = new ArrayList<>();
    // A one-element array, so the anonymous subclass can read the flag after it is changed.
    boolean[] stop = {true};
    try (GmGraph chain = build(4, new int[][] {{0, 1}, {1, 2}, {2, 3}})) {
      Bfs bfs = new Bfs(chain, Direction.OUTGOING, false, false, false, DSF, RuntimeConfig.getInstance()) {
        @Override
        public void visitFw(int vertex) {
          visited.add(vertex);
          if (stop[0]) {
            // The first run stops right after visiting the root 0.
            stopTraversal();
          }
        }
      };
      bfs.prepare(0);
      bfs.doBfsForward();
      stop[0] = false;
      visited.clear();
      // The second prepare must discard the stopped run's state, so the whole chain 0 to 3 is
      // visited again from the start.
      bfs.prepare(0);
      bfs.doBfsForward();
      bfs.close();
    }
    assertEquals(List.of(0, 1, 2, 3), visited);

    try (GraphBuilder builder = new GraphBuilder()) {
      // A "Person" table with string keys, beside the main table holding vertex 0. The "owns" edge
      // runs from person "alice" to vertex 0.
      VertexTableBuilder persons = builder.getNewVertexTableBuilder("Person", IdType.STRING, false);
      builder.addVertex(0);
      builder.getNewEdgeTableBuilder("owns", persons, builder.getMainVertexTableBuilder(), false, false)
          .addEdge("alice", 0);
      try (GmGraphWithProperties graph = builder.buildGraphWithProperties()) {
        Bfs bfs = new Bfs(graph, Direction.OUTGOING, true, false, false, DSF, RuntimeConfig.getInstance()) {};
        TraversalContext context = bfs.traversalContext;
        // The owns table's position in the traversal context, used to ask about its edge 0.
        int owns = context.getEdgeTableIndex(graph.getEdgeTablesWithNames().get("owns"));
        bfs.prepare(graph.getVertexTablesWithNames().get("Person"), 0);
        bfs.doBfsForward();
        // The forward run from alice marks the owns edge as visited, and the next prepare clears
        // that mark.
        assertTrue(context.hasVisitedEdge(owns, 0));
        bfs.prepare(graph.getVertexTablesWithNames().get("Person"), 0);
        assertFalse(context.hasVisitedEdge(owns, 0));
        bfs.close();
      }
    }
  }

  /** Roots given as an array: at most the batch size, duplicates, and in any order. */
  @Test
  void batchBfsWithArbitraryRoots() throws InterruptedException {
    List<String> visits = new ArrayList<>();
    try (GmGraph chain = build(4, new int[][] {{0, 1}, {1, 2}, {2, 3}})) {
      BatchBfs bfs = new BatchBfs(chain, 2, DSF, false, false, RuntimeConfig.getInstance()) {
        @Override
        public void visitFw(int vertex, int batchIndex, int currentLevel) {
          visits.add(vertex + "/" + batchIndex + (isRootNode(vertex, batchIndex) ? "R" : ""));
        }
      };
      // Three roots exceed the batch size of 2, so prepare throws IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> bfs.prepare(new int[] {0, 2, 3}));
      bfs.prepare(new int[] {2, 2});
      bfs.doBfsForward();
      // Both slots start at 2. Each slot reaches 3 at the next level, and 0 and 1 are never
      // reached.
      assertEquals(List.of("2/0R", "2/1R", "3/0", "3/1"), visits);
      visits.clear();
      bfs.prepare(new int[] {3, 1});
      bfs.doBfsForward();
      // Slot 0 starts at 3 and slot 1 at 1. Within a level, visits come in vertex order rather
      // than slot order, so 1/1 comes before 3/0. Slot 1 then goes on to 2 and 3.
      assertEquals(List.of("1/1R", "3/0R", "2/1", "3/1"), visits);
      bfs.close();
    }
  }
}
