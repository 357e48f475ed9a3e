/*
 * Tests vertex, row and edge key mappings. Builders hand out dense ids in the order keys are first
 * added, and adding a key again returns its existing id. Built mappings translate both ways and
 * give -1 for an unknown key. The last test obtains key converters from a built graph and checks
 * the graph's keyed edge mapping and an identity edge mapping over the same graph. The runtime is
 * started once for the class and stopped after it.
 */
package oracle.pgx.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.keymapping.KeyMapping;
import oracle.pgx.runtime.keymapping.KeyMappingBuilder;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.vertexkeymapping.StringVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyMappingTest {

  @BeforeAll
  static void start() {
    PgxRuntime.start();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  @Test
  void vertexKeyMappingsOfEachIdType() {
    DataStructureFactory factory = DataStructureFactoryUtils.getDataStructureFactory();
    // Row i holds the keys for the IdType whose ordinal is i, so the rows follow the declaration
    // order of IdType.
    Object[][] keys = {{5, 3, 9}, {5L, 3L, 9L}, {"e", "c", "i"}};
    for (IdType type : IdType.values()) {
      Object[] typeKeys = keys[type.ordinal()];
      VertexKeyMappingBuilder builder = VertexKeyMappingBuilder.createVertexKeyMappingBuilder(factory, type);
      for (Object key : typeKeys) {
        builder.addNodeKey(key);
      }
      // Adding the second key again returns its id 1 and does not create a fourth entry, so the
      // count stays 3.
      assertEquals(1, builder.addNodeKey(typeKeys[1]));
      try (VertexKeyMapping mapping = VertexKeyMapping.createVertexKeyMapping(builder, factory)) {
        assertEquals(3, mapping.getKeyCount());
        for (int id = 0; id < 3; id++) {
          // Ids follow insertion order, not key order: 5 -> 0, 3 -> 1 and 9 -> 2.
          assertEquals(typeKeys[id], mapping.idToKey(id));
          assertEquals(id, mapping.keyToIntId(typeKeys[id]));
        }
        // A key of the mapping's own type that was never added.
        assertEquals(-1, mapping.keyToId(type == IdType.STRING ? "z" : type == IdType.LONG ? (Object) 4L : 4));
      }
    }
  }

  /** String mappings look keys up by their string form; an edge mapping with no edges prints empty. */
  @Test
  void stringFormOfKeysAndEmptyEdgeMapping() {
    DataStructureFactory factory = DataStructureFactoryUtils.getDataStructureFactory();
    VertexKeyMappingBuilder builder = VertexKeyMappingBuilder.createVertexKeyMappingBuilder(factory, IdType.STRING);
    // With the STRING id type, an Integer key is accepted. Adding 5 a second time returns the same
    // id 0, so the key is matched by its string form.
    assertEquals(0, builder.addNodeKey(5));
    assertEquals(0, builder.addNodeKey(5));
    assertEquals(1, builder.addNodeKey("a"));
    assertEquals(0, builder.keyToIntId(5));
    try (StringVertexKeyMapping mapping = new StringVertexKeyMapping(factory, 1)) {
      // The same string-form matching holds in a built mapping: key 5 added as an Integer is found
      // again as id 0.
      mapping.addMapping(5, 0);
      assertEquals(0, mapping.keyToIntId(5));
    }
    // A zero-length key array yields an edge mapping with no edges, and its text has only the
    // prefix.
    try (EdgeKeyMappingImpl empty = new EdgeKeyMappingImpl(factory.allocateLongArray(0))) {
      assertEquals("Ids -> Keys: ", empty.toString());
    }
  }

  @Test
  void rowKeyMappings() {
    DataStructureFactory factory = DataStructureFactoryUtils.getDataStructureFactory();
    KeyMappingBuilder builder = KeyMappingBuilder.createKeyMappingBuilder(factory, IdType.LONG);
    // Ids in first-insertion order: 40 -> 0 and 10 -> 1. The repeated 40 returns 0 again, so the
    // count is 2.
    assertEquals(0, builder.addKey(40L));
    assertEquals(1, builder.addKey(10L));
    assertEquals(0, builder.addKey(40L));
    try (KeyMapping mapping = KeyMapping.createRowKeyMapping(builder, factory)) {
      assertEquals(2, mapping.getKeyCount());
      assertEquals(10L, mapping.idToKey(1));
      assertEquals(1, mapping.keyToId(10L));
      assertEquals(-1, mapping.keyToId(11L));
    }
    // Row key mapping builders are not offered for STRING ids: asking for one throws
    // IllegalStateException.
    assertThrows(IllegalStateException.class,
        () -> KeyMappingBuilder.createKeyMappingBuilder(factory, IdType.STRING));
  }

  /** Edge keys through the graph's converters, the keyed mapping and the identity mapping. */
  @Test
  void edgeKeyMappingsAndConverters() {
    Object a = "a";
    Object b = "b";
    // A builder whose vertices have STRING ids. Each edge is given an explicit long key, and the
    // vertices a and b come into being through the edges alone.
    try (GraphBuilder builder = new GraphBuilder(false, DataStructureFactoryUtils.getDataStructureFactory(),
        IdType.STRING, java.util.Collections.emptyList(), PropertyType.getDefaultDateFormat(), true)) {
      // The edge with key 70 (b -> a) is added before the edge with key 50 (a -> b).
      builder.addEdge((Object) 70L, b, a);
      builder.addEdge((Object) 50L, a, b);
      try (GmGraph graph = builder.build()) {
        // Converters are picked by PropertyType.VERTEX for vertices and EntityType.EDGE for edges.
        // A non-entity type such as STRING gives null.
        KeyConverter vertices = KeyConverter.getKeyConverter(graph, PropertyType.VERTEX);
        KeyConverter edges = KeyConverter.getKeyConverter(graph, EntityType.EDGE);
        int idOfA = vertices.key2IntId("a");
        assertEquals("a", vertices.id2key(idOfA));
        long edge = edges.key2LongId(50L);
        assertEquals(50L, edges.id2key(edge));
        // The edge keyed 50 runs from a to b, so its source is a's id.
        assertEquals(idOfA, graph.getEdgeSource(edge));
        assertNull(KeyConverter.getKeyConverter(graph, PropertyType.STRING));

        EdgeKeyMappingImpl keyed = (EdgeKeyMappingImpl) graph.getEdgeKeyMapping();
        // The larger of the two keys, 70, is the maximum.
        assertEquals(70L, keyed.getMaxKey());
        // 60 lies between the used keys 50 and 70 but was never used, so the lookup gives -1.
        assertEquals(-1, keyed.keyToId(60L));
        // The string "50" is not converted to the long key 50; it is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> keyed.keyToId((Object) "50"));

        // The identity mapping treats an edge key as the edge id. The graph has two edges, ids 0
        // and 1, so key 1 maps to 1, key 2 gives -1, and id 2 is out of bounds.
        IdentityEdgeKeyMapping identity = new IdentityEdgeKeyMapping(graph);
        assertEquals(1, identity.keyToId(1L));
        assertEquals(-1, identity.keyToId(2L));
        assertThrows(IndexOutOfBoundsException.class, () -> identity.idToLongKey(2));
      }
    }
  }
}
