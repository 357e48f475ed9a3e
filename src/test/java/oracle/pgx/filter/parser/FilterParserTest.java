/*
 * Tests the filter grammar through FilterParser alone. parse turns a filter string into a node
 * tree, whose toString form is compared with the expected text. parseAndPrepare, with a context
 * that needs no graph, folds constant filters to check precedence and associativity. Malformed
 * input must raise FilterParsingException with a non-empty message, and in two cases the message
 * must name where parsing failed.
 */
package oracle.pgx.filter.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.udf.UdfManager;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The filter language: each syntax family parses to the expected node tree, constant filters evaluate as the grammar
 * binds them, and malformed filters give a FilterParsingException.
 */
public class FilterParserTest {

  /**
   * Each row splits at ' => ' into filter and expected tree; backticks are the quote character, so
   * the single quotes and commas inside filters stay literal.
   */
  @ParameterizedTest
  @CsvSource(delimiterString = " => ", quoteCharacter = '`', value = {
      // references, property access and boolean operators
      "EDGE.keep => EDGE.keep",
      "SRC.isLeft and not DST.isLeft => SRC.isLeft && !(DST.isLeft)",
      "vertex.a || ! (both.b) && any.c => NODE.a || !(BOTH.b) && ANY.c",
      "(vertex.a or vertex.b) and NOT vertex.c => NODE.a || NODE.b && !(NODE.c)",
      // comparisons and literals
      "vertex.age >= 18 or vertex.name <> \"x\" => NODE.age GREATEREQUAL 18 || NODE.name NOTEQUAL 'x'",
      "edge.w == 2.5 || edge.w = 1.5f || edge.l < 12345678901 || edge.b != false => EDGE.w EQUAL 2.5 || EDGE.w EQUAL 1.5 || EDGE.l LESS 12345678901 || EDGE.b NOTEQUAL false",
      "vertex.s = 'it\\'s' and vertex.x <= -3 and vertex.y > 2e3 => NODE.s EQUAL 'it's' && NODE.x LESSEQUAL -3 && NODE.y GREATER 2000.0",
      "src = 5 => SRC EQUAL 5",
      "vertex.d = date '2020-01-31' and vertex.t < time '10:15:00' and vertex.s > timestamp '2020-01-31 10:15:30' => NODE.d EQUAL LOCAL_DATE(2020-01-31) && NODE.t LESS TIME(10:15:00) && NODE.s GREATER TIMESTAMP(2020-01-31T10:15:30)",
      // arithmetic
      "-vertex.x + 1 < vertex.y % 3 * 2 / vertex.z - 1 => MINUS NODE.x PLUS 1 LESS NODE.y MODULO 3 TIMES 2 DIVIDE NODE.z MINUS 1",
      // typed access
      "(int) vertex.age > 3 => (INTEGER) NODE.age GREATER 3",
      // methods on references, also written as functions
      "vertex.inDegree() > outDegree(vertex) => NODE.InDegree() GREATER NODE.OutDegree()",
      "vertex.has(age) and has(vertex, 'name') => NODE.Has('age') && NODE.Has('name')",
      "edge.label() = 'knows' and dst.hasLabel('Person') => EDGE.label() EQUAL 'knows' && DST.hasLabel('Person')",
      "id(src) = 1 and vertex.labels() = vertex.labels() => id(SRC) EQUAL 1 && NODE.labelAccess EQUAL NODE.labelAccess",
      // functions
      "abs(vertex.x) > ceil(vertex.y) and floor(vertex.z) = round(vertex.w) => Abs(NODE.x) GREATER Ceiling(NODE.y) && Floor(NODE.z) EQUAL Round(NODE.w)",
      "cast(vertex.x as double) > 1 and extract(year from vertex.d) = 2020 => CAST(NODE.x AS DOUBLE) GREATER 1 && EXTRACT(YEAR FROM NODE.d) EQUAL 2020",
      "vertex.n in ('a', 'b') and vertex.x not in (1, 2.5) => NODE.n IN (a, b) && !(NODE.x IN (1.0, 2.5))",
      "regex(vertex.name, 'A.*') => Regex(NODE.name, A.*)",
      "vertex.x is null or vertex.y is not null => NODE.x IS NULL || !(NODE.y IS NULL)",
      "st_x(vertex.p) > st_y(vertex.p) => ST_X(NODE.p) GREATER ST_Y(NODE.p)",
      "my.fn(vertex.x, 1) > 0 => fn(NODE.x, 1) GREATER 0",
  })
  public void testSyntaxFamiliesBuildTheirNodes(String filter, String expectedTree) {
    // Only parsing runs here, so property names need not exist and types are not checked.
    assertEquals(expectedTree, FilterParser.parse(filter).toString());
  }

  /**
   * The printed trees drop parentheses, so binding is checked by evaluating constants instead. 10
   * - 4 - 3 = 3 needs left association, and 7 / 2 = 3 needs integer division. true or false and
   * false = true needs and to bind tighter than or.
   */
  @ParameterizedTest
  @CsvSource(delimiterString = " => ", value = {
      "1 + 2 * 3 = 7 => true",
      "(1 + 2) * 3 = 9 => true",
      "10 - 4 - 3 = 3 => true",
      "-2 * -3 = 6 and 7 % 4 = 3 and 7 / 2 = 3 => true",
      "2.5 > 2 => true",
      "true or false and false => true",
      "not true or true => true",
      "not (true or true) => false",
  })
  public void testConstantFiltersEvaluateAsTheGrammarBinds(String filter, boolean expected) {
    // A context with no user-defined function support that reports a directed graph is enough,
    // because these filters read nothing from a graph.
    PrepareContext context = new PrepareContext(UdfManager.NO_UDF_SUPPORT_MANAGER) {
      @Override
      public boolean isGraphDirected() {
        return true;
      }
    }.forSubgraphFilter(FilterType.VERTEX);
    assertEquals(Optional.of(expected), FilterParser.parseAndPrepare(filter, context).tryEvaluateConst());
  }

  /**
   * Covers blank input, unbalanced parentheses and quotes, unknown references, functions, types
   * and operators, and a trailing token. It also covers a bare non-boolean call, a bad date
   * literal, a wrong argument count and an IN list mixing types.
   */
  @ParameterizedTest
  @ValueSource(strings = {
      "", "   ", "(vertex.x > 1", "vertex.x > 1)", "foo.bar > 1", "vertex.x >", "vertex.x = 'abc",
      "vertex.x > 1 vertex.y", "nosuchfunction(vertex) > 1", "vertex.inDegree()", "cast(vertex.x as nosuchtype) > 1",
      "vertex.x # 1", "date 'not a date' = vertex.d", "abs(vertex.x, 1) > 0", "vertex.x in (1, 'a')",
  })
  public void testMalformedFiltersAreRejected(String filter) {
    FilterParsingException e = assertThrows(FilterParsingException.class, () -> FilterParser.parse(filter));
    assertTrue(e.getMessage() != null && !e.getMessage().isEmpty());
  }

  @ParameterizedTest
  @CsvSource(delimiterString = " => ", value = {
      "(vertex.x > 1 => 14",
      "foo.bar > 1 => foo",
  })
  public void testSyntaxErrorsNameTheirPlace(String filter, String expectedInMessage) {
    FilterParsingException e = assertThrows(FilterParsingException.class, () -> FilterParser.parse(filter));
    // The 14 for the unclosed parenthesis is one past the 13 characters of the input, where the
    // closing parenthesis is missing; the unknown reference is named by its text.
    assertTrue(e.getMessage().contains(expectedInMessage), e.getMessage());
  }
}
