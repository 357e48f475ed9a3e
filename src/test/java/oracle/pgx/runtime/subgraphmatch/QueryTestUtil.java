/*
 * Helpers for query tests. Q collects clauses and builds a GraphQuery. buildPersonGraph builds the
 * shared fixture graph, and short factories build expressions. run generates a plan, translates it
 * into a projection operator, produces the solutions, then evaluates each SELECT element on every
 * solution and joins the values into a string row. runSorted uses homomorphism and sorts the rows
 * so comparisons do not depend on block order. createContext and tablesContext build the matching
 * context from the graph's vertex and edge tables, with per-table and global property descriptors.
 */
package oracle.pgx.runtime.subgraphmatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.PlanGenerator;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.property.GlobalPropertyDescriptor;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.LocalPropertyDescriptor;
import oracle.pgx.runtime.property.index.GmLabelIndex;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.querycomp.StatisticsStoreImpl;
import oracle.pgx.runtime.querycomp.codegen.CodeGenerator;
import oracle.pgx.runtime.querycomp.codegen.CodeGeneratorUtil;
import oracle.pgx.runtime.querycomp.codegen.ExpressionTranslator;
import oracle.pgx.runtime.querycomp.codegen.TranslationResult;
import oracle.pgx.runtime.queryplan.QueryPlan;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.index.ReachabilityGraphCache;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.udf.UdfEvaluationContext;
import oracle.pgx.runtime.udf.UdfManager;

/**
 * Runs queries the way a caller does: plan, translate, produce, then read the SELECT elements of each row.
 */
final class QueryTestUtil {

  private QueryTestUtil() {
  }

  /**
   * A query under construction; the fields are the clauses.
   */
  static final class Q {
    /**
     * Each element gets the name col plus its position, assigned in select().
     */
    final List<ExpAsVar> select = new ArrayList<>();
    boolean distinct;
    /**
     * Insertion-ordered sets: adding the same variable or filter twice keeps one copy.
     */
    final Set<QueryVertex> vertices = new LinkedHashSet<>();
    final Set<VertexPairConnection> connections = new LinkedHashSet<>();
    final Set<QueryExpression> where = new LinkedHashSet<>();
    /**
     * These clauses stay null unless a test sets them; build passes them as they are.
     */
    GroupBy groupBy;
    QueryExpression having;
    final List<OrderByElem> orderBy = new ArrayList<>();
    QueryExpression limit;
    QueryExpression offset;

    Q select(QueryExpression exp) {
      select.add(new ExpAsVar(exp, "col" + select.size()));
      return this;
    }

    Q match(QueryVariable... vars) {
      for (QueryVariable var : vars) {
        // Any variable that is not a QueryVertex is cast to VertexPairConnection. Any other kind
        // of QueryVariable fails with ClassCastException.
        if (var instanceof QueryVertex) {
          vertices.add((QueryVertex) var);
        } else {
          connections.add((VertexPairConnection) var);
        }
      }
      return this;
    }

    Q where(QueryExpression exp) {
      where.add(exp);
      return this;
    }

    GraphQuery build() {
      return new GraphQuery(new Projection(distinct, select), new GraphPattern(vertices, connections, where),
          groupBy, having, new OrderBy(orderBy), limit, offset);
    }
  }

  /**
   * Persons Alice(1, 30) Bob(2, 25) Carol(3, 35) Dave(4, 40) Eve(5, 28), labeled Person; edges labeled
   * knows: 1->2 (weight 1), 2->3 (2), 1->3 (5), 3->4 (1), 4->1 (1).
   */
  static GmGraphWithProperties buildPersonGraph() throws Exception {
    try (GraphBuilder builder = new GraphBuilder(false, true, true)) {
      // Properties are numbered in the order they are added: name is vertex property 0 and age is
      // vertex property 1. weight is edge property 0. The value calls below use these numbers.
      builder.addVertexProperty("name", PropertyType.STRING, "", IdType.INTEGER);
      builder.addVertexProperty("age", PropertyType.INTEGER, 0, IdType.INTEGER);
      builder.addEdgeProperty("weight", PropertyType.DOUBLE, 0.0, IdType.LONG);
      String[] names = {"Alice", "Bob", "Carol", "Dave", "Eve"};
      int[] ages = {30, 25, 35, 40, 28};
      for (int i = 0; i < names.length; i++) {
        // Vertex keys are 1 to 5, the ids the id() filters in tests compare against. The returned
        // id is what the value calls take.
        int id = builder.addVertex(i + 1);
        builder.addVertexPropertyValue(0, id, names[i]);
        builder.addVertexPropertyValue(1, id, ages[i]);
        builder.addVertexLabelsValue(id, Set.of("Person"));
      }
      // Each row is source key, destination key and weight. The weight is stored as a double.
      int[][] edges = {{1, 2, 1}, {2, 3, 2}, {1, 3, 5}, {3, 4, 1}, {4, 1, 1}};
      for (int[] e : edges) {
        // The casts choose the addEdge overload taking Object endpoints, so the boxed keys are
        // passed. The returned edge id is used for the weight and the label.
        long id = builder.addEdge((Object) e[0], (Object) e[1]);
        builder.addEdgePropertyValue(0, id, (double) e[2]);
        builder.addEdgeLabelValue(id, "knows");
      }
      return builder.buildGraphWithProperties();
    }
  }

  static QueryExpression countStar() {
    return new QueryExpression.Aggregation.AggrCount(false, new QueryExpression.Star());
  }

  static VarRef ref(QueryVariable var) {
    return new VarRef(var);
  }

  static PropertyAccess prop(QueryVariable var, String name) {
    return new PropertyAccess(var, name);
  }

  static QueryExpression.Constant.ConstInteger lit(long value) {
    return new QueryExpression.Constant.ConstInteger(value);
  }

  static QueryExpression.Constant.ConstString str(String value) {
    return new QueryExpression.Constant.ConstString(value);
  }

  static QueryExpression call(String function, QueryExpression... args) {
    return new QueryExpression.FunctionCall(function, List.of(args));
  }

  static QueryEdge edge(String name, QueryVertex src, QueryVertex dst) {
    return new QueryEdge(src, dst, name, true);
  }

  /**
   * Runs the query; each row is its SELECT values joined by '|' (vertices and edges by key).
   */
  static List<String> run(GmGraphWithProperties graph, GraphQuery query, PatternMatchingSemantic semantic,
      BindValue... bindValues) throws Exception {
    SubgraphMatchContext ctx = createContext(graph, bindValues);
    try {
      QueryPlan plan = new PlanGenerator(new StatisticsStoreImpl(ctx)).generatePlan(query, semantic,
          Collections.emptySet(), false, ctx.getOrigin());
      TranslationResult result = CodeGenerator.translate(ctx, plan, CodeGeneratorUtil.getVarsUsedBySelect(query),
          query, false);
      ProjectionOperator operator = (ProjectionOperator) result.getOperator();
      operator.produce();
      List<FilterNode> selectNodes = new ArrayList<>();
      for (ExpAsVar elem : query.getProjection().getElements()) {
        FilterNode node = ExpressionTranslator.translateUnpreparedSelectElem(ctx, elem, result.getSlotRegister(),
            query, false);
        selectNodes.add(ExpressionTranslator.getPreparedGlobalizedFilterForSelectElem(ctx, node,
            result.getSlotRegister(), query, false));
      }
      List<String> rows = new ArrayList<>();
      // Rows come out in the iteration order of the block map, which is why runSorted sorts them.
      for (SolutionBlock block : operator.getSolutions().getInSolutionSet().getSolutionBlocks().values()) {
        EvaluationContextOverSolutionBlock evalCtx = new EvaluationContextOverSolutionBlock(ctx, block);
        for (long pos = 0; pos < block.getSolutionCount(); pos++) {
          evalCtx.setSolution(pos);
          List<String> values = new ArrayList<>();
          for (FilterNode node : selectNodes) {
            // String.valueOf turns a null result into "null". An average over no rows shows as
            // NaN, as the aggregate test expects.
            values.add(String.valueOf(ExpressionEvalUtil.evaluateExpression(node, evalCtx, true)));
          }
          rows.add(String.join("|", values));
        }
      }
      return rows;
    } finally {
      // Runs in finally, so the context is closed even when translation throws, as in the
      // ill-typed path test.
      ctx.close();
    }
  }

  static List<String> runSorted(GmGraphWithProperties graph, GraphQuery query, BindValue... bindValues)
      throws Exception {
    return run(graph, query, PatternMatchingSemantic.HOMOMORPHISM, bindValues).stream().sorted()
        .collect(Collectors.toList());
  }

  static SubgraphMatchContext createContext(GmGraphWithProperties graph, BindValue... bindValues) {
    List<GmVertexTableWithProperties> vertexTables = graph.getVertexTables();
    List<GmEdgeTableWithProperties> edgeTables = graph.getEdgeTables();
    SubgraphMatchTablesContext<GmVertexTable> vertexBase =
        tablesContext(vertexTables, GmVertexTableWithProperties::getVertexTable);
    SubgraphMatchTablesContext<GmEdgeTable> edgeBase =
        tablesContext(edgeTables, GmEdgeTableWithProperties::getEdgeTable);
    List<GmSetProperty<String>> vertexLabels = new ArrayList<>();
    List<GmLabelIndex> labelIndices = new ArrayList<>();
    // One label entry per vertex table, with null label indices, so both lists line up by table
    // position with the table list.
    for (GmVertexTableWithProperties table : vertexTables) {
      vertexLabels.add(table.getVertexLabels());
      labelIndices.add(null);
    }
    List<GmStringProperty> edgeLabels =
        edgeTables.stream().map(GmEdgeTableWithProperties::getEdgeLabel).collect(Collectors.toList());
    return new SubgraphMatchContext(oracle.pgx.runtime.TaskContext.DEFAULT_TASK_CONTEXT, graph.getGraph(),
        new SubgraphMatchVertexTablesContext(vertexBase, vertexLabels, labelIndices),
        new SubgraphMatchEdgeTablesContext(edgeBase, edgeLabels), null, new HashMap<>(),
        new ReachabilityGraphCache(), bindValues, UdfManager.NO_UDF_SUPPORT_MANAGER, UdfEvaluationContext.create());
  }

  private static <W extends GmEntityTableWithProperties<?>, T extends oracle.pgx.runtime.EntityTable>
      SubgraphMatchTablesContext<T> tablesContext(List<W> tables, Function<W, T> table) {
    // Tables are named T0, T1 and so on in list order. The index map gives the reverse, from table
    // to position.
    Map<String, T> tableMap = new LinkedHashMap<>();
    Map<T, Integer> tableIndexMap = new HashMap<>();
    List<Map<String, LocalPropertyDescriptor>> locals = new ArrayList<>();
    Map<String, GmProperty<?>[]> byName = new LinkedHashMap<>();
    for (int i = 0; i < tables.size(); i++) {
      W withProperties = tables.get(i);
      tableMap.put("T" + i, table.apply(withProperties));
      tableIndexMap.put(table.apply(withProperties), i);
      Map<String, LocalPropertyDescriptor> local = new HashMap<>();
      for (Map.Entry<String, GmProperty<?>> e : withProperties.getPropertiesWithNames().entrySet()) {
        GmProperty<?> p = e.getValue();
        local.put(e.getKey(), new LocalPropertyDescriptor(e.getKey(), p.getType(), false, p));
        // For each property name, an array with one slot per table; a table that lacks the
        // property leaves null in its slot.
        byName.computeIfAbsent(e.getKey(), k -> new GmProperty<?>[tables.size()])[i] = p;
      }
      locals.add(local);
    }
    Map<String, GlobalPropertyDescriptor> globals = new HashMap<>();
    byName.forEach((name, props) -> {
      // A non-null entry always exists, because an array is created only when some table has the
      // property. The type is taken from the first table that has it, and the types of the others
      // are not compared.
      GmProperty<?> any = java.util.Arrays.stream(props).filter(p -> p != null).findFirst().get();
      // A property missing from any table is marked nullable, since entities of that table have no
      // value for it.
      boolean nullable = java.util.Arrays.stream(props).anyMatch(p -> p == null);
      globals.put(name, new GlobalPropertyDescriptor(name, any.getType(), Collections.singleton(any.getType()),
          nullable, props));
    });
    return new SubgraphMatchTablesContext<>(tableMap, tableIndexMap, locals, globals);
  }
}
