/*
 * Pins the text forms of the five temporal property types and the packed int or long values they
 * are stored as, by parsing, formatting and round-tripping fixed values. The timestamp lies in
 * 1969, so its millisecond value is negative and field extraction is checked before the epoch. The
 * -05:30 offset checks an offset west of UTC that is not a whole number of hours.
 */
package oracle.pgx.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.util.Date;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.TemporalTypeUtils;
import org.junit.jupiter.api.Test;

/**
 * Parsing and formatting of the temporal property types, and the int/long encodings the temporal properties store
 * (the encodings are taken the way runtime.property.impl's LocalDate/Time/Timestamp/...Property write them, since
 * those classes are not in the build yet).
 */
class TemporalTypesTest {

  private static final LocalDateTime TIMESTAMP = LocalDateTime.of(1969, 7, 20, 20, 17, 40, 123_000_000);
  private static final ZoneOffset OFFSET = ZoneOffset.ofHoursMinutes(-5, -30);

  @Test
  void parseTemporalParsesEachTemporalTypeAndFormatsBack() throws GmParseException {
    assertEquals(LocalDate.of(2020, 2, 29), PropertyType.parseTemporal("2020-02-29", PropertyType.LOCAL_DATE));
    assertEquals(LocalTime.of(13, 45, 1), PropertyType.parseTemporal("13:45:01", PropertyType.TIME));
    assertEquals(TIMESTAMP, PropertyType.parseTemporal("1969-07-20T20:17:40.123", PropertyType.TIMESTAMP));
    OffsetTime offsetTime = (OffsetTime) PropertyType.parseTemporal("13:45+02:00", PropertyType.TIME_WITH_TIMEZONE);
    assertEquals(OffsetTime.of(13, 45, 0, 0, ZoneOffset.ofHours(2)), offsetTime);
    OffsetDateTime offsetDateTime = (OffsetDateTime) PropertyType.parseTemporal("1969-07-20T20:17:40.123-05:30",
        PropertyType.TIMESTAMP_WITH_TIMEZONE);
    assertEquals(OffsetDateTime.of(TIMESTAMP, OFFSET), offsetDateTime);

    assertEquals("2020-02-29", TemporalTypeUtils.formatLocalDate(LocalDate.of(2020, 2, 29)));
    assertEquals("13:45:01", TemporalTypeUtils.formatTime(LocalTime.of(13, 45, 1)));
    assertEquals("1969-07-20T20:17:40.123", TemporalTypeUtils.formatTimestamp(TIMESTAMP));
    // The parsed text had no seconds, yet the formatted text shows :00, so the seconds are written
    // even when the input left them out.
    assertEquals("13:45:00+02:00", TemporalTypeUtils.formatTimeWithTimezone(offsetTime));
    assertEquals("1969-07-20T20:17:40.123-05:30", TemporalTypeUtils.formatTimestampWithTimezone(offsetDateTime));
  }

  @Test
  void malformedOrWrongTypeTemporalTextsAreParseErrors() {
    // February 30 does not exist, a TIME rejects an offset, a TIME_WITH_TIMEZONE requires one, and
    // parseDate does not accept the dotted day-first form.
    assertThrows(GmParseException.class, () -> PropertyType.parseTemporal("2020-02-30", PropertyType.LOCAL_DATE));
    assertThrows(GmParseException.class, () -> PropertyType.parseTemporal("13:45+02:00", PropertyType.TIME));
    assertThrows(GmParseException.class, () -> PropertyType.parseTemporal("13:45", PropertyType.TIME_WITH_TIMEZONE));
    assertThrows(GmParseException.class, () -> PropertyType.parseDate("20.01.2020"));
  }

  @Test
  void dateParsesWithOrWithoutTimeAndFormatsInTheDefaultPattern() throws GmParseException {
    Date date = PropertyType.parseDate("2020-01-31 10:15:30");
    // Reading the Date's milliseconds back as a UTC timestamp gives the same wall time, so
    // parseDate reads its text as a UTC wall time.
    assertEquals(LocalDateTime.of(2020, 1, 31, 10, 15, 30), TemporalTypeUtils.parseTimestamp(date.getTime()));
    // formatDate writes three millisecond digits, here .000, and its output parses back to an
    // equal Date; a date with no time parses as midnight.
    assertEquals("2020-01-31 10:15:30.000", PropertyType.formatDate(date));
    assertEquals(date, PropertyType.parseDate(PropertyType.formatDate(date)));
    assertEquals(PropertyType.parseDate("2020-01-31 00:00:00"), PropertyType.parseDate("2020-01-31"));
  }

  @Test
  void typeNamesParseInTheFormsCallersUse() {
    // Type names are accepted with spaces or underscores, in upper or lower case, in their toKey
    // form and by the alias int; an unknown name such as decimal throws.
    assertEquals(PropertyType.TIME_WITH_TIMEZONE, PropertyType.parsePropertyType("TIME WITH TIME ZONE"));
    assertEquals(PropertyType.TIMESTAMP_WITH_TIMEZONE, PropertyType.parsePropertyType("timestamp_with_timezone"));
    assertEquals(PropertyType.LOCAL_DATE, PropertyType.parsePropertyType(PropertyType.LOCAL_DATE.toKey()));
    assertEquals(PropertyType.INTEGER, PropertyType.parsePropertyType("int"));
    assertThrows(IllegalArgumentException.class, () -> PropertyType.parsePropertyType("decimal"));
    assertEquals(PropertyType.TIMESTAMP, PropertyType.getTypeFor(LocalDateTime.class));
  }

  @Test
  void encodingsRoundTripAsThePropertiesStoreThem() {
    // LocalDateProperty: int days since the epoch
    LocalDate date = LocalDate.of(1969, 12, 31);
    // 1969-12-31 is the day before the epoch, so the stored int is -1 and the year, month and day
    // are recovered from a negative count.
    int days = (int) date.getLong(ChronoField.EPOCH_DAY);
    assertEquals(-1, days);
    assertEquals(date, TemporalTypeUtils.parseLocalDate(days));
    assertEquals(1969, TemporalTypeUtils.getYearFromLocalDate(days));
    assertEquals(12, TemporalTypeUtils.getMonthFromLocalDate(days));
    assertEquals(31, TemporalTypeUtils.getDayFromLocalDate(days));

    // TimeProperty: int milliseconds of the day
    LocalTime time = LocalTime.of(23, 59, 12, 500_000_000);
    // 23:59:12.5 is 23 * 3,600,000 + 59 * 60,000 + 12,500 = 86,352,500 milliseconds of the day.
    int millisOfDay = time.get(ChronoField.MILLI_OF_DAY);
    assertEquals(time, TemporalTypeUtils.parseTimeFromMillis(millisOfDay));
    assertEquals(23, TemporalTypeUtils.getHourFromLocalTime(millisOfDay));
    assertEquals(59, TemporalTypeUtils.getMinuteFromLocalTime(millisOfDay));
    // The micro getter returns the seconds within the minute, with their fraction, in
    // microseconds: 12.5 s gives 12,500,000.
    assertEquals(12_500_000, TemporalTypeUtils.getMicroFromLocalTime(millisOfDay));

    // TimestampProperty: long milliseconds, the date-time read as UTC (before 1970 too)
    long millis = TemporalTypeUtils.getMillisFromTimestamp(TIMESTAMP);
    assertEquals(TIMESTAMP.toInstant(ZoneOffset.UTC).toEpochMilli(), millis);
    assertEquals(TIMESTAMP, TemporalTypeUtils.parseTimestamp(millis));
    assertEquals(1969, TemporalTypeUtils.getYearFromTimestamp(millis));
    assertEquals(7, TemporalTypeUtils.getMonthFromTimestamp(millis));
    assertEquals(20, TemporalTypeUtils.getDayFromTimestamp(millis));
    assertEquals(20, TemporalTypeUtils.getHourFromTimestamp(millis));
    assertEquals(17, TemporalTypeUtils.getMinuteFromTimestamp(millis));
    // In the same way, 40.123 seconds into the minute give 40,123,000 microseconds.
    assertEquals(40_123_000, TemporalTypeUtils.getMicroFromTimestamp(millis));

    // TimeWithTimezoneProperty and TimestampWithTimezoneProperty: the local part plus the offset in seconds
    OffsetTime offsetTime = OffsetTime.of(time, OFFSET);
    // Both zoned types keep the local value as it is and store the offset apart, here -19,800
    // seconds for -05:30; the timestamp's milliseconds come from its local date-time, not from the
    // instant.
    assertEquals(offsetTime, TemporalTypeUtils.parseTimeWithTimezone(
        offsetTime.get(ChronoField.MILLI_OF_DAY), offsetTime.getOffset().getTotalSeconds()));
    OffsetDateTime offsetDateTime = OffsetDateTime.of(TIMESTAMP, OFFSET);
    assertEquals(offsetDateTime, TemporalTypeUtils.parseTimestampWithTimezone(
        TemporalTypeUtils.getMillisFromTimestamp(offsetDateTime.toLocalDateTime()),
        offsetDateTime.getOffset().getTotalSeconds()));
  }

  @Test
  void timeWithTimezoneNormalizesToUtcAcrossMidnight() {
    // convertTimeWithTimezoneToTime subtracts the offset and wraps the result into one day: 12:00
    // at +7200 s (+02:00) is 10:00 UTC.
    int noon = LocalTime.NOON.get(ChronoField.MILLI_OF_DAY);
    assertEquals(LocalTime.of(10, 0), TemporalTypeUtils.parseTimeFromMillis(
        TemporalTypeUtils.convertTimeWithTimezoneToTime(noon, 7200)));
    // 01:00 at +02:00 is an hour before midnight UTC, so it wraps back to 23:00 instead of going
    // negative.
    int oneAm = LocalTime.of(1, 0).get(ChronoField.MILLI_OF_DAY);
    assertEquals(LocalTime.of(23, 0), TemporalTypeUtils.parseTimeFromMillis(
        TemporalTypeUtils.convertTimeWithTimezoneToTime(oneAm, 7200)));
    // 23:00 at -05:30 adds 5.5 hours to reach 28:30, which wraps forward to 04:30.
    int elevenPm = LocalTime.of(23, 0).get(ChronoField.MILLI_OF_DAY);
    assertEquals(LocalTime.of(4, 30), TemporalTypeUtils.parseTimeFromMillis(
        TemporalTypeUtils.convertTimeWithTimezoneToTime(elevenPm, OFFSET.getTotalSeconds())));
  }
}
