/*
 * Builds five constant formatters for parsing and printing SQL temporal literals. Each is
 * immutable and thread-safe. The timestamp forms are composed from the date and time forms, and
 * the zoned forms append an offset, so a change to SQL_DATE or SQL_TIME carries into every
 * formatter built from them. STRICT resolving rejects impossible values such as 2018-02-30 instead
 * of adjusting them.
 */
package oracle.pgql.lang.util;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;

/**
 * Formatters for the SQL forms of temporal literals: {@code 2018-01-15}, {@code 16:30:00},
 * {@code 2018-01-15 16:30:00.123}, and the same times with an offset such as {@code +01:00}.
 * Fractions of a second are optional.
 */
public final class SqlDateTimeFormatter {

  public static final DateTimeFormatter SQL_DATE = new DateTimeFormatterBuilder()
      .append(DateTimeFormatter.ISO_LOCAL_DATE)
      .toFormatter()
      .withResolverStyle(ResolverStyle.STRICT);

  /**
   * Each field takes exactly two digits. The fraction keeps its decimal point and takes 0 to 9
   * digits, so 16:30:00.5 parses as half a second, and a time with zero nanoseconds prints with no
   * fraction.
   */
  public static final DateTimeFormatter SQL_TIME = new DateTimeFormatterBuilder()
      .appendValue(ChronoField.HOUR_OF_DAY, 2)
      .appendLiteral(':')
      .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
      .appendLiteral(':')
      .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
      .optionalStart()
      .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
      .optionalEnd()
      .toFormatter()
      .withResolverStyle(ResolverStyle.STRICT);

  /**
   * Static fields initialize in declaration order, so SQL_DATE and SQL_TIME must stay above this
   * line to be non-null here.
   */
  public static final DateTimeFormatter SQL_TIMESTAMP = new DateTimeFormatterBuilder()
      .append(SQL_DATE)
      .appendLiteral(' ')
      .append(SQL_TIME)
      .toFormatter()
      .withResolverStyle(ResolverStyle.STRICT);

  /**
   * The offset follows the seconds directly, as in 16:30:00+01:00, and a zero offset prints as
   * +00:00 rather than Z.
   */
  public static final DateTimeFormatter SQL_TIME_WITH_TIMEZONE = new DateTimeFormatterBuilder()
      .append(SQL_TIME)
      .appendOffset("+HH:MM", "+00:00")
      .toFormatter()
      .withResolverStyle(ResolverStyle.STRICT);

  public static final DateTimeFormatter SQL_TIMESTAMP_WITH_TIMEZONE = new DateTimeFormatterBuilder()
      .append(SQL_TIMESTAMP)
      .appendOffset("+HH:MM", "+00:00")
      .toFormatter()
      .withResolverStyle(ResolverStyle.STRICT);

  private SqlDateTimeFormatter() {
  }
}
