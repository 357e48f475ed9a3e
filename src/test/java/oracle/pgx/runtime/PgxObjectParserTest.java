/*
 * Tests how PgxObjectParser turns raw loader values into a property's type. It also tests how the
 * error-handling policies decide between throwing LoaderException and returning a default. The
 * helper parser builds a file graph config with LONG vertex ids and the two given policies, then a
 * parser for an "age" property of the given type. on_prop_conversion governs values that can be
 * converted, such as the string "42" for an int. on_type_mismatch governs values that cannot be
 * converted, such as "x". The last test builds a parser directly from a name, a default value and
 * a silent config derived from a parsed one.
 */
package oracle.pgx.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphErrorHandlingConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.OnMismatch;

import org.junit.jupiter.api.Test;

class PgxObjectParserTest {

  private static PgxObjectParser parser(PropertyType type, OnMismatch onConversion, OnMismatch onMismatch) {
    GraphErrorHandlingConfig errorHandling = GraphErrorHandlingConfig.parse(
        Map.of("on_prop_conversion", onConversion, "on_type_mismatch", onMismatch), true, null);
    GraphConfig graphConfig = new FileGraphConfig(Map.of(FileGraphConfig.Field.ERROR_HANDLING, errorHandling,
        FileGraphConfig.Field.VERTEX_ID_TYPE, IdType.LONG));
    return new PgxObjectParser(GraphPropertyConfig.parse(Map.of("name", "age", "type", type), true, null),
        graphConfig);
  }

  /**
   * Default policies for the tests: conversions pass silently, and mismatches throw.
   */
  private static PgxObjectParser parser(PropertyType type) {
    return parser(type, OnMismatch.SILENT, OnMismatch.ERROR);
  }

  @Test
  void parsesRawValuesToTheirPropertyType() throws Exception {
    assertEquals(42, parser(PropertyType.INTEGER).parse("42"));
    // The double 3.9 becomes 3: the fraction is dropped, not rounded.
    assertEquals(3, parser(PropertyType.INTEGER).parse(3.9d));
    // A VERTEX property follows the config's LONG vertex id type, so "7" becomes the Long 7.
    assertEquals(7L, parser(PropertyType.VERTEX).parse("7"));
    assertEquals(2.5d, parser(PropertyType.DOUBLE).parse("2.5"));
    assertEquals(true, parser(PropertyType.BOOLEAN).parse("Y"));
    assertEquals(LocalDate.of(2020, 1, 2), parser(PropertyType.LOCAL_DATE).parse("2020-01-02"));
    assertEquals(LocalDateTime.of(2020, 1, 2, 3, 4, 5), parser(PropertyType.TIMESTAMP).parse("2020-01-02 03:04:05"));
    // A point is two space-separated coordinates, x then y. The comma-separated form on the last
    // line of this test is rejected.
    assertEquals(new Point2D(1.5, -2), parser(PropertyType.POINT2D).parse("1.5 -2"));
    // Set elements are turned into strings, so the Integer 1 becomes "1".
    assertEquals(Set.of("a", "1"), parser(PropertyType.RO_STRING_SET).parse(Set.of("a", 1)));
    assertThrows(LoaderException.class, () -> parser(PropertyType.POINT2D).parse("1.5,2"));
  }

  /** "x" is no int: ERROR throws, the others give the default (null for temporal types). "42" is a conversion. */
  @Test
  void mismatchesFollowTheirPolicy() throws Exception {
    LoaderException e = assertThrows(LoaderException.class, () -> parser(PropertyType.INTEGER).parse("x"));
    // The error message names the property, "age".
    assertTrue(e.getMessage().contains("age"), e.getMessage());
    for (OnMismatch policy : new OnMismatch[] {OnMismatch.LOG_WARN, OnMismatch.LOG_WARN_ONCE, OnMismatch.SILENT}) {
      PgxObjectParser parser = parser(PropertyType.INTEGER, OnMismatch.SILENT, policy);
      // Under every non-ERROR mismatch policy the INTEGER default 0 comes back, both for an
      // unparsable string and for a boolean.
      assertEquals(0, parser.parse("x"));
      assertEquals(0, parser.parse(true));
      // A date has no numeric default, so null comes back instead.
      assertNull(parser(PropertyType.LOCAL_DATE, OnMismatch.SILENT, policy).parse("x"));
    }
    // With on_prop_conversion set to ERROR, even the convertible "42" throws. With LOG_WARN, the
    // converted 42 is returned.
    assertThrows(LoaderException.class,
        () -> parser(PropertyType.INTEGER, OnMismatch.ERROR, OnMismatch.ERROR).parse("42"));
    assertEquals(42, parser(PropertyType.INTEGER, OnMismatch.LOG_WARN, OnMismatch.ERROR).parse("42"));
    assertThrows(LoaderException.class, () -> parser(PropertyType.LOCAL_DATE).parse("x"));
  }

  @Test
  void silentConfigKeepsTheMismatchPolicy() throws Exception {
    for (OnMismatch policy : OnMismatch.values()) {
      GraphErrorHandlingConfig config = GraphErrorHandlingConfig.parse(Map.of("on_type_mismatch", policy), true, null);
      // Default value 5. The silent config is made from a config that sets only on_type_mismatch.
      PgxObjectParser parser = new PgxObjectParser("age", new oracle.pgx.common.util.UnboxedDefaultValue(
          PropertyType.INTEGER, 5), PgxObjectParser.ErrorHandlingConfig.createSilentGraphErrorHandlingConfig(config));
      // A Long 42 is converted to the int 42 under every policy.
      assertEquals(42, parser.parseToInt(42L));
      if (policy == OnMismatch.ERROR) {
        // Only the ERROR mismatch policy still throws. Every other policy gives the default 5, so
        // the silent config keeps the original mismatch policy.
        assertThrows(LoaderException.class, () -> parser.parseToInt("x"));
      } else {
        assertEquals(5, parser.parseToInt("x"));
      }
    }
  }
}
