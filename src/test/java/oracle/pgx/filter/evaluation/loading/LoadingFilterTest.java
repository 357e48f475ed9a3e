/*
 * Checks that an edge filter built over an intermediate loading result decides each edge from the
 * values currently set on that result. keptEdges feeds four edges through the result one at a time
 * and records which ones the filter keeps. Each test therefore reads as a pattern of indices and
 * dashes.
 */
package oracle.pgx.filter.evaluation.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;

import org.junit.jupiter.api.Test;

/**
 * Filtering edges while they are loaded, on the values parsed for the current edge.
 */
class LoadingFilterTest {

  /**
   * Builds a property config by parsing a two-entry map of name and type.
   */
  private static GraphPropertyConfig property(String name, String type) {
    return GraphPropertyConfig.parse(Map.of("name", name, "type", type), true, null);
  }

  /** @return for edges i -> i + 1 (i = 0..3, weight i, since 1000 i, age 10 i), which are kept */
  private static String keptEdges(String filter) {
    // Vertices carry age and edges carry weight and since, the names the filters refer to.
    GraphConfig config = new FileGraphConfig(Map.of(
        FileGraphConfig.Field.VERTEX_PROPS, List.of(property("age", "integer")),
        FileGraphConfig.Field.EDGE_PROPS, List.of(property("weight", "double"), property("since", "date"))));
    IntermediateLoadingResult result = new IntermediateLoadingResult(config);
    LoadingFilter loadingFilter = LoadingFilter.createFromIntermediateLoadingResult(new EdgeFilter(filter), result,
        Format.PG);
    StringBuilder kept = new StringBuilder();
    for (int i = 0; i < 4; i++) {
      // Each edge starts from a reset result before its endpoints and values are set.
      result.reset();
      result.setCurrentSourceNodeKey(i);
      result.setCurrentDestinationNodeKey(i + 1);
      result.setEdgePropertyValue("weight", 1.0 * i);
      result.setEdgePropertyValue("since", 1000L * i);
      result.setSourceNodePropertyValue("age", 10 * i);
      result.setDestinationNodePropertyValue("age", 10 * i + 10);
      // Writes the edge index when evaluate keeps the edge, and a dash otherwise.
      kept.append(loadingFilter.evaluate() ? i : "-");
    }
    return kept.toString();
  }

  @Test
  void edgesAreFilteredOnTheirParsedValues() {
    // Weights are 0..3 and source ages 0..30. Only i = 2 has weight above 1.5 with age under 30; i
    // = 3 fails because 30 is not below 30.
    assertEquals("--2-", keptEdges("edge.weight > 1.5 and src.age < 30"));
    // a DATE property is read as a long
    assertEquals("-123", keptEdges("edge.since >= edge.since and dst.age > 15"));
  }

  @Test
  void datesCompareNotEqual() {
    // The since comparison is expected false, so dst.age decides: destination ages 10, 20, 30, 40
    // pass 25 from i = 2 on.
    assertEquals("--23", keptEdges("edge.since != edge.since or dst.age > 25"));
  }
}
