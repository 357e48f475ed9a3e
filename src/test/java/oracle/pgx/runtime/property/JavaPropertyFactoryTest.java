/*
 * Tests how the property factory allocates properties and how the resulting properties behave. One
 * test round-trips a value of every property type through a graph that holds the property by name.
 * Others check that string properties store through their pool, that vertex and edge values keep
 * their own entity table when copied or set, and that setAll copies ranges. The runtime is started
 * once before all tests and shut down after all of them, so every test runs against a started
 * runtime.
 */
package oracle.pgx.runtime.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.graphconstruction.EdgeTableBuilder;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.graphconstruction.VertexTableBuilder;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.LocalDateProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.property.impl.TimeProperty;
import oracle.pgx.runtime.string.InMemIndexedStringPool;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.impl.JavaGenericArray;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JavaPropertyFactoryTest {

  /**
   * One sample value per property type, checked by the first test. Adding an entry here adds that
   * type to the round-trip check. The VERTEX and EDGE entries are plain indices rather than
   * objects; the vertex index 2 lies within the 3-vertex graph.
   */
  private static final Map<PropertyType, Object> VALUES = Map.ofEntries(Map.entry(PropertyType.INTEGER, 7),
      Map.entry(PropertyType.LONG, 8L), Map.entry(PropertyType.FLOAT, 1.5f), Map.entry(PropertyType.DOUBLE, 2.5d),
      Map.entry(PropertyType.BOOLEAN, true), Map.entry(PropertyType.STRING, "s"),
      Map.entry(PropertyType.DATE, new Date(1000)), Map.entry(PropertyType.LOCAL_DATE, LocalDate.of(2020, 1, 2)),
      Map.entry(PropertyType.TIME, LocalTime.of(3, 4, 5)),
      Map.entry(PropertyType.TIMESTAMP, LocalDateTime.of(2020, 1, 2, 3, 4, 5)),
      Map.entry(PropertyType.TIME_WITH_TIMEZONE, OffsetTime.of(3, 4, 5, 0, ZoneOffset.ofHours(-3))),
      Map.entry(PropertyType.TIMESTAMP_WITH_TIMEZONE, OffsetDateTime.of(2020, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC)),
      Map.entry(PropertyType.POINT2D, new Point2D(1, 2)), Map.entry(PropertyType.RO_STRING_SET, Set.of("a")),
      Map.entry(PropertyType.VERTEX, 2), Map.entry(PropertyType.EDGE, 1L));

  @BeforeAll
  static void start() {
    // Runs once for the whole class and is paired with the shutdown below, so tests must not stop
    // the runtime themselves.
    PgxRuntime.start();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  /** A property of each type, sized for the vertices of a 3-vertex graph, attached and read back by name. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  @Test
  void allocateAttachAndReadPropertiesOfEachType() {
    // The builder and the graph are both closed by try-with-resources: the graph inside the lambda
    // loop, the builder after it.
    try (GraphBuilder builder = new GraphBuilder()) {
      for (int v = 0; v < 3; v++) {
        // Three vertices, so every vertex property allocated below is expected to have size 3.
        builder.addVertex(v);
      }
      try (GmGraphWithProperties graph = builder.buildGraphWithProperties()) {
        VALUES.forEach((type, value) -> {
          // The raw GmProperty type lets SET and fill take the Object values of the map; that is
          // why the method suppresses unchecked and rawtypes warnings.
          GmProperty property = JavaPropertyFactory.allocatePropertyForSize(graph.getGraph(), type, EntityType.VERTEX);
          assertEquals(3, property.size(), type.name());
          assertEquals(type, property.getType());
          // The value is set at index 1 before the property is attached, so the read through the
          // graph at index 1 must return the same value.
          property.SET(1, value);
          graph.addVertexPropertyByName("p_" + type, property);
          GmProperty<?> read = graph.getVertexPropertyByName("p_" + type);
          assertEquals(value, read.GET(1), type.name());
          // The clone is taken before the fill and is read afterwards, at index 1.
          GmProperty<?> copy = read.clone();
          // Filling over 0 to 3 covers index 2, which was never set directly; the next assert
          // reads that index.
          property.fill(value, 0, 3);
          assertEquals(value, property.GET(2), type.name());
          assertEquals(value, copy.GET(1), type.name());
          // The clone is not attached to the graph, so it is closed here for each type.
          copy.close();
        });
      }
    }
  }

  @Test
  void stringPropertiesShareTheirPool() {
    DataStructureFactory factory = DataStructureFactoryUtils.getDataStructureFactory();
    StringPool pool = StringPool.createPoolAllStringPool();
    // new String gives an instance distinct from the literal, so the identity check below shows
    // that SET stored the pool's instance rather than the argument.
    String stored = pool.store(new String("x"));
    try (GmProperty<String> pooled = JavaPropertyFactory.allocateStringProperty(factory, 2, pool, false);
         GmProperty<String> indexed = JavaPropertyFactory.allocateStringProperty(factory, 2,
             InMemIndexedStringPool.createIndexedPoolWithMaxSize(10), false);
         GmProperty<String> plain = JavaPropertyFactory.allocateStringProperty(factory, 2, pool, true)) {
      pooled.SET(0, new String("x"));
      assertSame(stored, pooled.GET(0));
      indexed.SET(1, "y");
      assertEquals("y", indexed.GET(1));
      assertEquals("", plain.GET(1));
    }
  }

  /** Copying table-encoded values into a property of another graph takes this graph's tables along. */
  @Test
  void copiedVertexAndEdgeValuesKeepTheirTables() {
    DataStructureFactory factory = DataStructureFactoryUtils.getDataStructureFactory();
    try (GraphBuilder builder1 = new GraphBuilder(); GraphBuilder builder2 = new GraphBuilder()) {
      builder1.addEdge(0, 1);
      builder2.addEdge(0, 1);
      try (GmGraph graph1 = builder1.build(); GmGraph graph2 = builder2.build();
           NodeProperty nodeSrc = new NodeProperty(factory, graph1, 2);
           NodeProperty nodeDst = new NodeProperty(factory, graph2, 2);
           EdgeProperty edgeSrc = new EdgeProperty(factory, graph1, 1);
           EdgeProperty edgeDst = new EdgeProperty(factory, graph2, 1)) {
        nodeSrc.setEncodedTableAndIndex(0, nodeSrc.encodeTableAndIndex(0, 1));
        // Copies two entries from a property of graph1 into a property bound to graph2. Only entry
        // 0 was set, with table index 0 and element index 1.
        nodeSrc.copy(0, nodeDst, 0, 2);
        edgeSrc.setEncodedTableAndIndex(0, edgeSrc.encodeTableAndIndex(0, 0));
        edgeSrc.copy(0, edgeDst, 0, 1);
        // Both the source and the copy must decode entry 0 to graph1's main vertex table, even
        // though nodeDst belongs to graph2.
        for (NodeProperty property : new NodeProperty[] {nodeSrc, nodeDst}) {
          assertSame(graph1.getMainVertexTable(), property.getTableFromEncodedIndex(property.getEncodedTableAndIndex(0)));
        }
        for (EdgeProperty property : new EdgeProperty[] {edgeSrc, edgeDst}) {
          assertSame(graph1.getMainEdgeTable(), property.getTableFromEncodedIndex(property.getEncodedTableAndIndex(0)));
        }
      }
    }
  }

  /** On a multitable graph, vertex and edge properties hold values together with their table. */
  @Test
  void vertexAndEdgePropertiesOfAMultitableGraph() {
    try (GraphBuilder builder = new GraphBuilder()) {
      // A second vertex table keyed by strings. The owns edges run from it to the main vertex
      // table, which gives the graph more than one table of each kind.
      VertexTableBuilder persons = builder.getNewVertexTableBuilder("Person", IdType.STRING, false);
      EdgeTableBuilder owns = builder.getNewEdgeTableBuilder("owns", persons, builder.getMainVertexTableBuilder(),
          false, false);
      builder.addVertex(1);
      owns.addEdge("alice", 1);
      try (GmGraph graph = builder.build();
           NodeProperty vertices = (NodeProperty) JavaPropertyFactory.allocatePropertyForSize(graph, PropertyType.VERTEX,
               EntityType.VERTEX);
           EdgeProperty edges = (EdgeProperty) JavaPropertyFactory.allocatePropertyForSize(graph, PropertyType.EDGE,
               EntityType.EDGE)) {
        assertTrue(vertices.supportsHeterogeneous());
        assertTrue(edges.supportsHeterogeneous());
        // An entry that was never set reads as -1.
        assertEquals(-1, vertices.GET(0));
        // SET and GET work on plain indices, without a table.
        vertices.SET(1, 0);
        edges.SET(0, 0L);
        assertEquals(0, vertices.GET(1));
        assertEquals(0L, edges.GET(0));
        // The Person table is found by its STRING key type. Vertex 0 of that table is then stored
        // with its table, and the table decodes back from the encoded value.
        GmVertexTable person = graph.getVertexTables().stream().filter(t -> t.getVertexKeyType() == IdType.STRING)
            .findFirst().get();
        vertices.set(0, person, 0);
        assertSame(person, vertices.getTableFromEncodedIndex(vertices.getEncodedTableAndIndex(0)));
      }
    }
  }

  /** setAll copies the given count of values from the source offset to the property offset. */
  @Test
  void setAllCopiesTheGivenRangeOfDatesAndTimes() {
    DataStructureFactory factory = DataStructureFactoryUtils.getDataStructureFactory();
    LocalDate date = LocalDate.of(2020, 1, 2);
    LocalTime time = LocalTime.of(3, 4, 5);
    try (LocalDateProperty dates = (LocalDateProperty) JavaPropertyFactory.allocatePropertyForSize(factory,
             PropertyType.LOCAL_DATE, 3);
         TimeProperty times = (TimeProperty) JavaPropertyFactory.allocatePropertyForSize(factory, PropertyType.TIME, 3);
         TimeProperty copy = (TimeProperty) JavaPropertyFactory.allocatePropertyForSize(factory, PropertyType.TIME, 3)) {
      // Arguments are the property offset 2, the source array, the source offset 1 and the count
      // 1. Only date lands in index 2, and the null at source index 0 is skipped.
      dates.setAll(2, new JavaGenericArray<>(new LocalDate[] {null, date}), 1, 1);
      times.setAll(2, new JavaGenericArray<>(new LocalTime[] {null, time}), 1, 1);
      assertEquals(date, dates.get(2));
      assertEquals(time, times.get(2));
      // Index 0 was never written, and the test expects a time property to read MIDNIGHT there.
      assertEquals(LocalTime.MIDNIGHT, times.get(0));
      // Copies the count 1 from source offset 2 of the backing array of times into offset 0 of
      // copy, so copy gets the time written above.
      copy.setAll(0, times.getTimeArray(), 2, 1);
      assertEquals(time, copy.get(0));
    }
  }
}
