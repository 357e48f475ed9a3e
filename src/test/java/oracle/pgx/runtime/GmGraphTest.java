/*
 * Tests GmGraph in two ways. The first builds a three-vertex graph straight from CSR arrays,
 * copies it, and checks that a later change to the original does not reach the copy. The second
 * checks neighbour and edge-key lookups on a builder-made graph in which one vertex has 599
 * out-edges and there are no reverse edges. The runtime is started once for the class in start and
 * stopped in shutdown.
 */
package oracle.pgx.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.IntArray;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GmGraphTest {

  @BeforeAll
  static void start() {
    PgxRuntime.start();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  /** CSR arrays for 0 -> 1, 0 -> 2, 1 -> 2; vertex 2 has no out-edges. */
  @SuppressWarnings("deprecation")
  @Test
  void graphFromCsrArraysAndItsCopy() {
    DataStructureFactory factory = DataStructureFactoryUtils.getDataStructureFactory();
    // Destination array in edge order: edge 0 goes to 1, edge 1 to 2 and edge 2 to 2.
    IntArray nodeIdx = factory.allocateIntArray(3);
    nodeIdx.set(0, 1);
    nodeIdx.set(1, 2);
    nodeIdx.set(2, 2);
    try (GmGraph graph = new GmGraph(factory)) {
      // The vertex count is set to 3 to match the begin array passed next, which has numVertices +
      // 1 entries.
      graph.getMainVertexTable().overrideNumVertices(3);
      // Vertex v owns edges begin[v] to begin[v+1]-1. So vertex 0 owns edges 0 and 1, vertex 1
      // owns edge 2, and vertex 2 owns none, because its bounds are 3 and 3.
      graph.overrideGraphData(new long[] {0, 2, 3, 3}, nodeIdx);
      graph.doSemiSort(); // the neighbours are already sorted; copy needs the flag
      // Reverse edges let the copy answer inDegree: vertex 2 has in-degree 2, from edges 0->2 and
      // 1->2.
      graph.getMainEdgeTable().makeReverseEdges();
      try (GmGraph copy = graph.copy()) {
        graph.nodeIdx(2, 0); // changes the graph, not its copy
        assertEquals(3, copy.numVertices());
        assertEquals(3, copy.numEdges());
        assertEquals(2, copy.getMainVertexTable().outDegree(0));
        assertEquals(2, copy.getMainVertexTable().inDegree(2));
        // Edge 2 is the only out-edge of vertex 1, so its source is 1.
        assertEquals(1, copy.getEdgeSource(2));
        assertEquals(2, copy.getEdgeDestination(2));
        assertTrue(copy.hasEdgeTo(1, 2));
        assertFalse(copy.hasEdgeTo(2, 1));
        // No key mapping was given, so keys equal ids and key 1 is vertex 1.
        assertTrue(copy.isIdentityVertexKeyMapping());
        assertEquals(1, copy.vertexKeyToId(1));
        // The original now sees destination 0 for edge 2, while the copy still reports 2.
        assertEquals(0, graph.getEdgeDestination(2));
      }
    }
  }

  /** Vertex 0 points to 1..599 (edge key 100 * v), semi-sorted without reverse edges. */
  @Test
  void neighborAndEdgeKeyLookupsWithoutReverseEdges() {
    try (GraphBuilder builder = new GraphBuilder(true, false, false)) {
      builder.setCreateReverseEdges(false);
      for (int v = 0; v < 600; v++) {
        builder.addVertex(v);
      }
      for (int v = 1; v < 600; v++) {
        // Vertex 0 gets one edge to each of 1 to 599, and the edge to v is keyed 100 * v, so key
        // 200 is the edge 0->2.
        builder.addEdge((Object) (100L * v), 0, v);
      }
      try (GmGraph graph = builder.build()) {
        assertTrue(graph.hasEdgeTo(0, 5));
        // Key 200 exists, but not between 0 and 1, so the endpoint-restricted lookup gives -1.
        assertEquals(-1, graph.edgeKeyToId(200L, 0, 1));
        // The lookup by key alone and the one restricted to endpoints 0 and 2 find the same edge
        // id.
        assertEquals(graph.edgeKeyToId(200L), graph.edgeKeyToId(200L, 0, 2));
      }
    }
  }
}
