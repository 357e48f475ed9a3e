/*
 * Runs filters end to end on the shared test graph through the vertices and edges helpers, which
 * return the ids of passing vertices or the src>dst pairs of passing edges. The tests pin down
 * which mistakes fail type checking and which fail preparation. They also cover how null reads
 * combine under three-valued logic, how constants fold, and how both and any expand into source
 * and destination. Finally, they check that cloned prepared filters evaluate like the originals.
 */
package oracle.pgx.filter.nodes;

import static oracle.pgx.filter.FilterTestGraph.edges;
import static oracle.pgx.filter.FilterTestGraph.vertices;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.PathFindingFilter;
import oracle.pgx.api.filter.VertexFilter;
import oracle.pgx.filter.FilterTestGraph;
import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
import oracle.pgx.filter.evaluation.ThreadLocalEvaluationContext;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;
import oracle.pgx.filter.nodes.exceptions.FilterTypeCheckingException;
import oracle.pgx.filter.parser.FilterParser;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.PgxRuntime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules filter preparation and evaluation rest on, on the graph of {@link FilterTestGraph}.
 */
class FilterRulesTest {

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

  @Test
  void illTypedFiltersAreRefused() {
    assertThrows(FilterTypeCheckingException.class, () -> vertices(graph, "vertex.name > 3"));
    // Arithmetic on a string property is reported as a preparation error, not as a type-checking
    // error like the plain comparison above.
    assertThrows(FilterPreparationException.class, () -> vertices(graph, "vertex.age + vertex.name > 3"));
    assertThrows(FilterTypeCheckingException.class, () -> vertices(graph, "regex(vertex.age, '2.*')"));
    assertThrows(FilterTypeCheckingException.class, () -> edges(graph, "src.label() = 'knows'"));
    assertThrows(FilterTypeCheckingException.class, () -> edges(graph, "edge.labels() = edge.labels()"));
  }

  @Test
  void nullFollowsThreeValuedLogic() {
    // "missing" is no property of the graph, so every read of it is null
    assertEquals("0 1 2 3", vertices(graph, "vertex.missing is null"));
    assertEquals("", vertices(graph, "vertex.missing is not null"));
    // A comparison with null is unknown, and unknown is no match. not (unknown) stays unknown,
    // while unknown or true passes only vertex 3. unknown or false fails every vertex. not
    // (unknown and false) is not false, so every vertex passes.
    assertEquals("", vertices(graph, "not (vertex.missing > 3)"));
    assertEquals("3", vertices(graph, "vertex.missing > 3 or vertex.age > 50"));
    assertEquals("", vertices(graph, "vertex.missing < 3 or vertex.age < 0"));
    assertEquals("0 1 2 3", vertices(graph, "not (vertex.missing = 1 and vertex.age < 0)"));
  }

  @Test
  void specialValuesAndDivisionByZero() {
    assertEquals("0 1 2 3", vertices(graph, "vertex.age / 1.0 != nan"));
    assertEquals("", vertices(graph, "vertex.age * 1.0 = infinity"));
    assertEquals("0", vertices(graph, "abs(vertex.age - 30) = 5 and round(vertex.age / 10.0) = 3"));
    // Division by zero is expected to throw ArithmeticException even with a floating-point
    // divisor, rather than give infinity.
    assertThrows(ArithmeticException.class, () -> vertices(graph, "vertex.age / 0.0 > 1"));
  }

  /**
   * Parses and prepares a filter for the given subgraph filter type without running it, so tests
   * can inspect the prepared tree.
   */
  private static FilterExpression prepare(String filter, FilterType type) {
    return FilterParser.prepare(FilterParser.parse(filter), FilterTestGraph.context(graph).forSubgraphFilter(type));
  }

  @Test
  void constantFiltersFold() {
    // 1 + 2 * 3 = 7 is true and not (2.5 < 1) is true, so the conjunction folds to true; the next
    // line folds both false sides to false.
    assertEquals(Optional.of(true), prepare("1 + 2 * 3 = 7 and not (2.5 < 1)", FilterType.VERTEX).tryEvaluateConst());
    assertEquals(Optional.of(false), prepare("'a' = 'b' or -1 > 0", FilterType.EDGE).tryEvaluateConst());
    // A property read keeps the whole expression from folding, even though or true would make it
    // true.
    assertEquals(Optional.empty(), prepare("vertex.age > 1 or true", FilterType.VERTEX).tryEvaluateConst());
  }

  @Test
  void bothAndAnyAreSplitIntoSourceAndDestination() {
    // both is rewritten into a conjunction over SRC and DST; any behaves as the matching
    // disjunction, as the results below show.
    String tree = prepare("both.age > 30", FilterType.EDGE).dumpTree("");
    assertTrue(tree.contains("AND") && tree.contains("Ref[SRC]") && tree.contains("Ref[DST]"), tree);
    assertEquals("1>2 2>3", edges(graph, "both.age > 30"));
    assertEquals("2>3 3>0", edges(graph, "any.age > 50"));
    // not (both.age < 40) keeps each edge with at least one end aged 40 or more.
    assertEquals("0>2 1>2 2>3 3>0", edges(graph, "not (both.age < 40)"));
    // Mixing both and any in one comparison cannot be split, and the filter is refused during
    // preparation.
    assertThrows(FilterPreparationException.class, () -> edges(graph, "both.age > any.age"));
  }

  @Test
  void castsAreClonedAndEdgeFiltersReadTheLabelsOfBothEnds() {
    // path finding prepares a clone of its vertex filter
    ConcurrentFilterEvaluator path = ConcurrentFilterEvaluator.createFromGraphFilterAndGraph(new PathFindingFilter(
        new VertexFilter("cast(vertex.age as string) = '35'"), 0, 2), FilterTestGraph.context(graph), graph.getGraph());
    assertTrue(path.evaluate(0, 1, 0));
    assertFalse(path.evaluate(2, 3, 3));
    assertEquals("0>2", edges(graph, "src.labels() = dst.labels()"));
    ConcurrentFilterEvaluator global = ConcurrentFilterEvaluator.createFromGraphFilterAndGraph(
        new EdgeFilter("src.labels() = dst.labels()"), FilterTestGraph.context(graph).setGlobalizedAccesses(true),
        graph.getGraph());
    // The arguments are source, destination and edge id: 0>2 is edge 1 and 0>1 is edge 0, matching
    // the edge result above.
    assertTrue(global.evaluate(0, 2, 1));
    assertFalse(global.evaluate(0, 1, 0));
  }

  @Test
  void clonedLabelFiltersKeepTheirLabels() {
    // a clone of a prepared filter reads the same edge and vertex labels, with local and globalized accesses
    String filter = "edge.label() = 'knows' or src.labels() = dst.labels()";
    FilterExpression local = prepare(filter, FilterType.EDGE);
    FilterExpression global = FilterParser.prepare(FilterParser.parse(filter),
        FilterTestGraph.context(graph).setGlobalizedAccesses(true).forSubgraphFilter(FilterType.EDGE));
    for (FilterExpression prepared : new FilterExpression[] {local, global}) {
      // Each clone gets a fresh thread-local edge context. 0>1 passes on its label, 0>2 passes on
      // equal end labels, and 2>3 passes on neither.
      ConcurrentFilterEvaluator clone = new ConcurrentFilterEvaluator(prepared.clone(),
          ThreadLocalEvaluationContext.forEdgeFilter(graph.getGraph()));
      assertTrue(clone.evaluate(0, 1, 0));
      assertTrue(clone.evaluate(0, 2, 1));
      assertFalse(clone.evaluate(2, 3, 3));
    }
  }

  @Test
  void clonedScalarSubqueryKeepsItsValue() {
    // The subquery gets no query and a constant 5; its clone must be the same class and report the
    // same type.
    LeafNode subquery = new ScalarSubqueryExpression(null, new ConstantNode(5));
    LeafNode clone = subquery.clone();
    assertEquals(ScalarSubqueryExpression.class, clone.getClass());
    assertEquals(subquery.getType(), clone.getType());
  }
}
