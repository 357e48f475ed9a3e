/*
 * Tests query semantics end to end on the shared person graph: aggregates over no rows, DISTINCT,
 * GROUP BY with many rows, disconnected pattern parts, closing edges, edge labels, and refusal of
 * an ill-typed path filter. Each query is built with the helper builder, then run and compared as
 * sorted rows of '|'-joined values.
 */
package oracle.pgx.runtime.subgraphmatch;

import static oracle.pgx.runtime.subgraphmatch.QueryTestUtil.call;
import static oracle.pgx.runtime.subgraphmatch.QueryTestUtil.countStar;
import static oracle.pgx.runtime.subgraphmatch.QueryTestUtil.edge;
import static oracle.pgx.runtime.subgraphmatch.QueryTestUtil.lit;
import static oracle.pgx.runtime.subgraphmatch.QueryTestUtil.prop;
import static oracle.pgx.runtime.subgraphmatch.QueryTestUtil.ref;
import static oracle.pgx.runtime.subgraphmatch.QueryTestUtil.run;
import static oracle.pgx.runtime.subgraphmatch.QueryTestUtil.runSorted;
import static oracle.pgx.runtime.subgraphmatch.QueryTestUtil.str;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.querycomp.codegen.CodeGenerateException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the query jobs rest on, on the person graph of {@link QueryTestUtil#buildPersonGraph()}.
 */
class QueryRulesTest {

  /**
   * Built once for all tests and closed after them, so tests must not change it.
   */
  private static GmGraphWithProperties graph;

  /**
   * JUnit creates a new test instance per method by default, so each test gets fresh query
   * vertices.
   */
  private final QueryVertex a = new QueryVertex("a");
  private final QueryVertex b = new QueryVertex("b");
  private final QueryVertex c = new QueryVertex("c");

  @BeforeAll
  static void start() throws Exception {
    PgxRuntime.start();
    graph = QueryTestUtil.buildPersonGraph();
  }

  @AfterAll
  static void shutdown() {
    graph.close();
    PgxRuntime.shutdown();
  }

  @Test
  void aggregatesOverNoRows() throws Exception {
    // No person is older than 40, so the filter age > 100 matches no vertex.
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a)
        .where(new RelationalExpression.Greater(prop(a, "age"), lit(100)))
        .select(countStar()).select(new Aggregation.AggrAvg(false, prop(a, "age")));
    // without GROUP BY there is one row
    assertEquals(List.of("0|NaN"), runSorted(graph, q.build()));
    // with GROUP BY there are no groups
    q.groupBy = new GroupBy(List.of(new ExpAsVar(ref(a), "a")));
    // The grouping key reuses the name a, which is the name of the pattern vertex.
    assertEquals(List.of(), runSorted(graph, q.build()));
  }

  @Test
  void distinctRows() throws Exception {
    // The edge sources are 1, 2, 1, 3 and 4, so the names of a are Alice, Bob, Alice, Carol and
    // Dave. DISTINCT leaves four, and Eve has no outgoing edge.
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a, b, edge("e", a, b)).select(prop(a, "name"));
    q.distinct = true;
    assertEquals(List.of("Alice", "Bob", "Carol", "Dave"), runSorted(graph, q.build()));
  }

  @Test
  void groupByWithManyExpectedGroups() throws Exception {
    GmGraphWithProperties big;
    try (GraphBuilder builder = new GraphBuilder()) {
      builder.addVertexProperty("g", PropertyType.INTEGER, 0, IdType.INTEGER);
      for (int i = 0; i < 1200; i++) {
        // The value is added to vertex property 0, g, as i % 3, so each of the values 0, 1 and 2
        // occurs 1200 / 3 = 400 times.
        builder.addVertexPropertyValue(0, builder.addVertex(i), i % 3);
      }
      big = builder.buildGraphWithProperties();
    }
    try {
      // The same ExpAsVar serves as the group key and as the selected element, so the select reads
      // the key.
      ExpAsVar key = new ExpAsVar(prop(a, "g"), "g");
      QueryTestUtil.Q q = new QueryTestUtil.Q().match(a).select(ref(key)).select(countStar());
      q.groupBy = new GroupBy(List.of(key));
      assertEquals(List.of("0|400", "1|400", "2|400"), runSorted(big, q.build()));
    } finally {
      big.close();
    }
  }

  @Test
  void patternPartsAndClosingEdges() throws Exception {
    // two unconnected parts joined by a cross filter
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a, b)
        .where(new RelationalExpression.Equal(call("id", ref(a)), lit(1)))
        .where(new RelationalExpression.Less(prop(b, "age"), prop(a, "age"))).select(prop(b, "name"));
    // id(a) = 1 picks Alice, aged 30. The younger b are Bob, 25, and Eve, 28; a and b share no
    // edge, so only the cross filter links them.
    assertEquals(List.of("Bob", "Eve"), runSorted(graph, q.build()));
    // a triangle: the last vertex is a common neighbor of two matched vertices
    q = new QueryTestUtil.Q().match(a, b, c, edge("e1", a, b), edge("e2", b, c), edge("e3", a, c))
        .select(prop(a, "name")).select(prop(b, "name")).select(prop(c, "name"));
    // Only 1->2, 2->3 and 1->3 close a triangle with the given directions.
    assertEquals(List.of("Alice|Bob|Carol"), runSorted(graph, q.build()));
    // two edges between the same matched vertices: the same edge twice, which isomorphism excludes
    q = new QueryTestUtil.Q().match(a, b, edge("e1", a, b), edge("e2", a, b)).select(ref(a));
    // Under homomorphism e1 and e2 may bind the same edge, giving one row per edge of the graph:
    // 5.
    assertEquals(5, run(graph, q.build(), PatternMatchingSemantic.HOMOMORPHISM).size());
    assertEquals(List.of(), run(graph, q.build(), PatternMatchingSemantic.ISOMORPHISM));
  }

  @Test
  void edgeLabels() throws Exception {
    QueryEdge e = edge("e", a, b);
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a, b, e)
        .where(new RelationalExpression.Equal(call("id", ref(a)), lit(1)))
        .where(call("has_label", ref(e), str("knows"))).select(prop(b, "name"));
    assertEquals(List.of("Bob", "Carol"), runSorted(graph, q.build()));
    q.where.remove(call("has_label", ref(e), str("knows")));
    // The label filter is replaced with likes, which no edge carries, so no row remains.
    q.where(call("has_label", ref(e), str("likes")));
    assertEquals(List.of(), runSorted(graph, q.build()));
  }

  @Test
  void illTypedPathFilterIsRefusedAtTranslation() {
    QueryVertex x = new QueryVertex("x");
    QueryVertex y = new QueryVertex("y");
    QueryEdge p = edge("p", x, y);
    QueryPath path = new QueryPath(a, b, "path", List.of(x, y), List.<VertexPairConnection>of(p), Set.of(), 1, -1,
        PathFindingGoal.SHORTEST, 1);
    // SUM of the edge weight over the path is compared with a string constant; the test expects
    // translation to throw before any row is produced.
    QueryExpression weight = new Aggregation.AggrSum(false, prop(p, "weight"));
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a, b, path)
        .where(new RelationalExpression.Less(weight, str("x"))).select(weight);
    assertThrows(CodeGenerateException.class, () -> runSorted(graph, q.build()));
  }
}
