/*
 * Checks that FilterEvaluator.parseAndTypecheck parses a vertex or edge filter and type-checks it
 * against the property declarations of a GraphConfig alone, with no loaded graph. A well-typed
 * filter comes back as the parsed expression. A filter that reads the wrong kind of entity, or
 * that compares mismatched types, throws.
 */
package oracle.pgx.filter.evaluation;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.api.filter.VertexFilter;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;
import oracle.pgx.filter.nodes.exceptions.FilterTypeCheckingException;

import org.junit.jupiter.api.Test;

/**
 * Type-checking a filter against a graph config, without a graph.
 */
class FilterEvaluatorTest {

  /**
   * Declares two vertex properties, an integer and a date, and one double edge property; every
   * filter below is checked only against these names and types.
   */
  private static final GraphConfig CONFIG = new FileGraphConfig(Map.of(
      FileGraphConfig.Field.VERTEX_PROPS, List.of(property("age", "integer"), property("since", "date")),
      FileGraphConfig.Field.EDGE_PROPS, List.of(property("weight", "double"))));

  private static GraphPropertyConfig property(String name, String type) {
    return GraphPropertyConfig.parse(Map.of("name", name, "type", type), true, null);
  }

  @Test
  void wellTypedFilterIsReturnedUnprepared() {
    assertEquals("NODE.age GREATER 3",
        FilterEvaluator.parseAndTypecheck(new VertexFilter("vertex.age > 3"), CONFIG).toString());
    // Mixes a double edge property with integer properties of both ends, so arithmetic across
    // numeric types is expected to type-check.
    assertDoesNotThrow(() -> FilterEvaluator.parseAndTypecheck(
        new EdgeFilter("edge.weight * 2 < src.age + dst.age"), CONFIG));
    // a DATE property is read through a long array
    assertDoesNotThrow(() -> FilterEvaluator.parseAndTypecheck(new VertexFilter("vertex.since = vertex.since"), CONFIG));
  }

  @Test
  void filterOfTheWrongTypeIsRefused() {
    // a vertex filter cannot read the ends of an edge, an edge filter cannot read "vertex"
    assertThrows(FilterPreparationException.class,
        () -> FilterEvaluator.parseAndTypecheck(new VertexFilter("src.age > 3"), CONFIG));
    assertThrows(FilterPreparationException.class,
        () -> FilterEvaluator.parseAndTypecheck(new EdgeFilter("vertex.age > 3"), CONFIG));
    // Comparing the integer age with a string literal is a type error, reported as
    // FilterTypeCheckingException rather than the FilterPreparationException the wrong references
    // above give.
    assertThrows(FilterTypeCheckingException.class,
        () -> FilterEvaluator.parseAndTypecheck(new VertexFilter("vertex.age = 'old'"), CONFIG));
  }
}
