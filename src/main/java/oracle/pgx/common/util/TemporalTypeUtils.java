package oracle.pgx.common.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

/**
 * Conversions between temporal values and the numbers properties store them as:
 * <ul>
 * <li>LOCAL_DATE: int days since 1970-01-01;</li>
 * <li>TIME: int milliseconds since midnight (0 to 86,399,999);</li>
 * <li>TIMESTAMP: long milliseconds since 1970-01-01T00:00, the date-time read as UTC;</li>
 * <li>TIME_WITH_TIMEZONE: the local time as TIME plus an int offset in seconds;</li>
 * <li>TIMESTAMP_WITH_TIMEZONE: the local date-time as TIMESTAMP plus an int offset in seconds.</li>
 * </ul>
 * Precision below milliseconds is dropped.
 */
public final class TemporalTypeUtils {

  /**
   * 86,400,000 ms.
   */
  private static final long MILLIS_PER_DAY = TimeUnit.DAYS.toMillis(1);

  private TemporalTypeUtils() {
  }

  public static LocalDate parseLocalDate(int daysSinceEpoch) {
    return LocalDate.ofEpochDay(daysSinceEpoch);
  }

  public static LocalTime parseTimeFromMillis(int millisOfDay) {
    // Values outside 0 to 86,399,999, negative ones included, make ofNanoOfDay throw
    // DateTimeException.
    return LocalTime.ofNanoOfDay(TimeUnit.MILLISECONDS.toNanos(millisOfDay));
  }

  public static LocalDateTime parseTimestamp(long millisSinceEpoch) {
    // floorDiv and floorMod keep the nanos in range before 1970. -1 ms gives second -1 and
    // 999,000,000 nanos, i.e. 1969-12-31T23:59:59.999. Plain / and % would give a negative nano,
    // which ofEpochSecond rejects.
    long seconds = Math.floorDiv(millisSinceEpoch, 1000L);
    int nanos = (int) TimeUnit.MILLISECONDS.toNanos(Math.floorMod(millisSinceEpoch, 1000L));
    return LocalDateTime.ofEpochSecond(seconds, nanos, ZoneOffset.UTC);
  }

  public static OffsetTime parseTimeWithTimezone(int millisOfDay, int offsetSeconds) {
    // ZoneOffset.ofTotalSeconds accepts only -64,800 to 64,800 seconds (±18:00).
    return OffsetTime.of(parseTimeFromMillis(millisOfDay), ZoneOffset.ofTotalSeconds(offsetSeconds));
  }

  public static OffsetDateTime parseTimestampWithTimezone(long millisSinceEpoch, int offsetSeconds) {
    return OffsetDateTime.of(parseTimestamp(millisSinceEpoch), ZoneOffset.ofTotalSeconds(offsetSeconds));
  }

  /**
   * @return the milliseconds since 1970-01-01T00:00 of the date-time read as UTC
   */
  public static long getMillisFromTimestamp(LocalDateTime timestamp) {
    // Precision below a millisecond is dropped.
    return timestamp.toInstant(ZoneOffset.UTC).toEpochMilli();
  }

  /**
   * @return the time of day in UTC, as milliseconds since midnight, of a local time with the given offset; e.g.
   *     12:00 at +02:00 gives 10:00
   */
  public static int convertTimeWithTimezoneToTime(int millisOfDay, int offsetSeconds) {
    // Example: 12:00 is 43,200,000 ms and +02:00 is 7,200,000 ms, giving 36,000,000 ms, i.e.
    // 10:00. floorMod wraps the result into one day, e.g. 01:00 at +02:00 gives -3,600,000, i.e.
    // 82,800,000 = 23:00. The subtraction is done in long.
    return (int) Math.floorMod(millisOfDay - TimeUnit.SECONDS.toMillis(offsetSeconds), MILLIS_PER_DAY);
  }

  public static String formatLocalDate(LocalDate date) {
    return DateTimeFormatter.ISO_LOCAL_DATE.format(date);
  }

  public static String formatTime(LocalTime time) {
    // Seconds are always printed, the fraction only when it is non-zero: 13:45 gives "13:45:00",
    // and 13:45:12.5 gives "13:45:12.5".
    return DateTimeFormatter.ISO_LOCAL_TIME.format(time);
  }

  public static String formatTimestamp(LocalDateTime timestamp) {
    return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(timestamp);
  }

  public static String formatTimeWithTimezone(OffsetTime time) {
    return DateTimeFormatter.ISO_OFFSET_TIME.format(time);
  }

  public static String formatTimestampWithTimezone(OffsetDateTime timestamp) {
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(timestamp);
  }

  public static int getYearFromLocalDate(int localDate) {
    return parseLocalDate(localDate).getYear();
  }

  public static int getMonthFromLocalDate(int localDate) {
    return parseLocalDate(localDate).getMonthValue();
  }

  public static int getDayFromLocalDate(int localDate) {
    return parseLocalDate(localDate).getDayOfMonth();
  }

  public static int getYearFromTimestamp(long timestamp) {
    return parseTimestamp(timestamp).getYear();
  }

  public static int getMonthFromTimestamp(long timestamp) {
    return parseTimestamp(timestamp).getMonthValue();
  }

  public static int getDayFromTimestamp(long timestamp) {
    return parseTimestamp(timestamp).getDayOfMonth();
  }

  public static int getHourFromLocalTime(int localTime) {
    return parseTimeFromMillis(localTime).getHour();
  }

  public static int getMinuteFromLocalTime(int localTime) {
    return parseTimeFromMillis(localTime).getMinute();
  }

  /**
   * @return the seconds and their fraction within the minute, in microseconds (e.g. 12.5 s gives 12,500,000)
   */
  public static int getMicroFromLocalTime(int localTime) {
    // Example: 612,500 ms gives 12,500 ms within the minute, i.e. 12,500,000 µs. The largest
    // result, 59,999,000, fits an int.
    return (int) TimeUnit.MILLISECONDS.toMicros(localTime % TimeUnit.MINUTES.toMillis(1));
  }

  public static int getHourFromTimestamp(long timestamp) {
    return parseTimestamp(timestamp).getHour();
  }

  public static int getMinuteFromTimestamp(long timestamp) {
    return parseTimestamp(timestamp).getMinute();
  }

  /**
   * @return the seconds and their fraction within the minute, in microseconds
   */
  public static int getMicroFromTimestamp(long timestamp) {
    // floorMod keeps times before 1970 correct: -1 ms gives 59,999 ms, i.e. 59,999,000 µs for
    // second 59.999 of 1969-12-31T23:59.
    return (int) TimeUnit.MILLISECONDS.toMicros(Math.floorMod(timestamp, TimeUnit.MINUTES.toMillis(1)));
  }
}
