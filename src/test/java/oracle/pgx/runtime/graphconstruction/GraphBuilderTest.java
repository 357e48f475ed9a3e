/*
 * Exercises GraphBuilder from input to finished graph: typed properties and labels, vertex and
 * edge keys of each id type, duplicate keys, values of the wrong type, multi-table graphs,
 * semi-sorted and undirected output, and listener callbacks. Each test adds vertices, edges and
 * values to a builder, builds a GmGraph or GmGraphWithProperties, and reads the result back
 * through key-to-id lookups and property getters. The runtime is started once before all tests and
 * shut down after them, and every builder and built graph here is closed by try-with-resources.
 */
package oracle.pgx.runtime.graphconstruction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.GmParseException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.NodeConsumer;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GraphBuilderTest {

  /**
   * TYPES and VALUES are parallel: VALUES[i] is the value stored for TYPES[i], and because
   * properties are added in TYPES order, property index i matches too.
   */
  private static final PropertyType[] TYPES = {PropertyType.INTEGER, PropertyType.LONG, PropertyType.FLOAT,
      PropertyType.DOUBLE, PropertyType.BOOLEAN, PropertyType.STRING, PropertyType.DATE, PropertyType.LOCAL_DATE,
      PropertyType.TIME, PropertyType.TIMESTAMP, PropertyType.TIME_WITH_TIMEZONE,
      PropertyType.TIMESTAMP_WITH_TIMEZONE, PropertyType.POINT2D, PropertyType.VERTEX, PropertyType.EDGE};

  /**
   * The VERTEX and EDGE entries are plain numbers, 20 and 1L, and are expected back unchanged.
   */
  private static final Object[] VALUES = {7, 8L, 1.5f, 2.5d, true, "s", new Date(1000), LocalDate.of(2020, 1, 2),
      LocalTime.of(3, 4, 5), LocalDateTime.of(2020, 1, 2, 3, 4, 5), OffsetTime.of(3, 4, 5, 0, ZoneOffset.ofHours(2)),
      OffsetDateTime.of(2020, 1, 2, 3, 4, 5, 0, ZoneOffset.ofHours(2)), new Point2D(1, 2), 20, 1L};

  @BeforeAll
  static void start() {
    PgxRuntime.start();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  /** Vertices 10, 20, 30 in a cycle with edge keys 100-102; vertex 20 and edge 101 carry a value of each type. */
  @Test
  void buildsPropertiesLabelsAndKeysAndReadsThemBack() throws Exception {
    Object[] edgeKeys = {100L, 101L, 102L};
    try (GraphBuilder builder = new GraphBuilder(true, true, true)) {
      for (PropertyType type : TYPES) {
        // Names are p_ plus the type name, which the read-back lookups rebuild the same way.
        builder.addVertexProperty("p_" + type, type, null, IdType.INTEGER);
        builder.addEdgeProperty("p_" + type, type, null, IdType.INTEGER);
      }
      // Added after the loop, so the string-set property takes index TYPES.length.
      builder.addVertexProperty("tags", PropertyType.RO_STRING_SET, null, IdType.INTEGER);
      // The assertion below expects key 10 to get id 1, the id right after key 20's.
      int v1 = builder.addVertex(20);
      assertEquals(0, builder.addVertex(10) - 1);
      Object k10 = 10;
      Object k20 = 20;
      Object k30 = 30;
      builder.addEdge(edgeKeys[0], k10, k20); // Object endpoints are keys, int endpoints ids
      // Key 30 was never added with addVertex, yet the built graph has three vertices, so naming
      // it as an endpoint creates it. The source here is the id v1, not a key.
      long e1 = builder.addEdge(edgeKeys[1], v1, k30);
      builder.addEdge(edgeKeys[2], k30, k10);
      for (int i = 0; i < TYPES.length; i++) {
        // Index i refers to the property added for TYPES[i]; values go only to vertex 20 and edge
        // 101.
        builder.addVertexPropertyValue(i, v1, VALUES[i]);
        builder.addEdgePropertyValue(i, e1, VALUES[i]);
      }
      builder.addVertexPropertyValue(TYPES.length, v1, Set.of("a", "b"));
      builder.addVertexLabelsValue(v1, Set.of("Person"));
      builder.addEdgeLabelValue(e1, "knows");

      try (GmGraphWithProperties graphWithProperties = builder.buildGraphWithProperties()) {
        GmGraph graph = graphWithProperties.getGraph();
        assertEquals(3, graph.numVertices());
        assertEquals(3, graph.numEdges());
        // Ids are looked up again from keys after the build instead of reusing the builder's ids.
        int v20 = graph.vertexKeyToId(20);
        int v10 = graph.vertexKeyToId(10);
        int v30 = graph.vertexKeyToId(30);
        assertEquals(20, graph.vertexIdToKey(v20));
        long edge = graph.edgeKeyToId(101L);
        assertEquals(101L, graph.edgeId2Key(edge));
        assertEquals(v20, graph.getEdgeSource(edge));
        assertEquals(v30, graph.getEdgeDestination(edge));
        // Edges run 10 -> 20 -> 30 -> 10, and only in that direction.
        assertTrue(graph.hasEdgeTo(v30, v10));
        assertFalse(graph.hasEdgeTo(v10, v30));

        for (int i = 0; i < TYPES.length; i++) {
          Object expected = VALUES[i];
          assertEquals(expected, graphWithProperties.getVertexPropertyByName("p_" + TYPES[i]).GET(v20), TYPES[i].name());
          assertEquals(expected, graphWithProperties.getEdgePropertyByName("p_" + TYPES[i]).GET(edge), TYPES[i].name());
        }
        // Values never set read back as defaults, as checked on vertex 10 and edge 100.
        assertEquals(0, graphWithProperties.getVertexPropertyByName("p_INTEGER").GET(v10));
        assertEquals("", graphWithProperties.getEdgePropertyByName("p_STRING").GET(graph.edgeKeyToId(100L)));
        assertEquals(Set.of("a", "b"), graphWithProperties.getVertexPropertyByName("tags").GET(v20));
        assertEquals(Set.of("Person"), graphWithProperties.getVertexLabels().GET(v20));
        // A vertex given no labels yields an empty set, not null.
        assertEquals(Set.of(), graphWithProperties.getVertexLabels().GET(v10));
        assertEquals("knows", graphWithProperties.getEdgeLabel().GET(edge));
      }
    }
  }

  /** Keyless and keyed vertices mix: ids stay dense and every key maps back to its vertex. */
  @Test
  void vertexKeysOfEachIdType() {
    // keys[type.ordinal()] picks the key for each IdType, so this array's order must follow the
    // enum's.
    Object[] keys = {77, 77L, "x"};
    for (IdType type : IdType.values()) {
      try (GraphBuilder builder = new GraphBuilder(false, DataStructureFactoryUtils.getDataStructureFactory(), type,
          Collections.emptyList(), PropertyType.getDefaultDateFormat())) {
        // Keyless and keyed calls share one id sequence 0, 1, 2. Adding the key again returns its
        // existing id 1 instead of creating a fourth vertex.
        assertEquals(0, builder.addVertex());
        assertEquals(1, builder.addVertex(keys[type.ordinal()]));
        assertEquals(2, builder.addVertex());
        assertEquals(1, builder.addVertex(keys[type.ordinal()]));
        // The int source is id 2; the object destination is the key, which resolves to id 1 as
        // checked below.
        builder.addEdge(2, keys[type.ordinal()]);
        try (GmGraph graph = builder.build()) {
          assertEquals(3, graph.numVertices(), type.name());
          assertEquals(type, graph.getVertexKeyType());
          for (int v = 0; v < 3; v++) {
            // Keyless vertices 0 and 2 also get keys that map back to their own ids.
            assertEquals(v, graph.vertexKeyToId(graph.vertexIdToKey(v)), type.name());
          }
          assertEquals(keys[type.ordinal()], graph.vertexIdToKey(1));
          assertEquals(1, graph.getEdgeDestination(0));
        }
      }
    }
  }

  /** A keyless vertex whose id equals an earlier key does not hand its id out again. */
  @Test
  void keyedVertexAfterKeylessOneWithThatKeyGetsANewId() {
    // Each row holds keys 1 and 5 in the form of one IdType, indexed by ordinal as in the test
    // above.
    Object[][] keys = {{1, 5}, {1L, 5L}, {"1", "5"}};
    for (IdType type : IdType.values()) {
      Object[] typeKeys = keys[type.ordinal()];
      try (GraphBuilder builder = new GraphBuilder(false, DataStructureFactoryUtils.getDataStructureFactory(), type,
          Collections.emptyList(), PropertyType.getDefaultDateFormat())) {
        // Key 1 takes id 0, and the keyless vertex then gets id 1, the same number as that key.
        // Key 5 must still get the next free id, 2.
        builder.addVertex(typeKeys[0]);
        assertEquals(1, builder.addVertex());
        assertEquals(2, builder.addVertex(typeKeys[1]), type.name());
        try (GmGraph graph = builder.build()) {
          assertEquals(typeKeys[1], graph.vertexIdToKey(2), type.name());
        }
      }
    }
  }

  @Test
  void duplicateEdgeKeysReturnTheFirstEdge() {
    Object key = 5L;
    Object one = 1;
    Object two = 2;
    try (GraphBuilder builder = new GraphBuilder(true, false, false)) {
      assertEquals(0, builder.addEdge(key, one, two));
      // A second edge with key 5 and swapped endpoints returns the first edge's id 0 and adds
      // nothing, so the graph keeps one edge starting at key 1.
      assertEquals(0, builder.addEdge(key, two, one));
      try (GmGraph graph = builder.build()) {
        assertEquals(1, graph.numEdges());
        assertEquals(graph.vertexKeyToId(1), graph.getEdgeSource(0));
      }
    }
    try (GraphBuilder builder = new GraphBuilder()) {
      // The no-argument builder refuses an edge key with IllegalStateException.
      assertThrows(IllegalStateException.class, () -> builder.addEdge(key, 0, 1));
    }
  }

  @Test
  void valueOfTheWrongTypeIsRefused() throws Exception {
    try (GraphBuilder builder = new GraphBuilder()) {
      builder.addVertexProperty("age", PropertyType.INTEGER, null, IdType.INTEGER);
      int v = builder.addVertex(1);
      // The cast picks the Object overload. A set cannot become an integer and throws
      // GmParseException, while the string 42 is parsed into 42.
      assertThrows(GmParseException.class, () -> builder.addVertexPropertyValue(0, v, (Object) Set.of(1)));
      builder.addVertexPropertyValue(0, v, "42");
      try (GmGraphWithProperties graph = builder.buildGraphWithProperties()) {
        assertEquals(42, graph.getVertexPropertyByName("age").GET(0));
      }
    }
  }

  /** Table "Person" (string keys) points into the default table "V". */
  @Test
  void multiTableGraph() {
    try (GraphBuilder builder = new GraphBuilder()) {
      // Person vertices get string keys; owns links them to the main table, which receives the
      // builder's own addVertex calls.
      VertexTableBuilder persons = builder.getNewVertexTableBuilder("Person", IdType.STRING, false);
      EdgeTableBuilder owns = builder.getNewEdgeTableBuilder("owns", persons, builder.getMainVertexTableBuilder(),
          false, false);
      builder.addVertex(1);
      builder.addVertex(2);
      // Persons alice and bob are created by these edges, giving 2 + 2 = 4 vertices.
      owns.addEdge("alice", 1);
      owns.addEdge("bob", 2);
      owns.addEdge("alice", 2);
      try (GmGraph graph = builder.build()) {
        assertTrue(graph.isMultitable());
        assertEquals(4, graph.numVertices());
        assertEquals(3, graph.numEdges());
        List<String> personKeys = new ArrayList<>();
        // Only the Person table has string keys. Its ids follow first appearance, alice before
        // bob, and alice has two outgoing owns edges.
        graph.getVertexTables().stream().filter(t -> t.getVertexKeyType() == IdType.STRING).forEach(t -> {
          for (int v = 0; v < t.numVertices(); v++) {
            personKeys.add((String) t.vertexIdToKey(v));
          }
          assertEquals(2, t.outDegree(t.vertexKeyToId("alice")));
        });
        assertEquals(List.of("alice", "bob"), personKeys);
        // A multi-table graph has no single main table; the message is checked not to be the bare
        // constant name.
        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, graph::getMainVertexTable);
        assertNotEquals("UNSUPPORTED_OP_ON_MULTITABLE_GRAPH", e.getMessage());
      }
    }
  }

  @Test
  void semiSortedAndUndirectedGraphs() {
    for (boolean undirected : new boolean[] {false, true}) {
      try (GraphBuilder builder = new GraphBuilder(true, false, false)) {
        // The same three edges are built once directed and once undirected.
        builder.setMakeUndirected(undirected);
        for (int v = 0; v < 4; v++) {
          builder.addVertex(v);
        }
        // Casting to Object picks the keyed overload, giving edge keys 10..12 on endpoint keys: 0
        // -> 3, 0 -> 1 and 2 -> 0.
        builder.addEdge((Object) 10L, (Object) 0, (Object) 3);
        builder.addEdge((Object) 11L, (Object) 0, (Object) 1);
        builder.addEdge((Object) 12L, (Object) 2, (Object) 0);
        try (GmGraph graph = builder.build()) {
          assertTrue(graph.isSemiSorted());
          Set<Long> edgeKeys = new HashSet<>();
          // The build may reorder edges, so their keys are compared as a set.
          for (long e = 0; e < graph.numEdges(); e++) {
            edgeKeys.add(graph.edgeId2LongKey(e));
          }
          assertEquals(Set.of(10L, 11L, 12L), edgeKeys);
          assertEquals(undirected, graph instanceof UndirectedGmGraph);
          List<Integer> neighbors = new ArrayList<>();
          graph.iterateNeighbors(0, (NodeConsumer) neighbors::add);
          // Neighbors come out sorted, 1 before 3, although 0 -> 3 was added first. The undirected
          // graph also lists 2 through the edge 2 -> 0.
          assertEquals(undirected ? List.of(1, 2, 3) : List.of(1, 3), neighbors);
          assertEquals(undirected, graph.hasEdgeTo(3, 0));
          neighbors.clear();
          graph.iterateNeighborsRev(0, (NodeConsumer) neighbors::add);
          // Directed, the only reverse neighbor of 0 is 2; undirected, in- and out-neighbors
          // coincide as 1, 2, 3.
          assertEquals(undirected ? List.of(1, 2, 3) : List.of(2), neighbors);
        }
      }
    }
  }

  /** Keyless vertices report the new count; values added before sorting stay with their edges. */
  @Test
  void listenerCountsAndValuesAcrossTheEdgeSort() throws Exception {
    List<Long> counts = new ArrayList<>();
    // Only vertex callbacks are recorded; the other hooks are left empty.
    GraphBuilderListener listener = new GraphBuilderListener(10000, 10000, 10000) {
      public void onKVerticesLoaded(long vertexCount) {
        counts.add(vertexCount);
      }

      public void onKEdgesLoaded(long edgeCount) {
      }

      public void onKRowsLoaded(long rowCount) {
      }

      public void onPhaseEntered(String phaseName) {
      }
    };
    try (GraphBuilder builder = new GraphBuilder(DataStructureFactoryUtils.getDataStructureFactory(), IdType.INTEGER,
        List.of(listener), PropertyType.getDefaultDateFormat(), false, false, true)) {
      // Exactly one vertex callback, carrying 10000, is expected after these 10000 keyless
      // vertices.
      for (int v = 0; v < 10000; v++) {
        builder.addVertex();
      }
      assertEquals(List.of(10000L), counts);
      builder.addEdgeProperty("w", PropertyType.DOUBLE, null, IdType.INTEGER);
      // The weight and label go to edge 1 -> 0; the later edge 0 -> 1 gets neither.
      long edge = builder.addEdge(1, 0);
      builder.addEdgePropertyValue(0, edge, (Object) 5.0);
      builder.addEdgeLabelValue(edge, "x");
      builder.addEdge(0, 1);
      try (GmGraphWithProperties graph = builder.buildGraphWithProperties()) {
        // The build may reorder edges, so the unvalued edge is found by its source 0. It reads
        // weight 0.0, while the other edge reads 5.0 and label x.
        long first = graph.getGraph().getEdgeSource(0) == 0 ? 0 : 1;
        assertEquals(0.0, graph.getEdgePropertyByName("w").GET(first));
        assertEquals(5.0, graph.getEdgePropertyByName("w").GET(1 - first));
        assertEquals("x", graph.getEdgeLabel().GET(1 - first));
      }
    }
  }
}
