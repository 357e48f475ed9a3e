package oracle.pgx.filter.evaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.parser.FilterParser;

import org.junit.jupiter.api.Test;

/**
 * Which parts of a parsed filter can be pushed down to a database, and which must run on the
 * stream of loaded entities.
 */
class PushDownAnalysisTest {

  private static String extract(String filter, FilterTarget target) {
    FilterExpression expression = FilterParser.parse(filter);
    // Extraction runs on the tree only after the analyzing visitor has passed over it.
    expression.accept(new AnalyzingQueryVisitorRdbms());
    FilterExpression extracted = new FilterExtractorRdbms(target).extractFilter(expression);
    // Null means no part of the filter goes to that target.
    return extracted == null ? null : extracted.toString();
  }

  @Test
  void conjunctionIsSplitBetweenDatabaseAndStream() {
    String filter = "edge.weight > 2 and src.age > 30";
    // The comparison of an edge property with a constant goes to the database, the condition on
    // the source vertex to the stream.
    assertEquals("EDGE.weight GREATER 2", extract(filter, FilterTarget.DB));
    assertEquals("SRC.age GREATER 30", extract(filter, FilterTarget.STREAM));
  }

  @Test
  void disjunctionOfMixedTargetsIsNotPushedDown() {
    // Neither side of an "or" can be left out, so the whole disjunction stays off the database.
    assertNull(extract("edge.weight > 2 or src.age > 30", FilterTarget.DB));
    // under a negation the disjunction becomes a conjunction, whose database side is kept
    assertEquals("!(EDGE.weight GREATER 2)", extract("not (edge.weight > 2 or src.age > 30)", FilterTarget.DB));
    // A negated conjunction is a disjunction of negations, so nothing is pushed down.
    assertNull(extract("not (edge.weight > 2 and src.age > 30)", FilterTarget.DB));
  }

  @Test
  void comparisonOfTwoPropertiesRunsOnTheStream() {
    // A comparison of two properties is never pushed down, only streamed.
    assertNull(extract("edge.weight > edge.cost", FilterTarget.DB));
    assertEquals("EDGE.weight GREATER EDGE.cost", extract("edge.weight > edge.cost", FilterTarget.STREAM));
  }
}
