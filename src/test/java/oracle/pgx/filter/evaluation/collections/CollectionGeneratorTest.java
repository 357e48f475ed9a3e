/*
 * Builds vertex and edge collections from filters on a small shared test graph.
 * CollectionGenerator.createFromFilter prepares a filter for the graph's context, and
 * createCollection gathers the ids that pass into a collection of the requested kind. The
 * assertions check which ids come out and in what order. They also check that a constant filter
 * gets a dedicated generator and that a vertex filter is refused for an edge collection.
 */
package oracle.pgx.filter.evaluation.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.api.filter.VertexFilter;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.filter.FilterTestGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.collection.GmCollection;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CollectionGeneratorTest {

  private static GmGraphWithProperties graph;

  @BeforeAll
  static void start() throws Exception {
    // The runtime is started before the graph is built, and shutdown() closes the graph before
    // stopping the runtime.
    PgxRuntime.start();
    graph = FilterTestGraph.build();
  }

  @AfterAll
  static void shutdown() {
    graph.close();
    PgxRuntime.shutdown();
  }

  /**
   * Copies the collection in its iteration order, so the list comparisons also check order.
   */
  private static List<Object> elements(GmCollection<?> collection) {
    List<Object> elements = new ArrayList<>();
    collection.forEach(elements::add);
    return elements;
  }

  @Test
  void collectionsFromVertexAndEdgeFilters() {
    CollectionGenerator vertices = CollectionGenerator.createFromFilter(new VertexFilter("vertex.age >= 35"),
        FilterTestGraph.context(graph));
    // Vertices 1, 2 and 3 pass and come out in id order in a SEQUENCE; the SET below holds the
    // same three.
    assertEquals(List.of(1, 2, 3), elements(vertices.createCollection(graph.getGraph(), CollectionType.SEQUENCE, false)));
    assertEquals(3, vertices.createCollection(graph.getGraph(), CollectionType.SET, true).size());

    // edge ids in the order the graph stores them: 0>1, 0>2, 1>2, 2>3, 3>0
    CollectionGenerator edges = CollectionGenerator.createFromFilter(new EdgeFilter("src.age > dst.age"),
        FilterTestGraph.context(graph));
    // Only edge 4, 3>0, has a source older than its destination, so the ORDER holds that long id
    // alone.
    assertEquals(List.of(4L), elements(edges.createCollection(graph.getGraph(), CollectionType.ORDER, false)));
  }

  /** Vertex 0 (age 99) has no out-edges; edges 1->2 and 2->0 start at vertices of age 5. */
  @Test
  void edgeCollectionReadsTheSourceOfEachEdge() throws Exception {
    try (GraphBuilder builder = new GraphBuilder()) {
      builder.addVertexProperty("age", PropertyType.INTEGER, 0, IdType.INTEGER);
      for (int age : new int[] {99, 5, 5}) {
        builder.addVertexPropertyValue(0, builder.addVertex(), (Object) age);
      }
      // The two edges get ids 0 and 1, and both start at an age-5 vertex, so both pass; reading
      // vertex 0's age 99 as the source of either would drop it.
      builder.addEdge(1, 2);
      builder.addEdge(2, 0);
      try (GmGraphWithProperties g = builder.buildGraphWithProperties()) {
        CollectionGenerator young = CollectionGenerator.createFromFilter(new EdgeFilter("src.age < 50"),
            FilterTestGraph.context(g));
        assertEquals(List.of(0L, 1L), elements(young.createCollection(g.getGraph(), CollectionType.SEQUENCE, false)));
      }
    }
  }

  @Test
  void constantFilterNeedsNoEvaluationPerElement() {
    CollectionGenerator all = CollectionGenerator.createFromFilter(new VertexFilter("1 < 2"),
        FilterTestGraph.context(graph));
    // The filter 1 < 2 folds to true, so a constant vertex generator is chosen and adds every
    // vertex, 0 to 3.
    assertInstanceOf(VertexConstCollectionGenerator.class, all);
    assertEquals(List.of(0, 1, 2, 3), elements(all.createCollection(graph.getGraph(), CollectionType.SEQUENCE, false)));
    CollectionGenerator none = CollectionGenerator.createFromFilter(new EdgeFilter("false"),
        FilterTestGraph.context(graph));
    // The constant false edge filter yields an empty set.
    assertEquals(0, none.createCollection(graph.getGraph(), CollectionType.SET, false).size());
  }

  @Test
  void filterOfTheWrongKindIsRefused() {
    // The edge-collection factory accepts only edge filters; a vertex filter is refused with
    // UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class, () -> CollectionGenerator.createForEdgeCollectionFromFilter(
        new VertexFilter("vertex.age > 1"), FilterTestGraph.context(graph)));
  }
}
