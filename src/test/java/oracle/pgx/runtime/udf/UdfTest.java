/*
 * Tests a UDF manager that reads two JSON config files from a temporary directory. One file
 * declares static Java methods of the nested Functions class in namespace "my". The other declares
 * JavaScript functions, either as inline source or by a path to a script file. The tests cover
 * lookup by namespace and name, direct calls through executors, calls from a vertex filter and
 * from a compiled query, and refusals of unknown functions, wrong arguments, JavaScript errors,
 * missing exports and a missing directory. The runtime, the temporary directory and the manager
 * are statics built once in start() and shared by all tests.
 */
package oracle.pgx.runtime.udf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVertex;

import oracle.pgx.api.filter.VertexFilter;
import oracle.pgx.common.BindValue;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.filter.FilterTestGraph;
import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
import oracle.pgx.filter.evaluation.FilterPrepareContext;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.PlanGenerator;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GlobalPropertyDescriptor;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.LocalPropertyDescriptor;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.index.GmLabelIndex;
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
import oracle.pgx.runtime.udf.exception.UdfExecutionException;
import oracle.pgx.runtime.udf.exception.UnknownUdfException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UdfTest {

  /** The Java UDFs. */
  public static final class Functions {
    public static String repeat(String text, int times) {
      return text.repeat(times);
    }

    public static long times(long a, double b) {
      // a * b is a double, and the cast truncates it; for example, 3 * 2.5 = 7.5 gives 7.
      return (long) (a * b);
    }
  }

  /**
   * The "mul" entry sets source_function_name to "times", so the UDF is called my.mul while the
   * Java method it calls is times.
   */
  private static final String JAVA_UDFS = "{\"user_defined_functions\": ["
      + "{\"namespace\": \"my\", \"function_name\": \"repeat\", \"return_type\": \"string\","
      + " \"arguments\": [{\"type\": \"string\"}, {\"type\": \"integer\"}],"
      + " \"implementation_reference\": \"" + Functions.class.getName() + "\"},"
      + "{\"namespace\": \"my\", \"function_name\": \"mul\", \"source_function_name\": \"times\","
      + " \"return_type\": \"long\", \"arguments\": [{\"type\": \"long\"}, {\"type\": \"double\"}],"
      + " \"implementation_reference\": \"" + Functions.class.getName() + "\"}]}";

  /**
   * Exports only half and fail. The "third" entry in the config points at this same file, but the
   * file does not export that name.
   */
  private static final String JS_SOURCE = "module.exports = {\n"
      + "  half: function (x) { return x / 2; },\n"
      + "  fail: function () { throw new Error('boom'); }\n"
      + "};\n";

  /**
   * A static TempDir is shared by all tests in the class, so the files written in start() stay in
   * place for every test.
   */
  @TempDir
  static Path dir;

  private static DefaultUdfManager manager;

  @BeforeAll
  static void start() throws Exception {
    PgxRuntime.start();
    // The script is written next to the "udfs" directory, not inside it, so the configured
    // directory holds just the two JSON files.
    Path udfDir = Files.createDirectory(dir.resolve("udfs"));
    Path script = Files.writeString(dir.resolve("lib.js"), JS_SOURCE);
    Files.writeString(udfDir.resolve("java.json"), JAVA_UDFS);
    // "shout" has no namespace and carries its code inline in source_code. "half", "fail" and
    // "third" are in namespace "js" and load the script file. "fail" and "third" declare no
    // arguments.
    Files.writeString(udfDir.resolve("js.json"), "{\"user_defined_functions\": ["
        + "{\"function_name\": \"shout\", \"language\": \"javascript\", \"return_type\": \"string\","
        + " \"arguments\": [{\"type\": \"string\"}, {\"type\": \"boolean\"}],"
        + " \"source_code\": \"exports.shout = (s, loud) => loud ? s.toUpperCase() + '!' : s;\"},"
        + "{\"namespace\": \"js\", \"function_name\": \"half\", \"language\": \"javascript\","
        + " \"return_type\": \"double\", \"arguments\": [{\"type\": \"integer\"}],"
        + " \"source_location\": \"" + script + "\"},"
        + "{\"namespace\": \"js\", \"function_name\": \"fail\", \"language\": \"javascript\","
        + " \"return_type\": \"integer\", \"source_location\": \"" + script + "\"},"
        + "{\"namespace\": \"js\", \"function_name\": \"third\", \"language\": \"javascript\","
        + " \"return_type\": \"integer\", \"source_location\": \"" + script + "\"}]}");
    // Built only after the files exist, because the constructor reads the directory; a missing
    // directory makes it throw.
    manager = new DefaultUdfManager(config(udfDir.toString()));
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  private static PgxConfig config(String udfDirectory) {
    // Only the UDF config directory field is set; the runtime config instance supplies everything
    // else.
    return new PgxConfig(RuntimeConfig.getInstance(), Collections.singletonMap(PgxConfig.Field.UDF_CONFIG_DIRECTORY,
        udfDirectory));
  }

  @Test
  void loadsTheFunctionsOfEveryFileByNamespace() {
    // Three namespaces: "my", "js", and the one that holds "shout", which was declared without a
    // namespace and is looked up with null.
    assertEquals(3, manager.getAvailableUdfs().getNamespaces().size());
    assertEquals(2, manager.getAvailableUdfs().getSchemas("my").size());
    Udf half = manager.getUdf("js", "half");
    // The signature is the function name followed by its argument types in upper case.
    assertEquals("half(INTEGER)", half.formatSignature());
    assertEquals("shout", manager.getUdf(null, "shout").getSourceFunctionName());
    // Both namespace and name match case-insensitively here. getUdf also finds "Js", but lookupUdf
    // does not find "REPEAT" under "my", so the exact lookup matches the function name by case.
    assertTrue(manager.lookupUdfIgnoreCase("MY", "REPEAT").isPresent());
    assertEquals(half, manager.getUdf("Js", "half"));
    assertFalse(manager.lookupUdf("my", "REPEAT").isPresent());
  }

  @Test
  void evaluatesJavaAndJavascriptFunctions() {
    try (UdfEvaluationContext context = UdfEvaluationContext.create()) {
      assertEquals("abab", manager.createExecutor(manager.getUdf("my", "repeat")).evaluateToString(context, "ab", 2));
      // 3 * 2.5 = 7.5, which truncates to 7.
      assertEquals(7L, manager.createExecutor(manager.getUdf("my", "mul")).evaluateToLong(context, 3L, 2.5d));
      UdfExecutor shout = manager.createExecutor(manager.getUdf(null, "shout"));
      assertEquals("HI!", shout.evaluateToString(context, "hi", true));
      assertEquals("hi", shout.evaluateToString(context, "hi", false));
      // The int 5 goes to the JavaScript half, which returns 2.5 as a double.
      assertEquals(2.5d, manager.createExecutor(manager.getUdf("js", "half")).evaluateToDouble(context, 5));
    }
  }

  @Test
  void filterExpressionCallsTheFunctions() throws Exception {
    try (GmGraphWithProperties graph = FilterTestGraph.build()) {
      // A vertex is kept only when half its age is above 20 and its name repeated twice is not
      // "doradora". Both UDFs are resolved through the manager passed in the prepare context.
      ConcurrentFilterEvaluator evaluator = ConcurrentFilterEvaluator.createFromGraphFilterAndGraph(
          new VertexFilter("js.half(vertex.age) > 20.0 && my.repeat(vertex.name, 2) != 'doradora'"),
          new FilterPrepareContext(manager, graph), graph.getGraph());
      StringBuilder kept = new StringBuilder();
      for (int v = 0; v < graph.getGraph().numVertices(); v++) {
        // Appends the id of each vertex that passes, so the string "2" means vertex 2 is the only
        // match.
        kept.append(evaluator.evaluate(v) ? v : "");
      }
      assertEquals("2", kept.toString());
    }
  }

  @Test
  void queryExpressionCallsTheFunctions() throws Exception {
    // Builds in IR form the query SELECT js.half(n.age) AS h MATCH (n) WHERE my.mul(n.age, 1.5) >
    // 50.
    QueryVertex n = new QueryVertex("n");
    QueryExpression age = new QueryExpression.PropertyAccess(n, "age");
    QueryExpression half = new QueryExpression.FunctionCall("js", "half", List.of(age));
    QueryExpression mul = new QueryExpression.FunctionCall("my", "mul", // the integer age widens to long
        List.of(age, new QueryExpression.Constant.ConstDecimal(1.5)));
    QueryExpression where = new QueryExpression.RelationalExpression.Greater(mul,
        new QueryExpression.Constant.ConstInteger(50));
    GraphQuery query = new GraphQuery(new Projection(false, List.of(new ExpAsVar(half, "h"))),
        new GraphPattern(new LinkedHashSet<>(List.of(n)), new LinkedHashSet<>(), new LinkedHashSet<>(List.of(where))),
        null, null, new OrderBy(new ArrayList<>()), null, null);
    try (GmGraphWithProperties graph = FilterTestGraph.build()) {
      // The values come back sorted as strings from a TreeSet, so equal results would collapse
      // into one entry.
      assertEquals("[17.5, 22.5, 27.5]", select(graph, query).toString());
    }
  }

  /** @return the values of the single SELECT element over all solutions of the query */
  private static Set<String> select(GmGraphWithProperties graph, GraphQuery query) throws Exception {
    // The match context has one vertex table and one edge table taken from the graph, a null label
    // index, no bind values, and the shared manager with a fresh UDF evaluation context.
    SubgraphMatchContext ctx = new SubgraphMatchContext(TaskContext.DEFAULT_TASK_CONTEXT, graph.getGraph(),
        new SubgraphMatchVertexTablesContext(tables(graph.getMainVertexTable().getVertexTable(),
            graph.getVertexPropertiesWithNames()), List.of(graph.getVertexLabels()), Arrays.asList((GmLabelIndex) null)),
        new SubgraphMatchEdgeTablesContext(tables(graph.getMainEdgeTable().getEdgeTable(),
            graph.getEdgePropertiesWithNames()), List.of(graph.getEdgeLabel())),
        null, new HashMap<>(), new ReachabilityGraphCache(), new BindValue[0], manager, UdfEvaluationContext.create());
    try {
      // The plan is generated with homomorphism semantics and compiled with the variables the
      // SELECT uses. The operator it returns is cast to ProjectionOperator.
      TranslationResult result = CodeGenerator.translate(ctx, new PlanGenerator(new StatisticsStoreImpl(ctx))
          .generatePlan(query, PatternMatchingSemantic.HOMOMORPHISM, Collections.emptySet(), false, ctx.getOrigin()),
          CodeGeneratorUtil.getVarsUsedBySelect(query), query, false);
      ProjectionOperator operator = (ProjectionOperator) result.getOperator();
      // Runs the plan, which fills the operator's solution set with the matches.
      operator.produce();
      // The first SELECT element is translated and prepared apart from the plan, against the same
      // slot register, so it can be evaluated on each stored solution.
      FilterNode select = ExpressionTranslator.getPreparedGlobalizedFilterForSelectElem(ctx,
          ExpressionTranslator.translateUnpreparedSelectElem(ctx, query.getProjection().getElements().get(0),
              result.getSlotRegister(), query, false), result.getSlotRegister(), query, false);
      Set<String> values = new TreeSet<>();
      for (SolutionBlock block : operator.getSolutions().getInSolutionSet().getSolutionBlocks().values()) {
        // Each solution block gets its own evaluation context; setSolution selects the row that
        // the select expression reads.
        EvaluationContextOverSolutionBlock evaluationContext = new EvaluationContextOverSolutionBlock(ctx, block);
        for (long pos = 0; pos < block.getSolutionCount(); pos++) {
          evaluationContext.setSolution(pos);
          values.add(String.valueOf(ExpressionEvalUtil.evaluateExpression(select, evaluationContext, true)));
        }
      }
      return values;
    } finally {
      // Closes the context even when translation or evaluation throws.
      ctx.close();
    }
  }

  /**
   * Wraps one entity table as the only table, named "T0" with index 0. Each property becomes a
   * local descriptor and a global descriptor whose single type and single backing property are
   * that property's own.
   */
  private static <T extends EntityTable> SubgraphMatchTablesContext<T> tables(T table, PropertyMap properties) {
    Map<String, LocalPropertyDescriptor> local = new HashMap<>();
    Map<String, GlobalPropertyDescriptor> global = new HashMap<>();
    properties.forEach((name, p) -> {
      local.put(name, new LocalPropertyDescriptor(name, p.getType(), false, p));
      global.put(name, new GlobalPropertyDescriptor(name, p.getType(), Collections.singleton(p.getType()), false,
          new GmProperty<?>[] {p}));
    });
    return new SubgraphMatchTablesContext<>(new HashMap<>(Map.of("T0", table)), new HashMap<>(Map.of(table, 0)),
        List.of(local), global);
  }

  @Test
  void refusesUnknownFunctionsAndWrongArguments() throws Exception {
    // An unknown function name in a known namespace, and then a known name in an unknown
    // namespace, each throw UnknownUdfException.
    assertThrows(UnknownUdfException.class, () -> manager.getUdf("my", "nothing"));
    assertThrows(UnknownUdfException.class, () -> manager.getUdf("nothing", "repeat"));
    try (GmGraphWithProperties graph = FilterTestGraph.build()) {
      // The first filter passes too few arguments and the second passes a string where an integer
      // is declared. Both fail while the filter is prepared, with UnknownUdfException as the
      // cause, so a call must match the declared signature to resolve.
      for (String filter : new String[] {"my.repeat(vertex.name) = 'x'", "my.repeat(vertex.name, 'x') = 'x'"}) {
        Exception e = assertThrows(RuntimeException.class, () -> ConcurrentFilterEvaluator.createFromGraphFilterAndGraph(
            new VertexFilter(filter), new FilterPrepareContext(manager, graph), graph.getGraph()), filter);
        assertTrue(e.getCause() instanceof UnknownUdfException, filter);
      }
    }
  }

  @Test
  void javascriptErrorBecomesAnExecutionError() {
    try (UdfEvaluationContext context = UdfEvaluationContext.create()) {
      UdfExecutor fail = manager.createExecutor(manager.getUdf("js", "fail"));
      // The Error thrown in JavaScript comes back as a UdfExecutionException whose message
      // contains the script's text "boom".
      UdfExecutionException e = assertThrows(UdfExecutionException.class, () -> fail.evaluateToInt(context));
      assertTrue(e.getMessage().contains("boom"), e.getMessage());
    }
  }

  @Test
  void functionTheSourceDoesNotExportIsRefused() {
    try (UdfEvaluationContext context = UdfEvaluationContext.create()) {
      UdfExecutor third = manager.createExecutor(manager.getUdf("js", "third"));
      // Lookup and executor creation succeed for "third"; the refusal comes only when it is
      // evaluated and the script has no such export.
      assertThrows(IllegalArgumentException.class, () -> third.evaluateToInt(context));
    }
  }

  @Test
  void missingConfigDirectoryIsRefused() {
    // A directory path that does not exist is refused. A null directory instead gives a manager
    // with no namespaces.
    assertThrows(IllegalArgumentException.class,
        () -> new DefaultUdfManager(config(dir.resolve("missing").toString())));
    assertTrue(new DefaultUdfManager(config(null)).getAvailableUdfs().getNamespaces().isEmpty());
  }
}
