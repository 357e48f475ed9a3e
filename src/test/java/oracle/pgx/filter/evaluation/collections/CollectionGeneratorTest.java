package oracle.pgx.filter.evaluation.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.api.filter.VertexFilter;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.filter.FilterTestGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.collection.GmCollection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CollectionGeneratorTest {

  private static GmGraphWithProperties graph;

  @BeforeAll
  static void start() throws Exception {
    PgxRuntime.start();
    graph = FilterTestGraph.build();
  }

  @AfterAll
  static void shutdown() {
    graph.close();
    PgxRuntime.shutdown();
  }

  private static List<Object> elements(GmCollection<?> collection) {
    List<Object> elements = new ArrayList<>();
    collection.forEach(elements::add);
    return elements;
  }

  @Test
  void collectionsFromVertexAndEdgeFilters() {
    CollectionGenerator vertices = CollectionGenerator.createFromFilter(new VertexFilter("vertex.age >= 35"),
        FilterTestGraph.context(graph));
    assertEquals(List.of(1, 2, 3), elements(vertices.createCollection(graph.getGraph(), CollectionType.SEQUENCE, false)));
    assertEquals(3, vertices.createCollection(graph.getGraph(), CollectionType.SET, true).size());

    // edge ids in the order the graph stores them: 0>1, 0>2, 1>2, 2>3, 3>0
    CollectionGenerator edges = CollectionGenerator.createFromFilter(new EdgeFilter("src.age > dst.age"),
        FilterTestGraph.context(graph));
    assertEquals(List.of(4L), elements(edges.createCollection(graph.getGraph(), CollectionType.ORDER, false)));
  }

  @Test
  void constantFilterNeedsNoEvaluationPerElement() {
    CollectionGenerator all = CollectionGenerator.createFromFilter(new VertexFilter("1 < 2"),
        FilterTestGraph.context(graph));
    assertInstanceOf(VertexConstCollectionGenerator.class, all);
    assertEquals(List.of(0, 1, 2, 3), elements(all.createCollection(graph.getGraph(), CollectionType.SEQUENCE, false)));
    CollectionGenerator none = CollectionGenerator.createFromFilter(new EdgeFilter("false"),
        FilterTestGraph.context(graph));
    assertEquals(0, none.createCollection(graph.getGraph(), CollectionType.SET, false).size());
  }

  @Test
  void filterOfTheWrongKindIsRefused() {
    assertThrows(UnsupportedOperationException.class, () -> CollectionGenerator.createForEdgeCollectionFromFilter(
        new VertexFilter("vertex.age > 1"), FilterTestGraph.context(graph)));
  }
}
