/*
 * Builds a small graph with vertex and edge properties and labels, and turns filter results on it
 * into short strings that tests compare with literals. build declares the properties, then sets
 * each value by property index and element id. vertices and edges run a ConcurrentFilterEvaluator
 * over every vertex, or every out-edge, and join the ones it keeps.
 */
package oracle.pgx.filter;

import java.time.LocalDate;
import java.util.Set;
import java.util.StringJoiner;

import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.filter.VertexFilter;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
import oracle.pgx.filter.evaluation.FilterPrepareContext;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.udf.UdfManager;

/**
 * The graph the filter tests run on. Vertices 0..3 are ann (25), bob (35), carl (45) and dora (55),
 * born on 1970-01-01, 1971-01-02, 1972-01-03 and 1973-01-04, labelled even / odd by their id.
 * Edges, with weight and label: 0->1 (0.0 knows), 0->2 (1.5 likes), 1->2 (3.0 knows),
 * 2->3 (4.5 likes), 3->0 (6.0 knows).
 */
public final class FilterTestGraph {

  private static final String[] NAMES = {"ann", "bob", "carl", "dora"};
  private static final int[][] EDGES = {{0, 1}, {0, 2}, {1, 2}, {2, 3}, {3, 0}};

  private FilterTestGraph() {
  }

  public static GmGraphWithProperties build() throws Exception {
    try (GraphBuilder builder = new GraphBuilder(false, true, true)) {
      // The property indices used below, 0 for age, 1 for name and 2 for born, line up with the
      // order of these declarations, so the two must change together.
      builder.addVertexProperty("age", PropertyType.INTEGER, 0, IdType.INTEGER);
      builder.addVertexProperty("name", PropertyType.STRING, "", IdType.INTEGER);
      builder.addVertexProperty("born", PropertyType.LOCAL_DATE, null, IdType.INTEGER);
      builder.addEdgeProperty("weight", PropertyType.DOUBLE, 0.0, IdType.LONG);
      for (int v = 0; v < NAMES.length; v++) {
        int id = builder.addVertex(v);
        builder.addVertexPropertyValue(0, id, (Object) (25 + 10 * v));
        builder.addVertexPropertyValue(1, id, (Object) NAMES[v]);
        builder.addVertexPropertyValue(2, id, (Object) LocalDate.of(1970 + v, 1, v + 1));
        builder.addVertexLabelsValue(id, Set.of(v % 2 == 0 ? "even" : "odd"));
      }
      for (int e = 0; e < EDGES.length; e++) {
        long id = builder.addEdge(EDGES[e][0], EDGES[e][1]);
        // The weight is 1.5 times the insertion index, and even indices get knows, so the first
        // edge, 0->1, has weight 0.0.
        builder.addEdgePropertyValue(0, id, (Object) (1.5 * e));
        builder.addEdgeLabelValue(id, e % 2 == 0 ? "knows" : "likes");
      }
      return builder.buildGraphWithProperties();
    }
  }

  public static FilterPrepareContext context(GmGraphWithProperties graph) {
    return new FilterPrepareContext(UdfManager.NO_UDF_SUPPORT_MANAGER, graph);
  }

  /**
   * @return the ids of the vertices the vertex filter keeps, as "1 2 3"
   */
  public static String vertices(GmGraphWithProperties graph, String filter) {
    return vertices(graph, new VertexFilter(filter));
  }

  public static String vertices(GmGraphWithProperties graph, GraphFilter filter) {
    GmGraph g = graph.getGraph();
    ConcurrentFilterEvaluator evaluator =
        ConcurrentFilterEvaluator.createFromGraphFilterAndGraph(filter, context(graph), g);
    StringJoiner kept = new StringJoiner(" ");
    // Vertices are tested in id order, so the kept ids come out ascending; the string is empty
    // when none is kept.
    for (int v = 0; v < g.numVertices(); v++) {
      if (evaluator.evaluate(v)) {
        kept.add(Integer.toString(v));
      }
    }
    return kept.toString();
  }

  /**
   * @return the edges the edge filter keeps, as "0>1 2>3"
   */
  public static String edges(GmGraphWithProperties graph, String filter) {
    GmGraph g = graph.getGraph();
    ConcurrentFilterEvaluator evaluator =
        ConcurrentFilterEvaluator.createFromGraphFilterAndGraph(new EdgeFilter(filter), context(graph), g);
    StringJoiner kept = new StringJoiner(" ");
    for (int v = 0; v < g.numVertices(); v++) {
      // The edges leaving v are the ids from begin(v) up to begin(v+1), and nodeIdx gives the
      // other end of each; the evaluator receives the source, the destination and the edge id.
      for (long e = g.begin(v); e < g.begin(v + 1); e++) {
        if (evaluator.evaluate(v, g.nodeIdx(e), e)) {
          // The output groups edges by source in ascending order and, within one source, in
          // edge-id order; parallel edges would repeat the same text.
          kept.add(v + ">" + g.nodeIdx(e));
        }
      }
    }
    return kept.toString();
  }
}
