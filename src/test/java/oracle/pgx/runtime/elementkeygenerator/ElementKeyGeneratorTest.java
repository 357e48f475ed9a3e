/*
 * Checks that the non-identity auto-increment key generators count upward from the smallest key in
 * use and skip any key a graph already holds, for both int vertex keys and long edge keys. It also
 * checks that the identity generators continue after the existing ids, and that a vertex key can
 * be converted to a requested key type.
 */
package oracle.pgx.runtime.elementkeygenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ElementKeyGeneratorTest {

  @BeforeAll
  static void start() {
    PgxRuntime.start();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  /** Vertex keys MIN and MIN + 2, edge keys MIN + 3, MIN and MIN + 1 (MIN = the smallest int / long). */
  @Test
  void generatedKeysSkipTheKeysInUse() {
    Object a = Integer.MIN_VALUE;
    Object b = Integer.MIN_VALUE + 2;
    try (GraphBuilder builder = new GraphBuilder(false, DataStructureFactoryUtils.getDataStructureFactory(),
        IdType.INTEGER, Collections.emptyList(), PropertyType.getDefaultDateFormat(), true)) {
      // Edge keys are longs near Long.MIN_VALUE and vertex keys ints near Integer.MIN_VALUE; gaps
      // are left at vertex MIN + 1 and edge MIN + 2.
      builder.addEdge((Object) (Long.MIN_VALUE + 3), a, b);
      builder.addEdge((Object) Long.MIN_VALUE, b, a);
      builder.addEdge((Object) (Long.MIN_VALUE + 1), a, a);
      try (GmGraph graph = builder.build();
           EdgeKeyGenerator edgeKeys = new AutoIncrementEdgeKeyGeneratorNonIdentityMapping(graph);
           EdgeKeyGenerator edgeIds = new AutoIncrementEdgeKeyGeneratorIdentityMapping(graph)) {
        VertexKeyGenerator vertexKeys = new AutoIncrementVertexKeyGeneratorNonIdentityMapping(graph);
        // MIN + 1 is free; MIN + 2 is taken, so the second key is MIN + 3.
        assertEquals(Integer.MIN_VALUE + 1, vertexKeys.getNextKey());
        assertEquals(Integer.MIN_VALUE + 3, vertexKeys.getNextKey());
        // Taken edge keys are MIN, MIN + 1 and MIN + 3, which gives MIN + 2, then MIN + 4 and MIN
        // + 5.
        assertEquals(Long.MIN_VALUE + 2, edgeKeys.getNextKey());
        assertEquals(Long.MIN_VALUE + 4, edgeKeys.getNextKey());
        assertEquals(Long.MIN_VALUE + 5, edgeKeys.getNextKey());
        VertexKeyGenerator vertexIds = new AutoIncrementVertexKeyGeneratorIdentityMapping(graph);
        // With two vertices and three edges, the identity generators return 2 and 3.
        assertEquals(2, vertexIds.getNextKey());
        assertEquals(3L, edgeIds.getNextKey());
        // The int 7 becomes a String or a Long according to the IdType.
        assertEquals("7", VertexKeyGenerator.getTypedVertexKey(7, IdType.STRING));
        assertEquals(7L, VertexKeyGenerator.getTypedVertexKey(7, IdType.LONG));
      }
    }
  }
}
