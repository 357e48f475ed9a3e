/*
 * Runs pattern-matching queries end to end: each test builds query IR with QueryTestUtil.Q, runs
 * it on a graph, and compares the rows, whose columns are joined by |. Most tests share the person
 * graph, built once before all tests and closed before the runtime shuts down. Two tests build
 * their own multi-table graphs and close them in finally blocks. The last tests work below the
 * query level, on edge filters, thread-local aggregations and solution sets. Rows are sorted
 * before comparison except in the ORDER BY test.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.parser.FilterParser;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.graphconstruction.VertexTableBuilder;
import oracle.pgx.runtime.subgraphmatch.aggregation.AggregationInfo;
import oracle.pgx.runtime.subgraphmatch.aggregation.function.AggregationFunction;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverEdges;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverEdges;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One query per job, from plan to rows, on the person graph of {@link QueryTestUtil#buildPersonGraph()}.
 */
class PatternMatchingQueryTest {

  /**
   * Built once after the runtime starts and shared by every test that uses the person graph.
   */
  private static GmGraphWithProperties graph;

  /**
   * Query vertices reused within a test; their names are the variable names the queries project
   * and group by.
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
  void twoHopPatternWithWhereOnProperties() throws Exception {
    // Two hops a -> b -> c, kept only where a is younger than c; only the names of a and c are
    // projected.
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a, b, c, edge("e1", a, b), edge("e2", b, c))
        .where(new RelationalExpression.Less(prop(a, "age"), prop(c, "age")))
        .select(prop(a, "name")).select(prop(c, "name"));
    assertEquals(List.of("Alice|Carol", "Alice|Dave", "Bob|Dave"), runSorted(graph, q.build()));
  }

  @Test
  void constantVertexMatch() throws Exception {
    // Pins a to the vertex with id 1, so the rows are that vertex's out-neighbors.
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a, b, edge("e", a, b))
        .where(new RelationalExpression.Equal(call("id", ref(a)), lit(1))).select(prop(b, "name"));
    assertEquals(List.of("Bob", "Carol"), runSorted(graph, q.build()));
  }

  @Test
  void groupByWithAggregationsAndHaving() throws Exception {
    QueryEdge e = edge("e", a, b);
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a, b, e).select(prop(a, "name")).select(countStar())
        .select(new Aggregation.AggrSum(false, prop(e, "weight")))
        .select(new Aggregation.AggrAvg(false, prop(b, "age")))
        .select(new Aggregation.AggrMin(false, prop(b, "age")))
        .select(new Aggregation.AggrMax(false, prop(b, "age")));
    // Groups per a and keeps groups with more than one edge. Alice's two out-neighbors, aged 25
    // and 35, give avg 30.0, min 25 and max 35, and their edge weights sum to 6.0.
    q.groupBy = new GroupBy(List.of(new ExpAsVar(ref(a), "a")));
    q.having = new RelationalExpression.Greater(countStar(), lit(1));
    assertEquals(List.of("Alice|2|6.0|30.0|25|35"), runSorted(graph, q.build()));
  }

  @Test
  void orderByWithLimitAndOffset() throws Exception {
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a).select(prop(a, "name"));
    // Run unsorted because the ORDER BY on age sets row order; offset 1 drops the first row and
    // limit 2 keeps the next two.
    q.orderBy.add(new OrderByElem(prop(a, "age"), false));
    q.limit = lit(2);
    q.offset = lit(1);
    assertEquals(List.of("Carol", "Alice"), run(graph, q.build(), PatternMatchingSemantic.HOMOMORPHISM));
  }

  /**
   * A path pattern (x) -[p]-> (y) repeated between a and b.
   */
  private static QueryPath path(QueryVertex src, QueryVertex dst, QueryExpression hopConstraint, PathFindingGoal goal,
      int k, QueryVertex x, QueryEdge p, QueryVertex y) {
    // A null hop constraint becomes an empty set rather than a set holding null.
    Set<QueryExpression> constraints = hopConstraint == null ? Set.of() : Set.of(hopConstraint);
    return new QueryPath(src, dst, "path", List.of(x, y), List.<VertexPairConnection>of(p), constraints, 1, -1, goal,
        k);
  }

  @Test
  void reachabilityPath() throws Exception {
    QueryVertex x = new QueryVertex("x");
    QueryVertex y = new QueryVertex("y");
    QueryEdge p = edge("p", x, y);
    // Every hop must weigh below 2; starting from id 3, b ranges over what such hops reach.
    QueryPath path = path(a, b, new RelationalExpression.Less(prop(p, "weight"), lit(2)), PathFindingGoal.REACHES, 0,
        x, p, y);
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a, b, path)
        .where(new RelationalExpression.Equal(call("id", ref(a)), lit(3))).select(prop(b, "name"));
    assertEquals(List.of("Alice", "Bob", "Dave"), runSorted(graph, q.build()));
  }

  @Test
  void topKShortestPath() throws Exception {
    QueryVertex x = new QueryVertex("x");
    QueryVertex y = new QueryVertex("y");
    QueryEdge p = edge("p", x, y);
    // SHORTEST with k = 2 asks for up to two shortest paths per a, b pair; each row gives the
    // path's edge count and summed weight.
    QueryPath path = path(a, b, null, PathFindingGoal.SHORTEST, 2, x, p, y);
    QueryExpression weight = new Aggregation.AggrSum(false, prop(p, "weight"));
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a, b, path)
        .where(new RelationalExpression.Equal(call("id", ref(a)), lit(1)))
        .where(new RelationalExpression.Greater(prop(b, "age"), lit(36)))
        .select(new Aggregation.AggrCount(false, ref(p))).select(weight);
    // From id 1, two paths reach a vertex older than 36: one of 2 hops weighing 6.0 and one of 3
    // hops weighing 4.0.
    assertEquals(List.of("2|6.0", "3|4.0"), runSorted(graph, q.build()));

    // a filter on the path aggregations
    q.where(new RelationalExpression.Less(weight, lit(5)));
    // where adds to q, so the rebuilt query keeps the earlier conditions. 6.0 fails the bound of
    // 5, leaving the 3-hop path.
    assertEquals(List.of("3|4.0"), runSorted(graph, q.build()));
  }

  @Test
  void edgeFilterComparingSourceAndDestination() throws Exception {
    // The context is closed in finally even when an assertion fails.
    SubgraphMatchContext ctx = QueryTestUtil.createContext(graph);
    try {
      GmEdgeTable table = graph.getEdgeTables().get(0).getEdgeTable();
      // the person graph has no self-loop
      FilterNode noLoop = OperatorHelpers.prepareFilterNodeAsMatcher(new PrepareContextOverEdges(ctx, table),
          FilterParser.parse("src != dst"));
      // set(edgeId) places the context on one edge before each match, and every edge must pass.
      EvaluationContextOverEdges evalCtx = new EvaluationContextOverEdges(ctx, table);
      for (long edgeId = 0; edgeId < table.numEdges(); edgeId++) {
        assertTrue(noLoop.matches(evalCtx.set(edgeId)));
      }
    } finally {
      ctx.close();
    }
  }

  @Test
  void existsSubquery() throws Exception {
    // The inner vertex reuses the name a. Only Carol is expected, so the EXISTS is decided per
    // outer a, not once for the whole query.
    QueryVertex inner = new QueryVertex("a");
    QueryTestUtil.Q sub = new QueryTestUtil.Q().match(inner, b, edge("e", inner, b))
        .where(new RelationalExpression.Greater(prop(b, "age"), lit(36))).select(ref(b));
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a).where(new QueryExpression.Function.Exists(sub.build()))
        .select(prop(a, "name"));
    assertEquals(List.of("Carol"), runSorted(graph, q.build()));
  }

  @Test
  void scalarSubquery() throws Exception {
    // The subquery shares vertex a with the outer match, so each row counts that vertex's
    // out-edges; Eve yields 0 when nothing matches.
    QueryTestUtil.Q sub = new QueryTestUtil.Q().match(a, b, edge("e", a, b)).select(countStar());
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a).select(prop(a, "name"))
        .select(new QueryExpression.ScalarSubquery(sub.build()));
    assertEquals(List.of("Alice|2", "Bob|1", "Carol|1", "Dave|1", "Eve|0"), runSorted(graph, q.build()));
  }

  @Test
  void bindVariable() throws Exception {
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a)
        .where(new RelationalExpression.Greater(prop(a, "age"), new QueryExpression.BindVariable(1)))
        .select(prop(a, "name"));
    // Bind variable 1 receives the integer 30, so only people older than 30 are returned.
    assertEquals(List.of("Carol", "Dave"), runSorted(graph, q.build(), new BindValue(ValueType.INTEGER, 30)));
  }

  @Test
  void labelFilterOnMultiTableGraph() throws Exception {
    GmGraphWithProperties cities;
    // The builder closes at the end of this block, while the built graph stays open until the
    // finally below.
    try (GraphBuilder builder = new GraphBuilder(true)) {
      VertexTableBuilder persons = builder.getNewVertexTableBuilder("Person", IdType.INTEGER, true);
      VertexTableBuilder places = builder.getNewVertexTableBuilder("City", IdType.INTEGER, true);
      persons.addVertexProperty("name", PropertyType.STRING, "", IdType.INTEGER);
      places.addVertexProperty("name", PropertyType.STRING, "", IdType.INTEGER);
      String[][] rows = {{"Ann", "Paris"}, {"Ben", "Rome"}};
      var livesIn = builder.getNewEdgeTableBuilder(persons, places);
      for (int i = 0; i < rows.length; i++) {
        int person = persons.addVertex(i + 1);
        persons.addVertexPropertyValue(0, person, rows[i][0]);
        persons.addVertexLabelsValue(person, Set.of("Person"));
        int city = places.addVertex(i + 10);
        places.addVertexPropertyValue(0, city, rows[i][1]);
        places.addVertexLabelsValue(city, Set.of("City"));
        // Object casts make these endpoint keys: person i + 1 lives in city i + 10.
        livesIn.addEdge((Object) (i + 1), (Object) (i + 10));
      }
      cities = builder.buildGraphWithProperties();
    }
    try {
      // has_label on a alone keeps only City vertices; on b it restricts the edge pattern to edges
      // ending in a city.
      QueryTestUtil.Q q = new QueryTestUtil.Q().match(a).where(call("has_label", ref(a), str("City")))
          .select(prop(a, "name"));
      assertEquals(List.of("Paris", "Rome"), runSorted(cities, q.build()));
      q = new QueryTestUtil.Q().match(a, b, edge("e", a, b)).where(call("has_label", ref(b), str("City")))
          .select(prop(a, "name")).select(prop(b, "name"));
      assertEquals(List.of("Ann|Paris", "Ben|Rome"), runSorted(cities, q.build()));
    } finally {
      cities.close();
    }
  }

  @Test
  void aggregationsOnMultiTableGraph() throws Exception {
    GmGraphWithProperties cities;
    try (GraphBuilder builder = new GraphBuilder(true)) {
      VertexTableBuilder persons = builder.getNewVertexTableBuilder("Person", IdType.INTEGER, true);
      VertexTableBuilder places = builder.getNewVertexTableBuilder("City", IdType.INTEGER, true);
      persons.addVertexProperty("name", PropertyType.STRING, "", IdType.INTEGER);
      persons.addVertexProperty("age", PropertyType.INTEGER, 0, IdType.INTEGER);
      places.addVertexProperty("name", PropertyType.STRING, "", IdType.INTEGER);
      places.addVertexProperty("population", PropertyType.INTEGER, 0, IdType.INTEGER);
      var knows = builder.getNewEdgeTableBuilder(persons, persons);
      var livesIn = builder.getNewEdgeTableBuilder(persons, places);
      String[][] rows = {{"Ann", "Paris"}, {"Ben", "Rome"}};
      int[] ages = {30, 40};
      // Each population fits in an int (limit 2,147,483,647), but their sum of 3,100,000,000 does
      // not.
      int[] populations = {2_100_000_000, 1_000_000_000};
      for (int i = 0; i < rows.length; i++) {
        int person = persons.addVertex(i + 1);
        persons.addVertexPropertyValue(0, person, rows[i][0]);
        persons.addVertexPropertyValue(1, person, ages[i]);
        int city = places.addVertex(i + 10);
        places.addVertexPropertyValue(0, city, rows[i][1]);
        places.addVertexPropertyValue(1, city, populations[i]);
        livesIn.addEdge((Object) (i + 1), (Object) (i + 10));
      }
      // Only Ann knows Ben, so Ann reaches Rome in two hops through Ben.
      knows.addEdge((Object) 1, (Object) 2);
      cities = builder.buildGraphWithProperties();
    }
    try {
      // the distinct integers sum beyond the int range
      QueryTestUtil.Q q = new QueryTestUtil.Q().match(a).select(new Aggregation.AggrSum(true, prop(a, "population")));
      assertEquals(List.of("3100000000"), runSorted(cities, q.build()));
      // the path Ann -> Ben -> Rome ends at a city, which has no age
      QueryVertex x = new QueryVertex("x");
      QueryVertex y = new QueryVertex("y");
      QueryEdge p = edge("p", x, y);
      QueryPath path = path(a, b, null, PathFindingGoal.SHORTEST, 1, x, p, y);
      q = new QueryTestUtil.Q().match(a, b, path)
          .where(new RelationalExpression.Equal(prop(a, "name"), str("Ann")))
          .where(new RelationalExpression.Equal(prop(b, "name"), str("Rome")))
          .select(new Aggregation.AggrCount(false, ref(p))).select(new Aggregation.AggrAvg(false, prop(y, "age")));
      // Two edges, and y takes Ben (40) and Rome. An average of 40.0 means Rome's missing age is
      // left out; counting it as 0 would give 20.0.
      assertEquals(List.of("2|40.0"), runSorted(cities, q.build()));
    } finally {
      cities.close();
    }
  }

  @Test
  void homomorphismAndIsomorphism() throws Exception {
    // With a pinned to id 2, homomorphism lets c return to 2, giving rows 1|2 and 3|2, which
    // isomorphism drops.
    QueryTestUtil.Q q = new QueryTestUtil.Q().match(a, b, c, new QueryEdge(a, b, "e1", false),
        new QueryEdge(b, c, "e2", false)).where(new RelationalExpression.Equal(call("id", ref(a)), lit(2)))
        .select(ref(b)).select(ref(c));
    assertEquals(List.of("1|2", "1|3", "1|4", "3|1", "3|2", "3|4"),
        run(graph, q.build(), PatternMatchingSemantic.HOMOMORPHISM).stream().sorted().toList());
    // isomorphism: no vertex (c = a) and no edge repeats
    assertEquals(List.of("1|3", "1|4", "3|1", "3|4"),
        run(graph, q.build(), PatternMatchingSemantic.ISOMORPHISM).stream().sorted().toList());
  }

  @Test
  void threadMergesAndClonesKeepDistinctValuesAndPaths() {
    // Distinct SUM sits in slot 0 and distinct COUNT in slot 1; thread1 receives 5, 5, 7, while
    // thread0 receives nothing.
    List<AggregationInfo> infos = List.of(new AggregationInfo(null, 0, AggregationFunction.SUM, true),
        new AggregationInfo(null, 1, AggregationFunction.COUNT, true));
    var thread0 = oracle.pgx.runtime.subgraphmatch.aggregation.Aggregation.createAggregationsForKey(infos);
    var thread1 = oracle.pgx.runtime.subgraphmatch.aggregation.Aggregation.createAggregationsForKey(infos);
    for (int value : new int[] {5, 5, 7}) {
      thread1.forEach(aggregation -> aggregation.put(value));
    }
    // Merging into the first list gives a distinct sum of 5 + 7 = 12 and a distinct count of 2,
    // since the repeated 5 counts once.
    oracle.pgx.runtime.subgraphmatch.aggregation.Aggregation.mergeThreadLocalAggregations(List.of(thread0, thread1),
        infos);
    assertEquals(12, thread0.get(0).getLongValue());
    assertEquals(2, thread0.get(1).getLongValue());

    SolutionSet set = new SolutionSet(QueryTestUtil.createContext(graph), 16L, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0);
    SolutionBlockSignature signature = new SolutionBlockSignature(List.of(), List.of());
    // The block is marked as holding its path in reverse; the clone must keep both the path size
    // and that flag.
    set.getOrCreateSolutionBlock(signature).setPathStoredInReverseOrder(true);
    SolutionSet clone = set.clone();
    assertEquals(1, clone.getPathSolutionSize());
    assertTrue(clone.getSolutionBlock(signature).isPathStoredInReverseOrder());
    // Adding a path start to a fresh block of the clone must not throw.
    clone.createSolutionBlock(false, signature).addPathStart();
  }

  @Test
  void solutionSetInitializedWithNodesKeepsSolutionsApart() {
    SolutionSet set = new SolutionSet(QueryTestUtil.createContext(graph), 16L);
    var person = graph.getVertexTables().get(0).getVertexTable();
    SolutionBlockSignature signature = new SolutionBlockSignature(List.of(person, person), List.of());
    set.getOrCreateSolutionBlock(signature);
    // The signature lists two person tables, so each solution holds two nodes.
    set.initialize(2, 0);
    SolutionBlock block = set.getOrCreateSolutionBlock(signature);
    for (int node = 0; node < 4; node++) {
      block.addNode(node);
    }
    block.increaseSolutionCount();
    block.increaseSolutionCount();
    // Four nodes fill two solutions of two, 0, 1 and 2, 3, so entry (1, 1) holds 3.
    assertEquals(3, block.getNodeSolution(1, 1));
  }
}
