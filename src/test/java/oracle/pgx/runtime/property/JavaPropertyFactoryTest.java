package oracle.pgx.runtime.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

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
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.string.InMemIndexedStringPool;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JavaPropertyFactoryTest {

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
    try (GraphBuilder builder = new GraphBuilder()) {
      for (int v = 0; v < 3; v++) {
        builder.addVertex(v);
      }
      try (GmGraphWithProperties graph = builder.buildGraphWithProperties()) {
        VALUES.forEach((type, value) -> {
          GmProperty property = JavaPropertyFactory.allocatePropertyForSize(graph.getGraph(), type, EntityType.VERTEX);
          assertEquals(3, property.size(), type.name());
          assertEquals(type, property.getType());
          property.SET(1, value);
          graph.addVertexPropertyByName("p_" + type, property);
          GmProperty<?> read = graph.getVertexPropertyByName("p_" + type);
          assertEquals(value, read.GET(1), type.name());
          GmProperty<?> copy = read.clone();
          property.fill(value, 0, 3);
          assertEquals(value, property.GET(2), type.name());
          assertEquals(value, copy.GET(1), type.name());
          copy.close();
        });
      }
    }
  }

  @Test
  void stringPropertiesShareTheirPool() {
    DataStructureFactory factory = DataStructureFactoryUtils.getDataStructureFactory();
    StringPool pool = StringPool.createPoolAllStringPool();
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
        nodeSrc.copy(0, nodeDst, 0, 2);
        edgeSrc.setEncodedTableAndIndex(0, edgeSrc.encodeTableAndIndex(0, 0));
        edgeSrc.copy(0, edgeDst, 0, 1);
        for (NodeProperty property : new NodeProperty[] {nodeSrc, nodeDst}) {
          assertSame(graph1.getMainVertexTable(), property.getTableFromEncodedIndex(property.getEncodedTableAndIndex(0)));
        }
        for (EdgeProperty property : new EdgeProperty[] {edgeSrc, edgeDst}) {
          assertSame(graph1.getMainEdgeTable(), property.getTableFromEncodedIndex(property.getEncodedTableAndIndex(0)));
        }
      }
    }
  }
}
