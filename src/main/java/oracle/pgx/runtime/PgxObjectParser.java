/*
 * Converts raw property values from a loader (strings, boxed numbers, booleans, timestamps, sets)
 * into the Java value a PGX property expects, falling back to the property's default when a value
 * cannot be used. parse picks a typed parseToX method from the configured property type, or from
 * the graph's vertex id type for VERTEX properties. Each parseToX reports either a conversion
 * (value accepted after changing type) or a mismatch (value rejected) to onMismatchHandling, which
 * applies the ErrorHandlingConfig policy for that category: stay silent, log, log once, or throw
 * LoaderException. Temporal parsers read dateFormat or dateTimeFormats, so those must be set
 * first; parse sets them itself from GraphConfig, but direct callers of the typed methods must
 * call the setters.
 */
package oracle.pgx.runtime;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.regex.Matcher;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.PgxSensitiveDataLogger;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphErrorHandlingConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.OnMismatch;
import oracle.pgx.runtime.delta.DeltaUpdateException;
import oracle.pgx.runtime.string.StringPool;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains helper code for parsing PGX property values.
 */
public final class PgxObjectParser {
  /**
   * 24 hours is 86,400,000 ms; parseToLocalTime uses it as the upper bound for a Timestamp read as
   * a time of day.
   */
  private static final long MILLISECONDS_PER_DAY = TimeUnit.HOURS.toMillis(24);
  /**
   * Used as the regex for String.split in parseToPoint2D, so exactly one space separates the
   * coordinates; "1.5  2.5" with two spaces splits into three parts and is rejected.
   */
  private static final String SPATIAL_SEPARATOR = Matcher.quoteReplacement(" ");

  /**
   * Possible error handling configuration options for parsing.
   */
  public static class ErrorHandlingConfig {
    /**
     * Policies for conversions that succeed after a type change, for rejected values, and for
     * vector length differences.
     */
    OnMismatch onPropConversion;
    OnMismatch onTypeMismatch;
    OnMismatch onVectorLengthMismatch;

    /**
     * Null unless the matching policy is LOG_WARN_ONCE; set to true by the first warning logged
     * for that category.
     */
    AtomicBoolean loggedTypeConversion;
    AtomicBoolean loggedTypeMismatch;
    AtomicBoolean loggedVectorLengthMismatch;

    /**
     * Creates a ErrorHandlingConfig instance from the specified GraphErrorHandlingConfig
     *
     * @param graphErrorHandlingConfig
     *        the GraphErrorHandlingConfig instance to use for initialization
     * @return a new ErrorHandlingConfig instance
     */
    public static ErrorHandlingConfig createGraphErrorHandlingConfig(
        GraphErrorHandlingConfig graphErrorHandlingConfig) {
      // A null argument is replaced by the defaults parsed from an empty map, the same ones
      // createDefaultGraphErrorHandlingConfig uses.
      if (graphErrorHandlingConfig == null) {
        graphErrorHandlingConfig = GraphErrorHandlingConfig.parse(Collections.emptyMap(), true,
            null);
      }

      ErrorHandlingConfig config = new ErrorHandlingConfig();

      config.onPropConversion = graphErrorHandlingConfig.getOnPropConversion();
      config.onTypeMismatch = graphErrorHandlingConfig.getOnTypeMismatch();
      config.onVectorLengthMismatch = graphErrorHandlingConfig.getOnVectorLengthMismatch();

      // A flag is needed only for LOG_WARN_ONCE; other policies never read it.
      if (config.onPropConversion == OnMismatch.LOG_WARN_ONCE) {
        config.loggedTypeConversion = new AtomicBoolean();
      }
      if (config.onTypeMismatch == OnMismatch.LOG_WARN_ONCE) {
        config.loggedTypeMismatch = new AtomicBoolean();
      }
      if (config.onVectorLengthMismatch == OnMismatch.LOG_WARN_ONCE) {
        config.loggedVectorLengthMismatch = new AtomicBoolean();
      }

      return config;
    }

    /**
     * Creates a ErrorHandlingConfig instance from the specified GraphErrorHandlingConfig, except
     * that its onPropConversion configuration is set to silent.
     *
     * @param graphErrorHandlingConfig
     *        the GraphErrorHandlingConfig instance to use for initialization
     * @return a new ErrorHandlingConfig instance
     */
    public static ErrorHandlingConfig createSilentGraphErrorHandlingConfig(
        GraphErrorHandlingConfig graphErrorHandlingConfig) {
      // The argument is dereferenced directly here, so it must be non-null. No
      // loggedTypeConversion flag is made because a SILENT policy returns before any flag is read.
      ErrorHandlingConfig config = new ErrorHandlingConfig();

      config.onPropConversion = OnMismatch.SILENT;
      config.onTypeMismatch = graphErrorHandlingConfig.getOnTypeMismatch();
      config.onVectorLengthMismatch = graphErrorHandlingConfig.getOnVectorLengthMismatch();

      if (config.onTypeMismatch == OnMismatch.LOG_WARN_ONCE) {
        config.loggedTypeMismatch = new AtomicBoolean();
      }
      if (config.onVectorLengthMismatch == OnMismatch.LOG_WARN_ONCE) {
        config.loggedVectorLengthMismatch = new AtomicBoolean();
      }

      return config;
    }

    /**
     * Returns a ErrorHandlingConfig instance with default configurations.
     *
     * @return a new ErrorHandlingConfig instance
     */
    public static ErrorHandlingConfig createDefaultGraphErrorHandlingConfig() {
      // Same result as passing null to createGraphErrorHandlingConfig.
      return createGraphErrorHandlingConfig(
          GraphErrorHandlingConfig.parse(Collections.emptyMap(), true, null));
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(PgxObjectParser.class);

  /**
   * Used as the first argument of every log and error message, so messages name the property.
   */
  private final String propertyName;
  private final ErrorHandlingConfig errorHandlingConfig;
  /**
   * Supplies the fallback value each parseToX returns when the input is rejected and the policy
   * does not throw.
   */
  private final UnboxedDefaultValue defaultValue;
  /**
   * propertyType and graphConfig are set only through the constructor taking a GraphConfig; parse
   * reads both, so parse needs a parser built that way.
   */
  private PropertyType propertyType;
  private GraphConfig graphConfig;
  /**
   * Formats tried in list order by tryParseStringTemporalValue; parse replaces this list on every
   * temporal call.
   */
  private List<DateTimeFormatter> dateTimeFormats;
  private DateFormat dateFormat;

  /**
   * Leaves propertyType and graphConfig null, so only the typed parseToX methods can be used on
   * such a parser, after any format setters they need.
   */
  public PgxObjectParser(String propertyName, UnboxedDefaultValue defaultValue,
      ErrorHandlingConfig errorHandlingConfig) {
    this.propertyName = propertyName;
    this.defaultValue = defaultValue;
    this.errorHandlingConfig = errorHandlingConfig;
  }

  /**
   * Delegates to the private constructor, which builds the default value and the error policy from
   * the property and graph settings; graphConfig is then stored for parse.
   */
  public PgxObjectParser(GraphPropertyConfig propertyConfig, GraphConfig graphConfig) {
    this(propertyConfig.getName(),
        propertyConfig.getType(),
        graphConfig.getVertexIdType(),
        propertyConfig.getParsedDefaultValue(),
        graphConfig.getErrorHandling());
    this.graphConfig = graphConfig;
  }

  private PgxObjectParser(String propertyName, PropertyType propertyType, IdType vertexKeyType,
      Object propertyDefault, GraphErrorHandlingConfig errorHandlingConfig) {
    this(
        propertyName,
        new UnboxedDefaultValue(propertyType, vertexKeyType, propertyDefault),
        ErrorHandlingConfig.createGraphErrorHandlingConfig(errorHandlingConfig)
    );
    this.propertyType = propertyType;
  }

  public void setDateFormat(DateFormat dateFormat) {
    this.dateFormat = dateFormat;
  }

  public void setDateTimeFormats(List<DateTimeFormatter> dateTimeFormats) {
    this.dateTimeFormats = dateTimeFormats;
  }

  /**
   * Rewraps the checked LoaderException as a DeltaUpdateException for callers that cannot declare
   * checked exceptions.
   */
  public Object parseWithoutException(Object o) {
    try {
      return parse(o);
    } catch (LoaderException e) {
      throw new DeltaUpdateException(e);
    }
  }

  /**
   * The vertex id type is read before the branch, so graphConfig must be non-null even for
   * non-vertex properties.
   */
  public Object parse(Object o) throws LoaderException {
    final IdType vertexKeyType = graphConfig.getVertexIdType();
    // A VERTEX property holds a vertex key, so its Java type follows the graph's vertex id type,
    // not the property type.
    if (propertyType == PropertyType.VERTEX) {
      switch (vertexKeyType) {
        case INTEGER:
          return this.parseToInt(o);
        case LONG:
          return this.parseToLong(o);
        case STRING:
          return this.parseToString(o);
        default:
          throw new UnsupportedOperationException(
              ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", vertexKeyType));
      }
    } else { // edges are parsed as long
      switch (propertyType) {
        case INTEGER:
          return this.parseToInt(o);
        case LONG:
        case EDGE: {
          return parseToLong(o);
        }
        case FLOAT: {
          return parseToFloat(o);
        }
        case DOUBLE: {
          return parseToDouble(o);
        }
        case BOOLEAN: {
          return parseToBoolean(o);
        }
        case STRING: {
          return this.parseToString(o);
        }
        // Each temporal case installs fresh formats from the graph configuration before
        // delegating, because the parseToX methods read the format fields and do not create them.
        case DATE: {
          this.setDateFormat(this.graphConfig.createDateFormat());
          return this.parseToDate(o);
        }
        case LOCAL_DATE: {
          this.setDateTimeFormats(this.graphConfig.createLocalDateFormat());
          return parseToLocalDate(o);
        }
        case TIME: {
          this.setDateTimeFormats(this.graphConfig.createTimeFormat());
          return parseToLocalTime(o);
        }
        case TIMESTAMP: {
          this.setDateTimeFormats(this.graphConfig.createTimestampFormat());
          return parseToLocalDateTime(o);
        }
        case TIME_WITH_TIMEZONE: {
          this.setDateTimeFormats(this.graphConfig.createTimeWithTimezoneFormat());
          return parseToOffsetTime(o);
        }
        case TIMESTAMP_WITH_TIMEZONE: {
          this.setDateTimeFormats(this.graphConfig.createTimestampWithTimezoneFormat());
          return parseToOffsetDateTime(o);
        }
        case RO_STRING_SET: {
          return this.parseToStringSet(o, false, null); // no string pool is used here
        }
        case POINT2D: {
          return this.parseToPoint2D(o);
        }
        default:
          throw new IllegalArgumentException(
              ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", propertyType));
      }
    }
  }

  public boolean parseToBoolean(Object o) throws LoaderException {
    return parseToBoolean(o, EMPTY_LINE_NUMBER);
  }

  /**
   * Boolean input returns with no report. The accepted strings are "true", "Y" and "1" for true
   * and "false", "N" and "0" for false, letters matched case-insensitively; "yes" or " 1" is a
   * mismatch and yields the default.
   */
  public boolean parseToBoolean(Object o, long lineNumber) throws LoaderException {
    if (o instanceof Boolean) {
      return (Boolean) o;
    } else if (o instanceof String) {
      String s = (String) o;
      if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("Y") || s.equals("1")) {
        onTypeConversion(Boolean.class, String.class, o, lineNumber);
        return true;
      } else if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("N") || s.equals("0")) {
        onTypeConversion(Boolean.class, String.class, o, lineNumber);
        return false;
      } else {
        onTypeMismatch(Boolean.class, String.class, o, lineNumber);
        return defaultValue.getBoolean();
      }
    } else if (o instanceof Number) {
      // intValue truncates and narrows before the zero test: 0.5 becomes 0 and gives false, and
      // Long 4294967296 also narrows to 0 and gives false.
      int boolAsInt = ((Number) o).intValue();
      onTypeConversion(Boolean.class, o.getClass(), o, lineNumber);
      return boolAsInt != 0;
    } else {
      onTypeMismatch(Boolean.class, o.getClass(), o, lineNumber);
      return defaultValue.getBoolean();
    }
  }

  public int parseToInt(Object o) throws LoaderException {
    return parseToInt(o, EMPTY_LINE_NUMBER);
  }

  /**
   * Integer input returns with no report. The conversion is reported only after a successful
   * parse, so under an ERROR policy for conversions even a well-formed string such as "42" throws
   * LoaderException.
   */
  public int parseToInt(Object o, long lineNumber) throws LoaderException {
    if (o instanceof Integer) {
      return (Integer) o;
    } else if (o instanceof String) {
      try {
        // Integer.parseInt does not trim or accept decimals: " 5" and "3.0" both fail and fall to
        // the mismatch branch.
        int i = Integer.parseInt((String) o);

        onTypeConversion(Integer.class, String.class, o, lineNumber);
        return i;
      } catch (NumberFormatException e) {
        onTypeMismatch(Integer.class, o.getClass(), o, lineNumber);
        return defaultValue.getInt();
      }
    } else if (o instanceof Number) {
      onTypeConversion(Integer.class, o.getClass(), o, lineNumber);
      // Narrowing keeps the low 32 bits or truncates: Long 3000000000 becomes -1294967296 and
      // Double 2.9 becomes 2.
      return ((Number) o).intValue();
    } else {
      onTypeMismatch(Integer.class, o.getClass(), o, lineNumber);
      return defaultValue.getInt();
    }
  }

  public long parseToLong(Object o) throws LoaderException {
    return parseToLong(o, EMPTY_LINE_NUMBER);
  }

  /**
   * Works like parseToInt with long as the target.
   */
  public long parseToLong(Object o, long lineNumber) throws LoaderException {
    if (o instanceof Long) {
      return (Long) o;
    } else if (o instanceof String) {
      try {
        long l = Long.parseLong((String) o);

        onTypeConversion(Long.class, String.class, o, lineNumber);
        return l;
      } catch (NumberFormatException e) {
        onTypeMismatch(Long.class, o.getClass(), o, lineNumber);
        return defaultValue.getLong();
      }
    } else if (o instanceof Number) {
      onTypeConversion(Long.class, o.getClass(), o, lineNumber);
      // Double.longValue saturates, so 1e19 becomes Long.MAX_VALUE, and 2.9 becomes 2.
      return ((Number) o).longValue();
    } else {
      onTypeMismatch(Long.class, o.getClass(), o, lineNumber);
      return defaultValue.getLong();
    }
  }

  public float parseToFloat(Object o) throws LoaderException {
    return parseToFloat(o, EMPTY_LINE_NUMBER);
  }

  /**
   * Float.valueOf trims surrounding whitespace and accepts forms such as "1e3", "NaN" and a
   * trailing type suffix, so it takes more strings than the integer parsers.
   */
  public float parseToFloat(Object o, long lineNumber) throws LoaderException {
    if (o instanceof Float) {
      return (Float) o;
    } else if (o instanceof String) {
      try {
        float f = Float.valueOf((String) o);
        onTypeConversion(Float.class, String.class, o, lineNumber);
        return f;
      } catch (NumberFormatException e) {
        onTypeMismatch(Float.class, o.getClass(), o, lineNumber);
        return defaultValue.getFloat();
      }
    } else if (o instanceof Number) {
      onTypeConversion(Float.class, o.getClass(), o, lineNumber);
      // A Double outside float range becomes infinity, and a long loses precision above 2^24.
      return ((Number) o).floatValue();
    } else {
      onTypeMismatch(Float.class, o.getClass(), o, lineNumber);
      return defaultValue.getFloat();
    }
  }

  public double parseToDouble(Object o) throws LoaderException {
    return parseToDouble(o, EMPTY_LINE_NUMBER);
  }

  /**
   * Works like parseToFloat with double as the target.
   */
  public double parseToDouble(Object o, long lineNumber) throws LoaderException {
    if (o instanceof Double) {
      return (Double) o;
    } else if (o instanceof String) {
      try {
        double d = Double.valueOf((String) o);
        onTypeConversion(Double.class, String.class, o, lineNumber);
        return d;
      } catch (NumberFormatException e) {
        onTypeMismatch(Double.class, o.getClass(), o, lineNumber);
        return defaultValue.getDouble();
      }
    } else if (o instanceof Number) {
      onTypeConversion(Double.class, o.getClass(), o, lineNumber);
      return ((Number) o).doubleValue();
    } else {
      onTypeMismatch(Double.class, o.getClass(), o, lineNumber);
      return defaultValue.getDouble();
    }
  }

  public Point2D parseToPoint2D(Object o) throws LoaderException {
    return parseToPoint2D(o, EMPTY_LINE_NUMBER);
  }

  /**
   * Unlike the other typed parsers, a malformed point never falls back to a default: the helper
   * throws LoaderException whatever the error policy is. Any non-Point2D input goes through
   * String.valueOf, so a null input becomes the text "null" and is rejected as wrongly formatted.
   */
  public Point2D parseToPoint2D(Object o, long lineNumber) throws LoaderException {
    if (o instanceof Point2D) {
      return (Point2D) o;
    } else {
      // Resolves to the private String overload, which is more specific than Object, so this is
      // not a recursive call.
      Point2D point2D = this.parseToPoint2D(String.valueOf(o));
      onTypeConversion(Point2D.class, o.getClass(), o, lineNumber);
      return point2D;
    }
  }

  /**
   * The first number is the longitude and the second the latitude: "1.5 2.5" gives longitude 1.5,
   * latitude 2.5.
   */
  private Point2D parseToPoint2D(String unparsedString) throws LoaderException {
    String[] point = unparsedString.split(SPATIAL_SEPARATOR);
    if (point.length != 2) {
      throw new LoaderException(ErrorMessages.getMessage("WRONG_POINT_FORMAT", unparsedString));
    }
    double longitude = tryParseStringPointValue(point[0]);
    double latitude = tryParseStringPointValue(point[1]);
    return new Point2D(longitude, latitude);
  }

  private double tryParseStringPointValue(String unparsedString) throws LoaderException {
    try {
      return Double.parseDouble(unparsedString);
    } catch (NumberFormatException e) {
      throw new LoaderException(ErrorMessages.getMessage(
          "WRONG_POINT_VALUE_TYPE", "\"" + unparsedString + "\""), e);
    }
  }

  public Date parseToDate(Object o) throws LoaderException {
    return parseToDate(o, EMPTY_LINE_NUMBER);
  }

  /**
   * dateFormat must be set first. Integer input is not treated as a Long and goes to the mismatch
   * branch.
   */
  public Date parseToDate(Object o, long lineNumber) throws LoaderException {
    Date dateDefault = defaultValue.getDate();
    if (o instanceof Date) {
      return (Date) o;
    } else if (o instanceof String) {
      try {
        // DateFormat.parse(String) may stop before the end of the text, so trailing characters
        // after a valid date can be accepted.
        Date date = dateFormat.parse((String) o);

        onTypeConversion(Date.class, String.class, o, lineNumber);
        return date;
      } catch (ParseException e) {
        // A parse failure falls under the type mismatch policy and its once-only flag, not the
        // conversion policy.
        onTemporalTypeMismatch(Date.class, (String) o, lineNumber);
        return dateDefault;
      }
    } else if (o instanceof Long) {
      onTypeConversion(Date.class, Long.class, o, lineNumber);
      // A Long is read as milliseconds since the epoch: 86400000 gives 1970-01-02T00:00Z.
      return new Date((Long) o);
    } else {
      onTypeMismatch(Date.class, o.getClass(), o, lineNumber);
      return dateDefault;
    }
  }

  public LocalDate parseToLocalDate(Object o) throws LoaderException {
    return parseToLocalDate(o, EMPTY_LINE_NUMBER);
  }

  /**
   * When no format matches and the mismatch policy does not throw, the helper returns null, which
   * is returned here as is and is still reported as a conversion.
   */
  public LocalDate parseToLocalDate(Object o, long lineNumber) throws LoaderException {
    if (o instanceof LocalDate) {
      return (LocalDate) o;
    } else if (o instanceof String) {
      LocalDate localDate = tryParseStringTemporalValue(LocalDate.class, LocalDate::parse,
          (String) o, lineNumber);
      onTypeConversion(LocalDate.class, String.class, o, lineNumber);
      return localDate;
    } else if (o instanceof Timestamp) {
      long msFromEpoch = ((Timestamp) o).getTime();
      // toDays truncates toward zero and ignores time zones: 90,000,000 ms gives day 1,
      // 1970-01-02, and -1 ms gives day 0, 1970-01-01.
      LocalDate localDate = LocalDate.ofEpochDay(TimeUnit.MILLISECONDS.toDays(msFromEpoch));
      onTypeConversion(LocalDate.class, Timestamp.class, o, lineNumber);
      return localDate;
    } else {
      onTypeMismatch(LocalDate.class, o.getClass(), o, lineNumber);
      return defaultValue.getLocalDate();
    }
  }

  public LocalTime parseToLocalTime(Object o) throws LoaderException {
    return parseToLocalTime(o, EMPTY_LINE_NUMBER);
  }

  public LocalTime parseToLocalTime(Object o, long lineNumber) throws LoaderException {
    if (o instanceof LocalTime) {
      return (LocalTime) o;
    } else if (o instanceof String) {
      LocalTime localTime = tryParseStringTemporalValue(LocalTime.class, LocalTime::parse,
          (String) o, lineNumber);
      onTypeConversion(LocalTime.class, String.class, o, lineNumber);
      return localTime;
    } else if (o instanceof Timestamp) {
      long msFromEpoch = ((Timestamp) o).getTime();
      // A value above one day throws IllegalArgumentException, an unchecked exception that no
      // error policy handles; exactly 86,400,000 passes the check. Values that pass fit in an int,
      // so the cast below keeps them whole.
      if (msFromEpoch > MILLISECONDS_PER_DAY) {
        throw new IllegalArgumentException(
            ErrorMessages.getMessage("TIME_VALUE_OUT_OF_RANGE", String.valueOf(o)));
      }
      LocalTime localTime = TemporalTypeUtils.parseTimeFromMillis((int) msFromEpoch);
      onTypeConversion(LocalTime.class, Timestamp.class, o, lineNumber);
      return localTime;
    } else {
      onTypeMismatch(LocalTime.class, o.getClass(), o, lineNumber);
      return defaultValue.getTime();
    }
  }

  public LocalDateTime parseToLocalDateTime(Object o) throws LoaderException {
    return parseToLocalDateTime(o, EMPTY_LINE_NUMBER);
  }

  /**
   * Follows the same branches as parseToLocalDate, with LocalDateTime formats and
   * TemporalTypeUtils for Timestamp input.
   */
  public LocalDateTime parseToLocalDateTime(Object o, long lineNumber) throws LoaderException {
    if (o instanceof LocalDateTime) {
      return (LocalDateTime) o;
    } else if (o instanceof String) {
      LocalDateTime timestamp = tryParseStringTemporalValue(LocalDateTime.class,
          LocalDateTime::parse, (String) o, lineNumber);
      onTypeConversion(LocalDateTime.class, String.class, o, lineNumber);
      return timestamp;
    } else if (o instanceof Timestamp) {
      long msFromEpoch = ((Timestamp) o).getTime();
      LocalDateTime localDateTime = TemporalTypeUtils.parseTimestamp(msFromEpoch);
      onTypeConversion(LocalDateTime.class, Timestamp.class, o, lineNumber);
      return localDateTime;
    } else {
      onTypeMismatch(LocalDateTime.class, o.getClass(), o, lineNumber);
      return defaultValue.getTimestamp();
    }
  }

  public OffsetTime parseToOffsetTime(Object o) throws LoaderException {
    return parseToOffsetTime(o, EMPTY_LINE_NUMBER);
  }

  public OffsetTime parseToOffsetTime(Object o, long lineNumber) throws LoaderException {
    if (o instanceof OffsetTime) {
      return (OffsetTime) o;
    } else if (o instanceof String) {
      OffsetTime offsetTime = tryParseStringTemporalValue(OffsetTime.class, OffsetTime::parse,
          (String) o, lineNumber);
      onTypeConversion(OffsetTime.class, String.class, o, lineNumber);
      return offsetTime;
    } else if (o instanceof Timestamp) {
      // Timestamp.toLocalDateTime uses the JVM default time zone; the wall-clock time is then
      // labelled +00:00 without shifting, so epoch 0 in a +02:00 zone gives 02:00Z.
      LocalTime localTime = ((Timestamp) o).toLocalDateTime().toLocalTime();
      OffsetTime offsetTime = OffsetTime.of(localTime, ZoneOffset.UTC);
      onTypeConversion(OffsetTime.class, Timestamp.class, o, lineNumber);
      return offsetTime;
    } else {
      onTypeMismatch(OffsetTime.class, o.getClass(), o, lineNumber);
      return defaultValue.getTimeWithTimezone();
    }
  }

  public OffsetDateTime parseToOffsetDateTime(Object o) throws LoaderException {
    return parseToOffsetDateTime(o, EMPTY_LINE_NUMBER);
  }

  public OffsetDateTime parseToOffsetDateTime(Object o, long lineNumber) throws LoaderException {
    if (o instanceof OffsetDateTime) {
      return (OffsetDateTime) o;
    } else if (o instanceof String) {
      OffsetDateTime offsetTimestamp = tryParseStringTemporalValue(OffsetDateTime.class,
          OffsetDateTime::parse, (String) o, lineNumber);
      onTypeConversion(OffsetDateTime.class, String.class, o, lineNumber);
      return offsetTimestamp;
    } else if (o instanceof Timestamp) {
      // As in parseToOffsetTime, the default-zone wall-clock date and time get a +00:00 offset
      // without conversion.
      LocalDateTime localDateTime = ((Timestamp) o).toLocalDateTime();
      OffsetDateTime offsetTimestamp = OffsetDateTime.of(localDateTime, ZoneOffset.UTC);
      onTypeConversion(OffsetDateTime.class, Timestamp.class, o, lineNumber);
      return offsetTimestamp;
    } else {
      onTypeMismatch(OffsetDateTime.class, o.getClass(), o, lineNumber);
      return defaultValue.getTimestampWithTimezone();
    }
  }

  /**
   * Tries each formatter in list order and returns the first success, so when several patterns
   * match the same text the earlier one decides the value. An empty list always ends in a
   * mismatch; a null list throws NullPointerException.
   */
  private <T> T tryParseStringTemporalValue(Class<T> clazz,
      BiFunction<String, DateTimeFormatter, T> dateTimeParser, String unparsedString,
      long lineNumber) throws LoaderException {
    for (DateTimeFormatter dateTimeFormat : dateTimeFormats) {
      try {
        return dateTimeParser.apply(unparsedString, dateTimeFormat);
      } catch (DateTimeParseException ignore) {
      }
    }
    // Under an ERROR policy this throws; otherwise it logs or stays silent, and the caller
    // receives null.
    onTemporalTypeMismatch(clazz, unparsedString, lineNumber);
    return null;
  }

  public String parseToString(Object o) throws LoaderException {
    return parseToString(o, EMPTY_LINE_NUMBER);
  }

  /**
   * Any non-String is converted with toString and reported as a conversion, so a Long 7 becomes
   * "7".
   */
  public String parseToString(Object o, long lineNumber) throws LoaderException {
    if (o instanceof String) {
      return (String) o;
    }
    String string = o.toString();
    onTypeConversion(String.class, o.getClass(), o, lineNumber);
    return string;
  }

  /**
   * Java escape sequences are decoded after conversion: the text a\tb, with a backslash and a t,
   * becomes a, a tab, then b.
   */
  public String parseToUnescapedString(Object o) throws LoaderException {
    String string = parseToString(o);
    return StringEscapeUtils.unescapeJava(string);
  }

  public String parseToUnescapedString(Object o, long lineNumber) throws LoaderException {
    String string = parseToString(o, lineNumber);
    return StringEscapeUtils.unescapeJava(string);
  }

  /**
   * Labels are returned as a single unsplit string, exactly as parseToString produces it.
   */
  public String parseToVertexLabels(Object o) throws LoaderException {
    return parseToString(o);
  }

  public String parseToVertexLabels(Object o, long lineNumber) throws LoaderException {
    return parseToString(o, lineNumber);
  }

  public Set<String> parseToStringSet(Object o, boolean hasStringPool, StringPool stringPool)
      throws LoaderException {
    return parseToStringSet(o, hasStringPool, stringPool, EMPTY_LINE_NUMBER);
  }

  /**
   * When hasStringPool is true, stringPool must be non-null. A non-Set and an empty set both yield
   * the default set, not a new empty set.
   */
  public Set<String> parseToStringSet(Object o, boolean hasStringPool, StringPool stringPool,
      long lineNumber) throws LoaderException {
    if (!(o instanceof Set)) {
      onTypeMismatch(Set.class, o.getClass(), o, lineNumber);
      return defaultValue.getStringSet();
    }

    Set set = (Set) o;

    if (set.isEmpty()) {
      return defaultValue.getStringSet();
    }

    Set<String> strings = new HashSet();

    for (Object value : set) {
      if (!(value instanceof String)) {
        // The element's class is reported, but the offending value passed is the whole set.
        onTypeConversion(String.class, value.getClass(), o, lineNumber);
      }
      // Elements are compared after toString, so Integer 1 and the String "1" become a single
      // entry.
      strings.add(processValue(value.toString(), hasStringPool, stringPool));
    }
    return strings;
  }

  private String processValue(String value, boolean hasStringPool, StringPool stringPool) {
    // With a pool, the value stored in the set is whatever store returns, not necessarily the
    // passed string.
    return hasStringPool ? stringPool.store(value) : value;
  }

  /**
   * Sentinel meaning no line is known; any other value, including 0, makes the message handlers
   * use their _AT_LINE variants.
   */
  public static final long EMPTY_LINE_NUMBER = -1;

  /**
   * Uses the conversion policy and flag; the line number, when known, becomes the third message
   * argument.
   */
  public void onTypeConversion(Class<?> expected, Class<?> actual, Object actualObject,
      long lineNumber) throws LoaderException {
    if (lineNumber == EMPTY_LINE_NUMBER) {
      onMismatchHandling(
          errorHandlingConfig.onPropConversion,
          "UNEXPECTED_PROPERTY_TYPE",
          expected.getSimpleName(),
          actual.getSimpleName(),
          null,
          actualObject,
          errorHandlingConfig.loggedTypeConversion);
    } else {
      onMismatchHandling(
          errorHandlingConfig.onPropConversion,
          "UNEXPECTED_PROPERTY_TYPE_AT_LINE",
          expected.getSimpleName(),
          actual.getSimpleName(),
          String.valueOf(lineNumber),
          actualObject,
          errorHandlingConfig.loggedTypeConversion);
    }
  }

  /**
   * Same message keys as onTypeConversion but the mismatch policy and flag, so a value can be
   * rejected loudly while conversions stay silent.
   */
  public void onTypeMismatch(Class<?> expected, Class<?> actual, Object actualObject,
      long lineNumber) throws LoaderException {
    if (lineNumber == EMPTY_LINE_NUMBER) {
      onMismatchHandling(
          errorHandlingConfig.onTypeMismatch,
          "UNEXPECTED_PROPERTY_TYPE",
          expected.getSimpleName(),
          actual.getSimpleName(),
          null,
          actualObject,
          errorHandlingConfig.loggedTypeMismatch);
    } else {
      onMismatchHandling(
          errorHandlingConfig.onTypeMismatch,
          "UNEXPECTED_PROPERTY_TYPE_AT_LINE",
          expected.getSimpleName(),
          actual.getSimpleName(),
          String.valueOf(lineNumber),
          actualObject,
          errorHandlingConfig.loggedTypeMismatch);
    }
  }

  /**
   * Shares the mismatch policy and flag with onTypeMismatch, so under LOG_WARN_ONCE only one
   * warning is logged across both kinds. The _AT_LINE key takes the line number first and the type
   * second, the reverse of the keys above.
   */
  void onTemporalTypeMismatch(Class<?> temporalType, String temporalValue, long lineNumber)
      throws LoaderException {
    if (lineNumber == EMPTY_LINE_NUMBER) {
      onMismatchHandling(
          errorHandlingConfig.onTypeMismatch,
          "COULD_NOT_PARSE_TEMPORAL_VALUE",
          temporalType.getSimpleName(),
          null,
          null,
          temporalValue,
          errorHandlingConfig.loggedTypeMismatch);
    } else {
      onMismatchHandling(
          errorHandlingConfig.onTypeMismatch,
          "COULD_NOT_PARSE_TEMPORAL_VALUE_AT_LINE",
          String.valueOf(lineNumber),
          temporalType.getSimpleName(),
          null,
          temporalValue,
          errorHandlingConfig.loggedTypeMismatch);
    }
  }

  /**
   * Dimensions are passed as message arguments; the same line-number rule as the other handlers
   * picks the key.
   */
  public void onVectorLengthMismatch(int expectedDimension, int actualDimension,
      Object actualObject, long lineNumber) throws LoaderException {
    if (lineNumber == EMPTY_LINE_NUMBER) {
      onMismatchHandling(
          errorHandlingConfig.onVectorLengthMismatch,
          "UNEXPECTED_VECTOR_LENGTH",
          Integer.toString(expectedDimension),
          Integer.toString(actualDimension),
          null,
          actualObject,
          errorHandlingConfig.loggedVectorLengthMismatch);
    } else {
      onMismatchHandling(
          errorHandlingConfig.onVectorLengthMismatch,
          "UNEXPECTED_VECTOR_LENGTH_AT_LINE",
          Integer.toString(expectedDimension),
          Integer.toString(actualDimension),
          String.valueOf(lineNumber),
          actualObject,
          errorHandlingConfig.loggedVectorLengthMismatch);
    }
  }

  /**
   * SILENT returns before any message is built. Under ERROR the message with the offending value
   * goes only to the sensitive-data logger, and the thrown LoaderException carries the message
   * without it.
   */
  void onMismatchHandling(OnMismatch configParam, String errorMessage, String logArgument1,
      String logArgument2, String logArgument3, Object offendingValue, AtomicBoolean atomicCounter)
      throws LoaderException {
    if (configParam == OnMismatch.SILENT) {
      return;
    }

    String logMessage = createLogMessage(errorMessage, logArgument1, logArgument2, logArgument3);
    String extendedLogMessage = logMessage + getOffendingValueMessage(offendingValue);

    switch (configParam) {
      case ERROR:
        PgxSensitiveDataLogger.error(LOG, extendedLogMessage);           // sensitive data
        throw new LoaderException(logMessage);                           // no sensitive data
      case LOG_WARN:
        LOG.warn(logMessage);                                            // no sensitive data
        PgxSensitiveDataLogger.warn(LOG, extendedLogMessage);            // sensitive data
        break;
      case LOG_WARN_ONCE:
        // Assertions run only with -ea; without them a missing flag fails with a
        // NullPointerException on the next line. An ErrorHandlingConfig filled in directly must
        // allocate flags for LOG_WARN_ONCE.
        assert atomicCounter != null;
        // compareAndSet lets exactly one caller among those sharing this flag win, so a shared
        // config logs each category at most once even across threads.
        if (atomicCounter.compareAndSet(false, true)) {
          LOG.warn(logMessage);                                          // no sensitive data
          PgxSensitiveDataLogger.warn(LOG, extendedLogMessage);          // sensitive data
        }
        break;
      default:
        // NO-OP OnMismatch.SILENT returns early
        break;
    }
  }

  private String createLogMessage(String errorMessage, String logArgument1, String logArgument2,
      String logArgument3) {
    // The property name always fills the first message slot; unused slots are passed as null.
    return ErrorMessages.getMessage(
        errorMessage, propertyName, logArgument1, logArgument2, logArgument3);
  }

  private String getOffendingValueMessage(Object offendingValue) {
    // A null value adds nothing; any other value is appended as " (...)" with its String.valueOf
    // text.
    if (offendingValue == null) {
      return "";
    }
    return " (" + ErrorMessages.getMessage("OFFENDING_VALUE", String.valueOf(offendingValue)) + ")";
  }
}
