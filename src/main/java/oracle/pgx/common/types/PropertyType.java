package oracle.pgx.common.types;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.GmParseException;
import oracle.pgx.common.util.ErrorMessages;

/**
 * Types of vertex and edge properties.
 */
public enum PropertyType {
  /**
   * Each default is one shared instance. The DATE default is a mutable Date, so a caller must copy
   * it before changing it.
   */
  INTEGER(Integer.class, 0),
  LONG(Long.class, 0L),
  FLOAT(Float.class, 0.0f),
  DOUBLE(Double.class, 0.0d),
  BOOLEAN(Boolean.class, false),
  STRING(String.class, ""),
  DATE(Date.class, new Date(0L)),
  LOCAL_DATE(LocalDate.class, LocalDate.ofEpochDay(0)),
  TIME(LocalTime.class, LocalTime.MIDNIGHT),
  TIMESTAMP(LocalDateTime.class, LocalDateTime.of(LocalDate.ofEpochDay(0), LocalTime.MIDNIGHT)),
  TIME_WITH_TIMEZONE(OffsetTime.class, OffsetTime.of(LocalTime.MIDNIGHT, ZoneOffset.UTC)),
  TIMESTAMP_WITH_TIMEZONE(OffsetDateTime.class,
      OffsetDateTime.of(LocalDate.ofEpochDay(0), LocalTime.MIDNIGHT, ZoneOffset.UTC)),
  POINT2D(Point2D.class, new Point2D(0.0, 0.0)),
  /**
   * RO_STRING_SET and LONG_SET share Set.class. getTypeFor skips LONG_SET, so any Set maps to
   * RO_STRING_SET.
   */
  RO_STRING_SET(Set.class, Collections.emptySet()),
  LONG_SET(Set.class, Collections.emptySet()),
  // vertices are stored as their keys, whose type depends on the graph
  VERTEX(Object.class, null),
  // edges are stored as their ids
  EDGE(Long.class, Edge.NO_EDGE),
  SPARSE(Object.class, null);

  /**
   * The pattern of {@link #getDefaultDateFormat()}.
   */
  private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

  // accepted by parseDate besides the default pattern
  private static final String[] DATE_PATTERNS = {DEFAULT_DATE_FORMAT, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

  private final Class<?> typeClass;
  private final Object defaultValue;

  PropertyType(Class<?> typeClass, Object defaultValue) {
    this.typeClass = typeClass;
    this.defaultValue = defaultValue;
  }

  public Class<?> getTypeClass() {
    return typeClass;
  }

  /**
   * @return the boxed value a property of this type holds where no value was given
   */
  public Object getDefaultValue() {
    return defaultValue;
  }

  public boolean isNodeOrEdge() {
    return this == VERTEX || this == EDGE;
  }

  /**
   * @return the name of this type in configurations, e.g. "local_date"
   */
  public String toKey() {
    // Locale.ROOT keeps the keys independent of the default locale. Under Turkish rules, "I" would
    // lower to a dotless i.
    return name().toLowerCase(Locale.ROOT);
  }

  /**
   * @return the value type (not VERTEX, EDGE or SPARSE) whose values are of class {@code c}
   * @throws IllegalArgumentException if no property type holds values of that class
   */
  public static PropertyType getTypeFor(Class<?> c) {
    for (PropertyType type : values()) {
      // VERTEX and SPARSE have Object.class. Without this skip, they would match every class not
      // matched earlier, and nothing would throw.
      if (type.isNodeOrEdge() || type == SPARSE || type == LONG_SET) {
        continue;
      }
      // isAssignableFrom also matches subclasses, e.g. java.sql.Timestamp gives DATE. The first
      // match in declaration order wins.
      if (type.typeClass.isAssignableFrom(c)) {
        return type;
      }
    }
    throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_CLASS", c));
  }

  /**
   * Parses a type name in any case, as a key ("local_date") or with spaces ("time with time zone"); "int",
   * "bool" and "point" are accepted as short names.
   *
   * @throws IllegalArgumentException if the name is not a property type
   */
  public static PropertyType parsePropertyType(String name) {
    // For example, " time with time zone " becomes TIME_WITH_TIME_ZONE and then
    // TIME_WITH_TIMEZONE. Underscores stay, so "local_date" also works. valueOf throws
    // IllegalArgumentException for any other name.
    String normalized = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_")
        .replace("TIME_ZONE", "TIMEZONE");
    switch (normalized) {
      case "INT":
        return INTEGER;
      case "BOOL":
        return BOOLEAN;
      case "POINT":
        return POINT2D;
      default:
        return valueOf(normalized);
    }
  }

  /**
   * Parses "true", "y", "yes", "1" as true and "false", "n", "no", "0" as false, in any case.
   *
   * @throws IllegalArgumentException for any other string
   */
  public static boolean parseBoolean(String s) {
    // The input is trimmed, so " Yes " is true. A null string throws NullPointerException instead
    // of IllegalArgumentException.
    switch (s.trim().toLowerCase(Locale.ROOT)) {
      case "true":
      case "y":
      case "yes":
      case "1":
        return true;
      case "false":
      case "n":
      case "no":
      case "0":
        return false;
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("ILLEGAL_BOOLEAN_STRING", s));
    }
  }

  /**
   * @return a new date format with the default pattern, in UTC (a DateFormat is not thread safe)
   */
  public static DateFormat getDefaultDateFormat() {
    return createDateFormat(DEFAULT_DATE_FORMAT);
  }

  private static DateFormat createDateFormat(String pattern) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
    // UTC makes the same text parse to the same instant whatever the default zone of the JVM is.
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Non-lenient: an out-of-range field such as month 13 fails instead of rolling over into the
    // next year.
    format.setLenient(false);
    return format;
  }

  /**
   * Parses a date in the default pattern, or without milliseconds, or without the time of day.
   */
  public static Date parseDate(String s) throws GmParseException {
    String trimmed = s.trim();
    // Each pattern must consume the whole text, so the order of the patterns does not change which
    // date is returned.
    for (String pattern : DATE_PATTERNS) {
      // A fresh format is made for every pattern and call, since a SimpleDateFormat keeps mutable
      // parse state.
      ParsePosition position = new ParsePosition(0);
      Date date = createDateFormat(pattern).parse(trimmed, position);
      // This overload returns null instead of throwing and may stop early. Requiring the index to
      // reach the end rejects trailing text such as "2020-01-31x".
      if (date != null && position.getIndex() == trimmed.length()) {
        return date;
      }
    }
    throw new GmParseException(ErrorMessages.getMessage("ILLEGAL_DATE_STRING", s));
  }

  /**
   * Formats a date in the default pattern.
   */
  public static String formatDate(Date date) {
    // The output always has milliseconds, e.g. new Date(0) gives "1970-01-01 00:00:00.000".
    return getDefaultDateFormat().format(date);
  }

  /**
   * Parses an ISO-8601 text (e.g. "2020-01-31", "13:45:00", "2020-01-31T13:45:00", "13:45:00+02:00",
   * "2020-01-31T13:45:00+02:00") as a value of the given temporal type (not DATE: see {@link #parseDate}).
   *
   * @return a LocalDate, LocalTime, LocalDateTime, OffsetTime or OffsetDateTime
   */
  public static Object parseTemporal(String s, PropertyType type) throws GmParseException {
    String trimmed = s.trim();
    try {
      switch (type) {
        case LOCAL_DATE:
          return LocalDate.parse(trimmed);
        case TIME:
          return LocalTime.parse(trimmed);
        case TIMESTAMP:
          return LocalDateTime.parse(trimmed);
        case TIME_WITH_TIMEZONE:
          return OffsetTime.parse(trimmed);
        case TIMESTAMP_WITH_TIMEZONE:
          // OffsetDateTime.parse requires an offset, so "2020-01-31T13:45:00" alone fails here.
          return OffsetDateTime.parse(trimmed);
        default:
          // The catch below handles only parse failures. This IllegalArgumentException for a
          // non-temporal type passes through unchanged.
          throw new IllegalArgumentException(ErrorMessages.getMessage("NOT_A_TEMPORAL_TYPE", type));
      }
    } catch (DateTimeParseException e) {
      throw new GmParseException(ErrorMessages.getMessage("ILLEGAL_TEMPORAL_STRING", s, type));
    }
  }
}
