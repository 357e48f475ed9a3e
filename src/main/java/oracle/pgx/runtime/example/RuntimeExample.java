/*
 * Starts the runtime, builds a graph of five vertices and six edges in memory, and runs a series
 * of jobs on it, printing each result. The jobs are a vertex filter, an edge filter, a subgraph
 * cut by a vertex filter, a grouped pattern query, a breadth-first search, a change set, and a
 * vertex filter that calls a JavaScript function. The built graph is shared by all jobs and closed
 * before the finally block shuts the runtime down. Helpers print vertices by their name property
 * and edges by vertex key. The query and search helpers assemble the contexts that the runtime's
 * matching and traversal classes need.
 */
package oracle.pgx.runtime.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.filter.VertexFilter;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
import oracle.pgx.filter.evaluation.FilterPrepareContext;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.PlanGenerator;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.bfs.Bfs;
import oracle.pgx.runtime.delta.changeset.ChangeSetBuilder;
import oracle.pgx.runtime.delta.update.ChangeSetUpdateFactory;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.mutation.MutationResult;
import oracle.pgx.runtime.mutation.Subgraph;
import oracle.pgx.runtime.property.GlobalPropertyDescriptor;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.LocalPropertyDescriptor;
import oracle.pgx.runtime.querycomp.StatisticsStoreImpl;
import oracle.pgx.runtime.querycomp.codegen.CodeGenerator;
import oracle.pgx.runtime.querycomp.codegen.CodeGeneratorUtil;
import oracle.pgx.runtime.querycomp.codegen.ExpressionTranslator;
import oracle.pgx.runtime.querycomp.codegen.TranslationResult;
import oracle.pgx.runtime.subgraphmatch.ExpressionEvalUtil;
import oracle.pgx.runtime.subgraphmatch.ProjectionOperator;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchEdgeTablesContext;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchTablesContext;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchVertexTablesContext;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.index.ReachabilityGraphCache;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.udf.DefaultUdfManager;
import oracle.pgx.runtime.udf.UdfEvaluationContext;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

/**
 * A caller of the runtime: starts it, builds a small social graph and runs each job on it once, printing what
 * each computed.
 */
public final class RuntimeExample {

  /** Name and age of the vertices with keys 1 to 5; all are persons, Dave is also a manager. */
  private static final Object[][] PEOPLE = {{"Alice", 30}, {"Bob", 25}, {"Carol", 35}, {"Dave", 40}, {"Eve", 28}};
  /** Edge key, source key, destination key, weight, label. */
  private static final Object[][] EDGES = {{100L, 1, 2, 1.0, "knows"}, {101L, 2, 3, 2.0, "knows"},
      {102L, 1, 3, 5.0, "likes"}, {103L, 3, 4, 1.0, "knows"}, {104L, 4, 1, 1.0, "knows"}, {105L, 5, 4, 3.0, "likes"}};

  /**
   * Private, so the class is used only through main.
   */
  private RuntimeExample() {
  }

  public static void main(String[] args) throws Exception {
    // Set before the runtime starts, so it is in place when the polyglot engine for the JavaScript
    // function is created; it turns off GraalVM's warning about running that engine in
    // interpreter-only mode.
    System.setProperty("polyglot.engine.WarnInterpreterOnly", "false");
    PgxRuntime.start();
    // The try closes the graph before the finally block shuts down the runtime, so the graph is
    // released while the runtime still runs.
    try (GmGraphWithProperties graph = buildGraph()) {
      GmGraph g = graph.getGraph();
      System.out.println("graph: " + g.numVertices() + " vertices, " + g.numEdges() + " edges");
      // This context has no function support, so the two filters and the subgraph filter below use
      // only built-in calls; the last filter gets its own context.
      FilterPrepareContext context = new FilterPrepareContext(UdfManager.NO_UDF_SUPPORT_MANAGER, graph);
      String vertexFilter = "vertex.age >= 30 && vertex.hasLabel('Person')";
      // Ages 30, 35 and 40 pass, and every vertex carries Person, so the vertices with keys 1, 3
      // and 4 are printed.
      System.out.println("vertex filter " + vertexFilter + ": "
          + vertices(graph, evaluator(new VertexFilter(vertexFilter), context, g)));
      // Edge 101 passes on its weight of 2.0, and edges 102 and 105 pass on their label; the other
      // three have weight 1.0 and the label knows.
      String edgeFilter = "edge.weight > 1.5 || edge.label() = 'likes'";
      System.out.println("edge filter " + edgeFilter + ": " + edges(graph, evaluator(new EdgeFilter(edgeFilter),
          context, g)));
      // The vertices with keys 1, 2, 3 and 5 pass, with ages 30, 25, 35 and 28; the graph's
      // properties and labels are handed over so that the helpers can read name and weight on the
      // result.
      try (MutationResult<GmGraph> sub = Subgraph.createSubgraphFromFilter(DataStructureFactoryUtils.ON_HEAP_FACTORY,
          g, new VertexFilter("vertex.age < 36"), context, graph.getVertexPropertiesWithNames(),
          graph.getEdgePropertiesWithNames(), graph.getVertexLabels(), graph.getEdgeLabel())) {
        // The mutation result is closed by its try after printing, so the subgraph view is used
        // only inside it.
        GmGraphWithProperties subgraph = sub.toGmGraphWithProperties();
        System.out.println("subgraph of vertex.age < 36: vertices " + vertices(subgraph, null) + "; edges "
            + edges(subgraph, null));
      }
      System.out.println("query MATCH (a)-[e]->(b) GROUP BY a SELECT a.name, COUNT(*), SUM(e.weight), MAX(b.age):");
      // Every vertex has an out-edge, so five rows come back; key 1 has edges 100 and 102, giving
      // count 2, weight sum 1.0 + 5.0 = 6.0, and oldest neighbour age 35.
      query(graph).forEach(row -> System.out.println("  " + row));
      // Key 1 is turned into the internal id the search starts from; keys 2 and 3 lie one hop out
      // and key 4 two hops, while key 5 is never reached because its only edge leaves it.
      System.out.println("bfs from Alice, levels: " + bfs(graph, g.vertexKeyToId(1)));
      // The updated graph has its own try, so it is closed even if the function filter below
      // throws.
      try (GmGraphWithProperties updated = applyChanges(graph)) {
        System.out.println("after the change set: vertices " + vertices(updated, null) + "; Bob's age "
            + updated.getVertexPropertyByName("age").GET(updated.getGraph().vertexKeyToId(2)) + "; edges "
            + edges(updated, null));
        Path udfDir = Files.createTempDirectory("example-udfs");
        Path udfFile = udfDir.resolve("udfs.json");
        // deleteOnExit removes paths in the reverse order of registration, so registering the
        // directory first lets the file be deleted before it.
        udfDir.toFile().deleteOnExit();
        udfFile.toFile().deleteOnExit();
        // The JSON declares one JavaScript function, decade, in namespace ex, taking and returning
        // an integer; for example, 35 gives floor(3.5) * 10 = 30.
        Files.writeString(udfFile, "{\"user_defined_functions\": [{\"namespace\": \"ex\","
            + " \"function_name\": \"decade\", \"language\": \"javascript\", \"return_type\": \"integer\","
            + " \"arguments\": [{\"type\": \"integer\"}],"
            + " \"source_code\": \"exports.decade = (age) => Math.floor(age / 10) * 10;\"}]}");
        // The manager is pointed at the directory that holds udfs.json.
        DefaultUdfManager udfs = new DefaultUdfManager(new PgxConfig(RuntimeConfig.getInstance(),
            Map.of(PgxConfig.Field.UDF_CONFIG_DIRECTORY, udfDir.toString())));
        // After the change set the ages are 30, 26, 35, 40, 28 and 33, whose decades are 30, 20,
        // 30, 40, 20 and 30, so keys 1, 3 and 6 pass.
        String udfFilter = "ex.decade(vertex.age) = 30 && vertex.hasLabel('Person')";
        System.out.println("javascript udf filter " + udfFilter + ": " + vertices(updated,
            evaluator(new VertexFilter(udfFilter), new FilterPrepareContext(udfs, updated), updated.getGraph())));
      }
    } finally {
      // Runs even when a job throws.
      PgxRuntime.shutdown();
    }
  }

  private static GmGraphWithProperties buildGraph() throws Exception {
    // The builder is closed by the try once the graph has been built from it.
    try (GraphBuilder builder = new GraphBuilder(true, true, true)) {
      // Property indexes follow the order of adding: name is vertex property 0, age is 1, and
      // weight is edge property 0, as used below. The id types match the int vertex keys and the
      // long edge keys in the tables.
      builder.addVertexProperty("name", PropertyType.STRING, "", IdType.INTEGER);
      builder.addVertexProperty("age", PropertyType.INTEGER, 0, IdType.INTEGER);
      builder.addEdgeProperty("weight", PropertyType.DOUBLE, 0.0, IdType.LONG);
      for (int i = 0; i < PEOPLE.length; i++) {
        // addVertex takes the key (1 to 5) and returns the internal id that the values and labels
        // are stored under.
        int id = builder.addVertex(i + 1);
        builder.addVertexPropertyValue(0, id, PEOPLE[i][0]);
        builder.addVertexPropertyValue(1, id, PEOPLE[i][1]);
        // Row 3 is the vertex with key 4, the only one that also gets Manager.
        builder.addVertexLabelsValue(id, i == 3 ? Set.of("Person", "Manager") : Set.of("Person"));
      }
      for (Object[] e : EDGES) {
        // Source and destination are given as vertex keys; the returned edge id is what the weight
        // and label are stored under.
        long id = builder.addEdge(e[0], e[1], e[2]);
        builder.addEdgePropertyValue(0, id, e[3]);
        builder.addEdgeLabelValue(id, (String) e[4]);
      }
      return builder.buildGraphWithProperties();
    }
  }

  /** Parses the filter's expression and prepares it for the graph. */
  private static ConcurrentFilterEvaluator evaluator(GraphFilter filter, FilterPrepareContext context, GmGraph graph) {
    return ConcurrentFilterEvaluator.createFromGraphFilterAndGraph(filter, context, graph);
  }

  /** @return the names of the vertices the evaluator keeps (all if null) */
  private static String vertices(GmGraphWithProperties graph, ConcurrentFilterEvaluator evaluator) {
    StringJoiner kept = new StringJoiner(" ");
    // Vertices are walked by internal id from 0 to numVertices - 1, which is also the id the
    // evaluator takes.
    for (int v = 0; v < graph.getGraph().numVertices(); v++) {
      if (evaluator == null || evaluator.evaluate(v)) {
        kept.add(String.valueOf(graph.getVertexPropertyByName("name").GET(v)));
      }
    }
    return kept.toString();
  }

  /** @return the edges the evaluator keeps (all if null), as "source>destination#key:weight" by vertex key */
  private static String edges(GmGraphWithProperties graph, ConcurrentFilterEvaluator evaluator) {
    GmGraph g = graph.getGraph();
    GmProperty<?> weight = graph.getEdgePropertyByName("weight");
    StringJoiner kept = new StringJoiner(" ");
    for (int v = 0; v < g.numVertices(); v++) {
      // The edges of v are the ids from begin(v) up to begin(v + 1), and nodeIdx gives each edge's
      // destination, so the last vertex reads begin(numVertices).
      for (long e = g.begin(v); e < g.begin(v + 1); e++) {
        // The evaluator gets the source id, the destination id and the edge id.
        if (evaluator == null || evaluator.evaluate(v, g.nodeIdx(e), e)) {
          kept.add(g.vertexIdToKey(v) + ">" + g.vertexIdToKey(g.nodeIdx(e)) + "#" + g.edgeId2Key(e) + ":"
              + weight.GET(e));
        }
      }
    }
    return kept.toString();
  }

  /** Runs MATCH (a)-[e]->(b) GROUP BY a SELECT a.name, COUNT(*), SUM(e.weight), MAX(b.age). */
  private static List<String> query(GmGraphWithProperties graph) throws Exception {
    QueryVertex a = new QueryVertex("a");
    QueryVertex b = new QueryVertex("b");
    QueryEdge e = new QueryEdge(a, b, "e", true);
    List<ExpAsVar> select = List.of(new ExpAsVar(new PropertyAccess(a, "name"), "name"),
        new ExpAsVar(new Aggregation.AggrCount(false, new QueryExpression.Star()), "n"),
        new ExpAsVar(new Aggregation.AggrSum(false, new PropertyAccess(e, "weight")), "weight"),
        new ExpAsVar(new Aggregation.AggrMax(false, new PropertyAccess(b, "age")), "oldest"));
    GraphQuery query = new GraphQuery(new Projection(false, select),
        new GraphPattern(Set.of(a, b), Set.<VertexPairConnection>of(e), Set.of()),
        new GroupBy(List.of(new ExpAsVar(new VarRef(a), "a"))), null, new OrderBy(List.of()), null, null);

    // The context is closed only after every row has been read, since evaluation reads through it.
    try (SubgraphMatchContext ctx = queryContext(graph)) {
      // The plan uses homomorphism, so two pattern vertices may bind the same graph vertex; the
      // translator also gets the variables that the select list uses.
      TranslationResult result = CodeGenerator.translate(ctx, new PlanGenerator(new StatisticsStoreImpl(ctx))
          .generatePlan(query, PatternMatchingSemantic.HOMOMORPHISM, Collections.emptySet(), false, ctx.getOrigin()),
          CodeGeneratorUtil.getVarsUsedBySelect(query), query, false);
      ProjectionOperator operator = (ProjectionOperator) result.getOperator();
      // produce runs the whole plan and fills the solution set read below.
      operator.produce();
      List<FilterNode> columns = new ArrayList<>();
      for (ExpAsVar elem : select) {
        // Each select element is translated and then prepared against the same slot register the
        // operator wrote, so each column reads the slots of its own variables.
        FilterNode node = ExpressionTranslator.translateUnpreparedSelectElem(ctx, elem, result.getSlotRegister(),
            query, false);
        columns.add(ExpressionTranslator.getPreparedGlobalizedFilterForSelectElem(ctx, node,
            result.getSlotRegister(), query, false));
      }
      List<String> rows = new ArrayList<>();
      // Blocks come in the order of the map's values, so the rows arrive in no fixed order.
      for (SolutionBlock block : operator.getSolutions().getInSolutionSet().getSolutionBlocks().values()) {
        EvaluationContextOverSolutionBlock row = new EvaluationContextOverSolutionBlock(ctx, block);
        for (long pos = 0; pos < block.getSolutionCount(); pos++) {
          // Moves the row view to one solution; every column evaluated next reads that solution.
          row.setSolution(pos);
          rows.add(columns.stream().map(column -> String.valueOf(ExpressionEvalUtil.evaluateExpression(column, row,
              true))).collect(Collectors.joining(" | ")));
        }
      }
      // Each row starts with the name, so sorting orders rows by name and keeps the printout
      // stable.
      Collections.sort(rows);
      return rows;
    }
  }

  /** The query context of a graph with one vertex table and one edge table. */
  private static SubgraphMatchContext queryContext(GmGraphWithProperties graph) {
    // One vertex table and one edge table, no bind values, and no function support;
    // Collections.singletonList is used because List.of rejects null elements.
    return new SubgraphMatchContext(TaskContext.DEFAULT_TASK_CONTEXT, graph.getGraph(),
        new SubgraphMatchVertexTablesContext(tables(graph.getMainVertexTable().getVertexTable(),
            graph.getVertexPropertiesWithNames()), List.of(graph.getVertexLabels()), Collections.singletonList(null)),
        new SubgraphMatchEdgeTablesContext(tables(graph.getMainEdgeTable().getEdgeTable(),
            graph.getEdgePropertiesWithNames()), List.of(graph.getEdgeLabel())),
        null, new HashMap<>(), new ReachabilityGraphCache(), new BindValue[0], UdfManager.NO_UDF_SUPPORT_MANAGER,
        UdfEvaluationContext.create());
  }

  private static <T extends EntityTable> SubgraphMatchTablesContext<T> tables(T table,
      Map<String, GmProperty<?>> properties) {
    // Each property gets a local descriptor for this one table and a global descriptor whose array
    // holds one entry, for that same table.
    Map<String, LocalPropertyDescriptor> local = new HashMap<>();
    Map<String, GlobalPropertyDescriptor> global = new HashMap<>();
    properties.forEach((name, p) -> {
      local.put(name, new LocalPropertyDescriptor(name, p.getType(), false, p));
      global.put(name, new GlobalPropertyDescriptor(name, p.getType(), Set.of(p.getType()), false,
          new GmProperty<?>[] {p}));
    });
    // The table is named T0 and mapped to index 0, which is the position of its local map in the
    // list.
    return new SubgraphMatchTablesContext<>(Map.of("T0", table), Map.of(table, 0), List.of(local), global);
  }

  /** @return the BFS level of each reached vertex, by name */
  private static Map<Object, Integer> bfs(GmGraphWithProperties graph, int root) throws InterruptedException {
    // The TreeMap keeps names sorted in the printout; synchronizedMap serializes the puts made
    // from visitFw.
    Map<Object, Integer> levels = Collections.synchronizedMap(new TreeMap<>());
    GmProperty<?> names = graph.getVertexPropertyByName("name");
    Bfs bfs = new Bfs(graph.getGraph(), Direction.OUTGOING, false, true, false,
        DataStructureFactoryUtils.ON_HEAP_FACTORY, RuntimeConfig.getInstance()) {
      @Override
      public void visitFw(int vertex) {
        // Records the level at which each vertex is visited, keyed by its name.
        levels.put(names.GET(vertex), getCurrentLevel());
      }
    };
    // prepare sets the root before the forward search runs; close releases the search afterwards.
    bfs.prepare(root);
    bfs.doBfsForward();
    bfs.close();
    return levels;
  }

  /** Adds Frank (6) who knows Alice, makes Bob 26 and removes the edge Alice likes Carol. */
  private static GmGraphWithProperties applyChanges(GmGraphWithProperties graph) {
    // The config gives the property names and types and states that vertices and edges carry
    // labels, so the change set knows how to store the new values.
    FileGraphConfig config = new FileGraphConfig(Map.of(
        FileGraphConfig.Field.VERTEX_PROPS, List.of(property("name", "string"), property("age", "integer")),
        FileGraphConfig.Field.EDGE_PROPS, List.of(property("weight", "double")),
        FileGraphConfig.Field.HAS_VERTEX_LABELS, true, FileGraphConfig.Field.HAS_EDGE_LABEL, true));
    // Edges are named by key, source key and destination key, as with edge 106 from key 6 to key 1
    // and edge 102 from key 1 to key 3.
    ChangeSetBuilder changes = ChangeSetBuilder.create(graph.getGraph(), config)
        .addVertex(6).setVertexPropertyValue(6, "name", "Frank").setVertexPropertyValue(6, "age", 33)
        .addVertexLabel(6, "Person")
        .addEdge(106L, 6, 1).setEdgePropertyValue(106L, 6, 1, "weight", 2.5).setEdgeLabel(106L, 6, 1, "knows")
        .setVertexPropertyValue(2, "age", 26)
        .removeEdge(102L, 1, 3);
    // Returns a graph that carries the changes; the caller closes it.
    return ChangeSetUpdateFactory.applyChangeSet(graph, config, changes.build());
  }

  private static GraphPropertyConfig property(String name, String type) {
    // Turns a name and a type string into the property entry the config lists.
    return GraphPropertyConfig.parse(Map.of("name", name, "type", type), true, null);
  }
}
