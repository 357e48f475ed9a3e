package oracle.pgx.common.util;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.regex.Pattern;

/**
 * Shared constants.
 */
public final class Constants {

  /**
   * Matches the whole of a string that is safe to put between quotes into a query of a database: letters, digits,
   * spaces and the characters _ - . , : @ only.
   */
  public static final Pattern STRING_SANITIZATION_REGEX_PATTERN = Pattern.compile("[\\p{L}\\p{N}_\\-.,:@ ]*");

  /**
   * Smallest and largest times and timestamps with the UTC offset: the start values of MAX and MIN aggregations.
   */
  public static final OffsetTime DEFAULT_MIN_OFFSETTIME_WITH_UTC_TIMEZONE = OffsetTime.of(LocalTime.MIN, ZoneOffset.UTC);

  /**
   * LocalTime.MAX is 23:59:59.999999999, later than any stored millisecond time.
   */
  public static final OffsetTime DEFAULT_MAX_OFFSETTIME_WITH_UTC_TIMEZONE = OffsetTime.of(LocalTime.MAX, ZoneOffset.UTC);

  /**
   * Years of ±999,999,999 exceed a long of milliseconds, so toEpochMilli on these values throws
   * ArithmeticException. Keep them as objects.
   */
  public static final OffsetDateTime DEFAULT_MIN_OFFSETDATETIME_WITH_UTC_TIMEZONE =
      OffsetDateTime.of(LocalDate.MIN, LocalTime.MIN, ZoneOffset.UTC);

  public static final OffsetDateTime DEFAULT_MAX_OFFSETDATETIME_WITH_UTC_TIMEZONE =
      OffsetDateTime.of(LocalDate.MAX, LocalTime.MAX, ZoneOffset.UTC);

  private Constants() {
  }
}
