/*
 * Runs the graph mutations on a fresh five-vertex graph with three parallel 0>1 edges, two self
 * edges and an isolated vertex 4: simplification under several edge strategies, undirecting,
 * transposing, sorting by degree, subgraphs by filter, vertex set, edge set and bipartite left
 * set, sparsification, heterogenizing, and building a graph from row tables. Each mutation takes
 * the graph with its named properties and labels and returns a MutationResult holding its own
 * graph, property maps and labels. describe() renders that result as sorted text, compared against
 * ALL plus the expected edges.
 */
package oracle.pgx.runtime.mutation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.common.mutations.EdgeStrategy;
import oracle.pgx.common.mutations.LabelMergingFunction;
import oracle.pgx.common.mutations.MergingFunction;
import oracle.pgx.common.mutations.MergingStrategy;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.mutations.PickByEdgeId;
import oracle.pgx.common.mutations.PickByProperty;
import oracle.pgx.common.mutations.PickingStrategyFunction;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.filter.evaluation.FilterPrepareContext;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.collection.set.EdgeHashSet;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MutationTest {

  private static final DataStructureFactory DSF = DataStructureFactoryUtils.ON_HEAP_FACTORY;

  /** Edges key: source, destination, weight, label; vertex 3 has only a self edge, vertex 4 none. */
  private static final Object[][] EDGES = {
      {100L, 0, 1, 1.0, "a"}, {101L, 0, 1, 3.0, "c"}, {102L, 0, 1, 2.0, "b"}, {103L, 1, 1, 5.0, "a"},
      {104L, 1, 2, 4.0, "b"}, {105L, 2, 0, 6.0, "c"}, {106L, 3, 3, 7.0, "a"}};

  @BeforeAll
  static void start() {
    PgxRuntime.start();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  static GmGraphWithProperties graph() throws Exception {
    try (GraphBuilder builder = new GraphBuilder(true, true, true)) {
      builder.addVertexProperty("v", PropertyType.INTEGER, 0, IdType.INTEGER);
      builder.addEdgeProperty("w", PropertyType.DOUBLE, 0.0, IdType.LONG);
      for (int v = 0; v < 5; v++) {
        builder.addVertexPropertyValue(0, builder.addVertex(v), (Object) (v * 10));
        builder.addVertexLabelsValue(v, Set.of(v % 2 == 0 ? "even" : "odd"));
      }
      for (Object[] e : EDGES) {
        long id = builder.addEdge(e[0], e[1], e[2]);
        builder.addEdgePropertyValue(0, id, e[3]);
        builder.addEdgeLabelValue(id, (String) e[4]);
      }
      return builder.buildGraphWithProperties();
    }
  }

  /**
   * @return "vertices | edges": each vertex as key:v:labels, each edge as src>dst#key:w:label, sorted
   */
  static String describe(MutationResult<?> r) {
    GmGraph g = r.getGraph();
    // Properties and labels are looked up in the result's own maps; when one is missing, that part
    // is left out of every entry.
    GmProperty<?> v = r.vertexProps.get("v");
    GmProperty<?> w = r.edgeProps.get("w");
    Set<String> vertices = new TreeSet<>();
    Set<String> edges = new TreeSet<>();
    for (int n = 0; n < g.numNodes(); n++) {
      vertices.add(g.vertexIdToKey(n) + (v == null ? "" : ":" + v.GET(n))
          + (r.vertexLabels == null ? "" : ":" + new TreeSet<>(r.vertexLabels.GET(n))));
      for (long idx = g.begin(n); idx < g.begin(n + 1); idx++) {
        // In an undirected graph the CSR index differs from the edge id, so idxToEdgeId converts
        // it before the key, weight and label are read.
        long e = g.isDirected() ? idx : ((UndirectedGmGraph) g).idxToEdgeId(idx);
        edges.add(g.vertexIdToKey(n) + ">" + g.vertexIdToKey(g.nodeIdx(idx)) + "#" + g.edgeId2Key(e)
            + (w == null ? "" : ":" + w.GET(e)) + (r.edgeLabels == null ? "" : ":" + r.edgeLabels.GET(e)));
      }
    }
    return String.join(" ", vertices) + " | " + String.join(" ", edges);
  }

  private static MutationResult<GmGraph> simplify(EdgeStrategy edges, boolean noTrivialVertices, boolean inPlace)
      throws Exception {
    GmGraphWithProperties g = graph();
    // Only inPlace, noTrivialVertices and the edge strategy are passed; the other arguments are
    // null.
    MutationStrategy strategy = new MutationStrategy(null, null, inPlace, null, noTrivialVertices, edges);
    return Simplifier.simplify(DSF, g.getGraph(), strategy, g.getVertexPropertiesWithNames(),
        g.getEdgePropertiesWithNames(), g.getVertexLabels(), g.getEdgeLabel());
  }

  private static final String ALL = "0:0:[even] 1:10:[odd] 2:20:[even] 3:30:[odd] 4:40:[even] | ";

  @Test
  void simplifyUnderEachEdgeStrategy() throws Exception {
    String rest = "1>2#104:4.0:b 2>0#105:6.0:c";
    // This handler keeps every edge, parallel and self edges included.
    assertEquals(ALL + "0>1#100:1.0:a 0>1#101:3.0:c 0>1#102:2.0:b 1>1#103:5.0:a " + rest + " 3>3#106:7.0:a",
        describe(simplify(EdgeStrategy.getDefaultMultiEdgeHandler(false, false), false, false)));
    for (boolean inPlace : new boolean[] {false, true}) {
      // One 0>1 edge (100) remains and the self edges 103 and 106 go; noTrivialVertices then drops
      // vertex 3, left without edges, and vertex 4. The result is the same in place or not.
      assertEquals("0:0:[even] 1:10:[odd] 2:20:[even] | 0>1#100:1.0:a " + rest,
          describe(simplify(EdgeStrategy.getDefaultMultiEdgeHandler(true, true), true, inPlace)));
    }
    // Of the three 0>1 edges the largest key, 102, wins; the self edges stay.
    assertEquals(ALL + "0>1#102:2.0:b 1>1#103:5.0:a " + rest + " 3>3#106:7.0:a",
        describe(simplify(new PickByEdgeId(PickingStrategyFunction.MAX, false, true), false, false)));
    // Picking by property 0 ("w") with MIN keeps 100 (1.0); the self edges go, but vertices 3 and
    // 4 stay.
    assertEquals(ALL + "0>1#100:1.0:a " + rest,
        describe(simplify(new PickByProperty(0, PickingStrategyFunction.MIN, true, true), false, true)));
    // MAX keeps 101 (3.0). The merge below sums 1.0 + 3.0 + 2.0 to 6.0 and takes "c" as the
    // largest label.
    assertEquals(ALL + "0>1#101:3.0:c " + rest,
        describe(simplify(new PickByProperty(0, PickingStrategyFunction.MAX, true, true), false, false)));
    // a merged edge takes a fresh key after the largest one
    assertEquals(ALL + "0>1#108:6.0:c " + rest, describe(simplify(new MergingStrategy(
        new MergingFunction[] {MergingFunction.SUM}, LabelMergingFunction.MAX, true, true), false, false)));
    // Here every remaining edge is rekeyed 0, 1 and 2; MIN gives weight 1.0 and label "a".
    assertEquals(ALL + "0>1#0:1.0:a 1>2#1:4.0:b 2>0#2:6.0:c", describe(simplify(new MergingStrategy(
        new MergingFunction[] {MergingFunction.MIN}, LabelMergingFunction.MIN, true, false), false, true)));
    // Weight and label are merged separately: MAX weight 3.0 comes from edge 101, MIN label "a"
    // from edge 100.
    assertEquals("0:0:[even] 1:10:[odd] 2:20:[even] | 0>1#108:3.0:a " + rest, describe(simplify(new MergingStrategy(
        new MergingFunction[] {MergingFunction.MAX}, LabelMergingFunction.MIN, true, true), true, false)));
  }

  @Test
  void undirectTransposeAndSort() throws Exception {
    GmGraphWithProperties g = graph();
    // Each directed edge becomes one edge seen from both ends under its key; the 0>1 edges
    // collapse to 100 and both self edges are dropped.
    assertEquals(ALL + "0>1#100:1.0:a 0>2#105:6.0:c 1>0#100:1.0:a 1>2#104:4.0:b 2>0#105:6.0:c 2>1#104:4.0:b",
        describe(Undirect.undirect(DSF, g.getGraph(), new MutationStrategy(null, null, false, null, false,
            EdgeStrategy.getDefaultMultiEdgeHandler(true, true)), g.getVertexPropertiesWithNames(),
            g.getEdgePropertiesWithNames(), g.getVertexLabels(), g.getEdgeLabel())));
    // Transposing reverses every edge and keeps its key, weight and label, so 2>0 becomes 0>2.
    String transposed = "0>2#105:6.0:c 1>0#100:1.0:a 1>0#101:3.0:c 1>0#102:2.0:b 1>1#103:5.0:a 2>1#104:4.0:b"
        + " 3>3#106:7.0:a";
    // The map renames label "a" to "x"; ":a" occurs only in edge labels, so replace touches
    // nothing else.
    assertEquals(ALL + transposed.replace(":a", ":x"), describe(Transposer.transpose(DSF, g.getGraph(),
        new MutationStrategy(null, null, false, null, false, null, false, Map.of("a", "x")),
        g.getVertexPropertiesWithNames(), g.getEdgePropertiesWithNames(), g.getVertexLabels(), g.getEdgeLabel())));

    MutationResult<GmGraph> sorted = Sorter.sortByDegree(DSF, g.getGraph(), true, true, false,
        g.getVertexPropertiesWithNames(), g.getEdgePropertiesWithNames(), g.getVertexLabels(), g.getEdgeLabel());
    // Sorting leaves the content unchanged; only vertex ids move.
    assertEquals(ALL + "0>1#100:1.0:a 0>1#101:3.0:c 0>1#102:2.0:b 1>1#103:5.0:a 1>2#104:4.0:b 2>0#105:6.0:c"
        + " 3>3#106:7.0:a", describe(sorted));
    StringBuilder order = new StringBuilder();
    // Key then out-degree for each new id: ids ascend by out-degree, 4 (0), 2 and 3 (1), 1 (2), 0
    // (3).
    for (int n = 0; n < 5; n++) {
      order.append(sorted.getGraph().vertexIdToKey(n)).append(sorted.getGraph().outDegree(n)).append(' ');
    }
    assertEquals("40 21 31 12 03 ", order.toString());

    // in place, without labels
    assertEquals(ALL + transposed.replaceAll(":[a-c]", ""), describe(Transposer.transpose(DSF, g.getGraph(),
        new MutationStrategy(null, null, true, null, false, null, true, null),
        g.getVertexPropertiesWithNames(), g.getEdgePropertiesWithNames(), g.getVertexLabels(), g.getEdgeLabel())));
  }

  /** Sorted in place, each edge of an undirected graph keeps its weight and label; edge keys are left out. */
  @Test
  void undirectedGraphSortedByDegreeInPlace() throws Exception {
    GmGraphWithProperties g = graph();
    MutationResult<UndirectedGmGraph> u = Undirect.undirect(DSF, g.getGraph(), new MutationStrategy(null, null, false,
        null, false, EdgeStrategy.getDefaultMultiEdgeHandler(true, true)), g.getVertexPropertiesWithNames(),
        g.getEdgePropertiesWithNames(), g.getVertexLabels(), g.getEdgeLabel());
    // The maps and labels passed here come from the undirected result u, not from g.
    MutationResult<UndirectedGmGraph> sorted = Sorter.sortByDegree(DSF, u.getGraph(), true, true, true, u.vertexProps,
        u.edgeProps, u.vertexLabels, u.edgeLabels);
    // Each undirected edge shows from both ends with the weight and label of the edge it came
    // from; 0>2 and 2>0 both carry 6.0:c from edge 105.
    assertEquals(ALL + "0>1:1.0:a 0>2:6.0:c 1>0:1.0:a 1>2:4.0:b 2>0:6.0:c 2>1:4.0:b",
        describe(sorted).replaceAll("#\\d+", ""));
  }

  @Test
  void subgraphs() throws Exception {
    GmGraphWithProperties g = graph();
    // Edges 100 and 102 fail w > 2.5; vertex 4 has no edges and is absent, while vertex 3 stays
    // through its self edge.
    assertEquals("0:0:[even] 1:10:[odd] 2:20:[even] 3:30:[odd] | 0>1#101:3.0:c 1>1#103:5.0:a 1>2#104:4.0:b"
        + " 2>0#105:6.0:c 3>3#106:7.0:a", describe(Subgraph.createSubgraphFromFilter(DSF, g.getGraph(),
        new EdgeFilter("edge.w > 2.5"), new FilterPrepareContext(UdfManager.NO_UDF_SUPPORT_MANAGER, g),
        g.getVertexPropertiesWithNames(), g.getEdgePropertiesWithNames(), g.getVertexLabels(), g.getEdgeLabel())));
    // With vertices 0 and 1, only edges between them survive, the self edge 103 and all three
    // parallel edges included.
    VertexHashSet vertices = new VertexHashSet();
    vertices.add(0);
    vertices.add(1);
    assertEquals("0:0:[even] 1:10:[odd] | 0>1#100:1.0:a 0>1#101:3.0:c 0>1#102:2.0:b 1>1#103:5.0:a",
        describe(Subgraph.createSubgraphFromResultVertexSetFilter(DSF, g.getGraph(), g.getVertexPropertiesWithNames(),
            g.getEdgePropertiesWithNames(), g.getVertexLabels(), g.getEdgeLabel(), vertices)));
    EdgeHashSet edges = new EdgeHashSet();
    // The set holds edge ids, so key 104 is mapped first; that edge and its two endpoints remain.
    edges.add(g.getGraph().edgeKeyToId(104L));
    assertEquals("1:10:[odd] 2:20:[even] | 1>2#104:4.0:b",
        describe(Subgraph.createSubgraphFromResultEdgeSetFilter(DSF, g.getGraph(), g.getVertexPropertiesWithNames(),
            g.getEdgePropertiesWithNames(), g.getVertexLabels(), g.getEdgeLabel(), edges)));
    // left vertices stay; only edges from left to right vertices do
    assertEquals("0:0:[even] 1:10:[odd] 2:20:[even] | 1>2#104:4.0:b",
        describe(BipartiteSubgraph.fromLeftSet(DSF, g.getGraph(), vertices, g.getVertexPropertiesWithNames(),
            g.getEdgePropertiesWithNames(), g.getVertexLabels(), g.getEdgeLabel())));
  }

  @Test
  void sparsifyHeterogenizeAndGraphFromTables() throws Exception {
    GmGraphWithProperties g = graph();
    // All five vertices are marked 1; vertex 4, which has no out-edge, is absent from the expected
    // result.
    try (IntegerProperty keep = new IntegerProperty(5)) {
      for (int n = 0; n < 5; n++) {
        keep.set(n, 1);
      }
      // each vertex keeps its heaviest out-edge
      assertEquals("0:0:[even] 1:10:[odd] 2:20:[even] 3:30:[odd] | 0>1#101:3.0:c 1>1#103:5.0:a 2>0#105:6.0:c"
          + " 3>3#106:7.0:a", describe(Sparsification.createSparsifiedSubgraph(DSF, g.getGraph(), keep,
          (GmDoubleProperty) g.getEdgePropertyByName("w"), false, g.getVertexPropertiesWithNames(),
          g.getEdgePropertiesWithNames(), g.getVertexLabels(), g.getEdgeLabel())));
    }

    // Tables are split by label: a vertex table per vertex label (even: 0, 2, 4; odd: 1, 3) and an
    // edge table per edge label and endpoint labels. For example, "a#odd->odd" holds the self
    // edges 103 and 106.
    GmGraphWithProperties h = Heterogenize.heterogenize(DSF, g);
    Set<String> tables = new TreeSet<>();
    h.getVertexTablesWithNames().forEach((name, t) -> tables.add(name + "=" + t.getVertexTable().numVertices()));
    h.getEdgeTablesWithNames().forEach((name, t) -> tables.add(name + "=" + t.getEdgeTable().numEdges()));
    assertEquals("[a#even->odd=1, a#odd->odd=2, b#even->odd=1, b#odd->even=1, c#even->even=1, c#even->odd=1, "
        + "even=3, odd=2]", tables.toString());

    PropertyMap people = new PropertyMap();
    // Columns are parallel three-row arrays; the "knows" rows refer to people by their "id"
    // strings.
    people.put("id", column(PropertyType.STRING, "ann", "bob", "cid"));
    people.put("age", column(PropertyType.INTEGER, 30, 40, 50));
    PropertyMap knows = new PropertyMap();
    knows.put("from", column(PropertyType.STRING, "ann", "cid", "ann"));
    knows.put("to", column(PropertyType.STRING, "bob", "ann", "cid"));
    knows.put("since", column(PropertyType.INTEGER, 1, 2, 3));
    // The vertex table is keyed by its "id" column, and the edge table resolves "from" and "to"
    // against the keys of table "person".
    GmGraphWithProperties fromTables = GraphFromTables.createGraphFromTables(DSF,
        Map.of("person", new GraphFromTables.VertexTableFromTable(rows(people, 3), "id")),
        Map.of("knows", new GraphFromTables.EdgeTableFromTable(rows(knows, 3), "person", "from", "person", "to")));
    GmVertexTableWithProperties person = fromTables.getVertexTablesWithNames().get("person");
    GmEdgeTableWithProperties knowsTable = fromTables.getEdgeTablesWithNames().get("knows");
    GmEdgeTable et = knowsTable.getEdgeTable();
    Set<String> described = new TreeSet<>();
    for (int v = 0; v < 3; v++) {
      described.add(person.getVertexTable().vertexIdToKey(v) + ":" + person.getPropertyByName("age").GET(v));
      // Edges of "knows" are walked by person vertex id, with both endpoints printed by key.
      for (long e = et.begin(v); e < et.begin(v + 1); e++) {
        described.add(person.getVertexTable().vertexIdToKey(v) + ">" + person.getVertexTable().vertexIdToKey(
            et.nodeIdx(e)) + ":" + knowsTable.getPropertyByName("since").GET(e));
      }
    }
    assertEquals("[ann:30, ann>bob:1, ann>cid:3, bob:40, cid:50, cid>ann:2]", described.toString());
    // The endpoint columns "from" and "to" do not become edge properties; only "since" remains.
    assertEquals(Set.of("since"), knowsTable.getPropertiesWithNames().keySet());
  }

  private static GmProperty<?> column(PropertyType type, Object... values) {
    // The cast to GmProperty<Object> lets one loop set the values of any column type.
    @SuppressWarnings("unchecked")
    GmProperty<Object> column = (GmProperty<Object>) JavaPropertyFactory.allocatePropertyForSize(DSF, type,
        values.length);
    for (int i = 0; i < values.length; i++) {
      column.SET(i, values[i]);
    }
    return column;
  }

  private static GmRowTableWithProperties rows(PropertyMap columns, long numRows) {
    GmRowTable table = new GmRowTable(DSF);
    // The table gets the column length as its row count, and the columns are attached separately
    // by the wrapper.
    table.overrideNumRows(numRows);
    return new GmRowTableWithProperties(table, columns);
  }
}
