/*
 * Represents a literal value in a filter expression tree as an immutable node holding one value of
 * a given ValueType. The type field picks which value field is meaningful, while the other fields
 * keep zero or null defaults; several types share intValue or longValue in an encoded form. Static
 * factories parse textual date and time literals into the matching constructor and turn parse
 * errors into FilterParsingException. The evaluate methods return the stored value, widening
 * numbers or converting between local and offset times where the type allows, and three renderers
 * produce display, SQL and tree-dump text.
 */
package oracle.pgx.filter.nodes;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.Either;
import oracle.pgx.common.GmParseException;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.cast.CasterFactory;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.parser.FilterParsingException;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * Encodings: intValue carries INTEGER values, vertex ids, LOCAL_DATE epoch days and TIME
 * milliseconds of day, and longValue carries LONG values, edge ids, and DATE and TIMESTAMP
 * milliseconds. Offset times, points and lists use their own object fields.
 */
public final class ConstantNode extends AbstractLeafNode implements BooleanTerm {
  /**
   * Non-zero only when set by the (int, int) vertex or (int, long) edge constructor; read by
   * evaluateTableId, toString and dumpTree.
   */
  private final int tableId;
  private final boolean booleanValue;
  private final int intValue;
  private final float floatValue;
  private final double doubleValue;
  private final String stringValue;
  private final long longValue;
  private final OffsetTime offsetTime;
  private final OffsetDateTime offsetDateTime;
  private final Point2D point2d;
  private final List<?> array;
  private final ValueType type;

  /**
   * Copies every field, so offsetTime, offsetDateTime, point2d and the array list are shared with
   * the source, not duplicated. The super flags are recomputed from type and stringValue exactly
   * as the String constructor computes them, so a clone of a null STRING constant gets the same
   * flags as its source.
   */
  private ConstantNode(ConstantNode from) {
    super(from.type == ValueType.STRING && from.stringValue == null,
      from.type != ValueType.STRING || from.stringValue != null);
    this.tableId = from.tableId;
    this.booleanValue = from.booleanValue;
    this.intValue = from.intValue;
    this.floatValue = from.floatValue;
    this.doubleValue = from.doubleValue;
    this.stringValue = from.stringValue;
    this.longValue = from.longValue;
    this.offsetTime = from.offsetTime;
    this.offsetDateTime = from.offsetDateTime;
    this.point2d = from.point2d;
    this.array = from.array;
    this.type = from.type;
  }

  /**
   * Overload choice decides the kind: new ConstantNode(3, 7) binds here and yields VERTEX(3, 7),
   * while new ConstantNode(3, 7L) binds to the edge constructor and yields EDGE(3, 7).
   */
  public ConstantNode(int tableId, int vertexId) {
    super(false, true);
    this.tableId = tableId;
    this.booleanValue = false;
    this.intValue = vertexId;
    this.floatValue = 0.0f;
    this.doubleValue = 0.0d;
    this.stringValue = null;
    this.longValue = 0;
    this.offsetTime = null;
    this.offsetDateTime = null;
    this.point2d = null;
    this.array = null;
    this.type = ValueType.VERTEX;
  }

  public ConstantNode(int tableId, long edgeId) {
    super(false, true);
    this.tableId = tableId;
    this.booleanValue = false;
    this.intValue = 0;
    this.floatValue = 0.0f;
    this.doubleValue = 0.0d;
    this.stringValue = null;
    this.longValue = edgeId;
    this.offsetTime = null;
    this.offsetDateTime = null;
    this.point2d = null;
    this.array = null;
    this.type = ValueType.EDGE;
  }

  public ConstantNode(boolean booleanValue) {
    super(false, true);
    this.tableId = 0;
    this.booleanValue = booleanValue;
    this.intValue = 0;
    this.floatValue = 0.0f;
    this.doubleValue = 0.0d;
    this.stringValue = null;
    this.longValue = 0;
    this.offsetTime = null;
    this.offsetDateTime = null;
    this.point2d = null;
    this.array = null;
    this.type = ValueType.BOOLEAN;
  }

  /**
   * A plain int becomes an INTEGER constant, not a vertex.
   */
  public ConstantNode(int intValue) {
    this(intValue, false);
  }

  /**
   * With isNodeId true the result is a VERTEX whose tableId is 0, unlike the (int, int)
   * constructor that takes an explicit table.
   */
  public ConstantNode(int intValue, boolean isNodeId) {
    super(false, true);
    this.tableId = 0;
    this.booleanValue = false;
    this.intValue = intValue;
    this.floatValue = 0.0f;
    this.doubleValue = 0.0d;
    this.stringValue = null;
    this.longValue = 0;
    if (isNodeId) {
      this.type = ValueType.VERTEX;
    } else {
      this.type = ValueType.INTEGER;
    }
    this.offsetTime = null;
    this.offsetDateTime = null;
    this.point2d = null;
    this.array = null;
  }

  public ConstantNode(float floatValue) {
    super(false, true);
    this.tableId = 0;
    this.booleanValue = false;
    this.intValue = 0;
    this.floatValue = floatValue;
    this.doubleValue = 0.0d;
    this.stringValue = null;
    this.longValue = 0;
    this.offsetTime = null;
    this.offsetDateTime = null;
    this.point2d = null;
    this.array = null;
    this.type = ValueType.FLOAT;
  }

  public ConstantNode(double doubleValue) {
    super(false, true);
    this.tableId = 0;
    this.booleanValue = false;
    this.intValue = 0;
    this.floatValue = 0.0f;
    this.doubleValue = doubleValue;
    this.stringValue = null;
    this.longValue = 0;
    this.offsetTime = null;
    this.offsetDateTime = null;
    this.point2d = null;
    this.array = null;
    this.type = ValueType.DOUBLE;
  }

  public ConstantNode(long longValue) {
    super(false, true);
    this.tableId = 0;
    this.booleanValue = false;
    this.intValue = 0;
    this.floatValue = 0.0f;
    this.doubleValue = 0.0d;
    this.stringValue = null;
    this.longValue = longValue;
    this.offsetTime = null;
    this.offsetDateTime = null;
    this.point2d = null;
    this.array = null;
    this.type = ValueType.LONG;
  }

  public ConstantNode(String stringValue) {
    // Only this constructor and the copy constructor derive the two super flags from their
    // argument. A null string flips both flags, while every other constructor passes false, true.
    super(stringValue == null, stringValue != null);
    this.tableId = 0;
    this.booleanValue = false;
    this.intValue = 0;
    this.floatValue = 0.0f;
    this.doubleValue = 0.0d;
    this.stringValue = stringValue;
    this.longValue = 0;
    this.offsetTime = null;
    this.offsetDateTime = null;
    this.point2d = null;
    this.array = null;
    this.type = ValueType.STRING;
  }

  /**
   * Private; reached only through newDate and the fallback in newLocalDate. The Date is kept as
   * its epoch milliseconds in longValue, and toString and dumpTree rebuild a Date from them.
   */
  private ConstantNode(Date dateValue) {
    super(false, true);
    this.tableId = 0;
    this.booleanValue = false;
    this.intValue = 0;
    this.floatValue = 0.0f;
    this.doubleValue = 0.0d;
    this.stringValue = null;
    this.longValue = dateValue.getTime();
    this.offsetTime = null;
    this.offsetDateTime = null;
    this.point2d = null;
    this.array = null;
    this.type = ValueType.DATE;
  }

  public ConstantNode(LocalDate dateValue) {
    super(false, true);
    this.tableId = 0;
    this.booleanValue = false;
    // Stored as a day count from the epoch: the epoch day itself gives 0, the next day 1, the
    // previous day -1. LocalDate.ofEpochDay reverses this when printing.
    this.intValue = (int) dateValue.getLong(ChronoField.EPOCH_DAY);
    this.floatValue = 0.0f;
    this.doubleValue = 0.0d;
    this.stringValue = null;
    this.longValue = 0;
    this.offsetTime = null;
    this.offsetDateTime = null;
    this.point2d = null;
    this.array = null;
    this.type = ValueType.LOCAL_DATE;
  }

  public ConstantNode(LocalTime timeValue) {
    super(false, true);
    this.tableId = 0;
    this.booleanValue = false;
    this.floatValue = 0.0f;
    this.doubleValue = 0.0d;
    this.stringValue = null;
    this.longValue = 0;
    this.offsetTime = null;
    this.offsetDateTime = null;
    this.point2d = null;
    this.array = null;
    // Milliseconds since midnight, so 01:00:00.500 gives 3,600,500; any sub-millisecond part of
    // the LocalTime is dropped.
    this.intValue = timeValue.get(ChronoField.MILLI_OF_DAY);
    this.type = ValueType.TIME;
  }

  public ConstantNode(LocalDateTime timestampValue) {
    super(false, true);
    this.tableId = 0;
    this.booleanValue = false;
    this.intValue = 0;
    this.floatValue = 0.0f;
    this.doubleValue = 0.0d;
    this.stringValue = null;
    this.offsetTime = null;
    this.offsetDateTime = null;
    this.point2d = null;
    this.array = null;
    // The millisecond conversion is left to TemporalTypeUtils; printing and
    // evaluateTimestampWithTimezone turn it back with TemporalTypeUtils.parseTimestamp.
    this.longValue = TemporalTypeUtils.getMillisFromTimestamp(timestampValue);
    this.type = ValueType.TIMESTAMP;
  }

  public ConstantNode(OffsetTime offsetTimeValue) {
    super(false, true);
    this.tableId = 0;
    this.booleanValue = false;
    this.intValue = 0;
    this.floatValue = 0.0f;
    this.doubleValue = 0.0d;
    this.stringValue = null;
    this.longValue = 0;
    // The offset cannot be packed into intValue or longValue, so the OffsetTime object itself is
    // kept.
    this.offsetTime = offsetTimeValue;
    this.offsetDateTime = null;
    this.point2d = null;
    this.array = null;
    this.type = ValueType.TIME_WITH_TIMEZONE;
  }

  public ConstantNode(OffsetDateTime offsetDateTimeValue) {
    super(false, true);
    this.tableId = 0;
    this.booleanValue = false;
    this.intValue = 0;
    this.floatValue = 0.0f;
    this.doubleValue = 0.0d;
    this.stringValue = null;
    this.longValue = 0;
    this.offsetTime = null;
    this.offsetDateTime = offsetDateTimeValue;
    this.point2d = null;
    this.array = null;
    this.type = ValueType.TIMESTAMP_WITH_TIMEZONE;
  }

  public ConstantNode(Point2D point) {
    super(false, true);
    this.tableId = 0;
    this.booleanValue = false;
    this.intValue = 0;
    this.floatValue = 0.0f;
    this.doubleValue = 0.0d;
    this.stringValue = null;
    this.longValue = 0;
    this.offsetTime = null;
    this.offsetDateTime = null;
    this.point2d = point;
    this.array = null;
    this.type = ValueType.POINT2D;
  }

  /**
   * The list is stored by reference; later changes to it are visible through evaluateList and the
   * renderers.
   */
  public ConstantNode(List<?> array) {
    super(false, true);
    this.tableId = 0;
    this.booleanValue = false;
    this.intValue = 0;
    this.floatValue = 0.0f;
    this.doubleValue = 0.0d;
    this.stringValue = null;
    this.longValue = 0;
    this.offsetTime = null;
    this.offsetDateTime = null;
    this.point2d = null;
    this.array = array;
    this.type = ValueType.LIST;
  }

  /**
   * A parse failure surfaces as FilterParsingException wrapping the GmParseException.
   */
  public static ConstantNode newDate(String unparsedValue) {
    try {
      Date date = PropertyType.parseDate(unparsedValue);
      return new ConstantNode(date);
    } catch (GmParseException e) {
      throw new FilterParsingException(e);
    }
  }

  /**
   * Tries a plain TIME first and only on failure a time with an offset. If both fail, only the
   * second parse error is wrapped and thrown, so the message reflects the TIME_WITH_TIMEZONE
   * attempt.
   */
  public static ConstantNode newTime(String unparsedValue) {
    try {
      return new ConstantNode((LocalTime) PropertyType.parseTemporal(unparsedValue, PropertyType.TIME));
    } catch (GmParseException e) {
      try {
        return new ConstantNode((OffsetTime) PropertyType
          .parseTemporal(unparsedValue, PropertyType.TIME_WITH_TIMEZONE));
      } catch (GmParseException e1) {
        throw new FilterParsingException(e1);
      }
    }
  }

  public static ConstantNode newTimestamp(String unparsedValue) {
    // Every space becomes 'T', so a literal written as date, space, time reaches the parser in the
    // ISO form with 'T' between date and time. The same two-step fallback as newTime then tries
    // TIMESTAMP before TIMESTAMP_WITH_TIMEZONE.
    unparsedValue = unparsedValue.replace(' ', 'T');
    try {
      return new ConstantNode((LocalDateTime) PropertyType.parseTemporal(unparsedValue, PropertyType.TIMESTAMP));
    } catch (GmParseException e) {
      try {
        return new ConstantNode((OffsetDateTime) PropertyType
          .parseTemporal(unparsedValue, PropertyType.TIMESTAMP_WITH_TIMEZONE));
      } catch (GmParseException e1) {
        throw new FilterParsingException(e1);
      }
    }
  }

  /**
   * When the LOCAL_DATE parse fails, the text is parsed with PropertyType.parseDate and passed to
   * the private Date constructor, so the node returned in that case has type DATE rather than
   * LOCAL_DATE.
   */
  public static ConstantNode newLocalDate(String unparsedValue) {
    try {
      return new ConstantNode((LocalDate) PropertyType.parseTemporal(unparsedValue, PropertyType.LOCAL_DATE));
    } catch (GmParseException e) {
      try {
        return new ConstantNode(PropertyType.parseDate(unparsedValue));
      } catch (GmParseException e1) {
        throw new FilterParsingException(e1);
      }
    }
  }

  /**
   * Returns a new node through the copy constructor, so field objects are shared with this one.
   */
  @Override
  public ConstantNode clone() {
    return new ConstantNode(this);
  }

  @Override
  public String toString() {
    // Produces the literal text: numbers and booleans bare, strings in single quotes, temporal and
    // spatial values wrapped in their type name. Any ValueType without a case throws
    // IllegalEnumConstantException.
    switch (type) {
    case INTEGER:
      return Integer.toString(intValue);
    case FLOAT:
      return Float.toString(floatValue);
    case DOUBLE:
      return Double.toString(doubleValue);
    case LONG:
      return Long.toString(longValue);
    case BOOLEAN:
      return Boolean.toString(booleanValue);
    case STRING:
      // The string is placed between quotes as is; quotes inside it are not escaped.
      return "'" + stringValue + "'";
    case DATE:
      return "DATE(" + PropertyType.formatDate(new Date(longValue)) + ")";
    case LOCAL_DATE:
      return "LOCAL_DATE(" + TemporalTypeUtils.formatLocalDate(LocalDate.ofEpochDay(intValue)) + ")";
    case TIME:
      return "TIME(" + TemporalTypeUtils.formatTime(TemporalTypeUtils.parseTimeFromMillis(intValue)) + ")";
    case TIMESTAMP:
      return "TIMESTAMP(" + TemporalTypeUtils.formatTimestamp(TemporalTypeUtils.parseTimestamp(longValue)) + ")";
    case TIME_WITH_TIMEZONE:
      return "TIME_WITH_TIMEZONE(" + TemporalTypeUtils.formatTimeWithTimezone(offsetTime) + ")";
    case TIMESTAMP_WITH_TIMEZONE:
      return "TIMESTAMP_WITH_TIMEZONE(" + TemporalTypeUtils.formatTimestampWithTimezone(offsetDateTime) + ")";
    case POINT2D:
      return "POINT2D(" + point2d.getX() + ", " + point2d.getY() + ")";
    case VERTEX:
      return "VERTEX(" + tableId + ", " + intValue + ")";
    case EDGE:
      return "EDGE(" + tableId + ", " + longValue + ")";
    case LIST:
      // Each element is printed with String.valueOf, so a null element appears as "null"; an empty
      // list gives "()".
      return "(" + array.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")";
    default:
      throw new IllegalEnumConstantException(type);
    }
  }

  /**
   * Only numeric, boolean and string constants have an SQL form; every other type throws
   * IllegalEnumConstantException.
   */
  public String toSQLString() {
    switch (type) {
    case INTEGER:
    case FLOAT:
    case DOUBLE:
    case LONG:
      return this.toString();
    case BOOLEAN:
      // Booleans become the quoted characters Y or N, not SQL TRUE or FALSE.
      return booleanValue ? "'Y'" : "'N'";
    case STRING:
      return checkStringForSQL();
    default:
      throw new IllegalEnumConstantException(type);
    }
  }

  /**
   * The whole string must match Constants.STRING_SANITIZATION_REGEX_PATTERN, since matches()
   * checks the full input rather than a prefix; otherwise an IllegalArgumentException carrying the
   * INVALID_STRING_FOR_SUBGRAPH_LOADING message is thrown. On success the value is returned
   * single-quoted through toString.
   */
  private String checkStringForSQL() {
    if (!Constants.STRING_SANITIZATION_REGEX_PATTERN.matcher(stringValue).matches()) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_STRING_FOR_SUBGRAPH_LOADING", stringValue));
    }

    return this.toString();
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.CONSTANT;
  }

  /**
   * Passes this node to the visitor and returns whatever it yields, which may be a different node
   * or a BothAnyBranches marker.
   */
  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    return visitor.visit(this);
  }

  /**
   * A constant used as a predicate is its boolean value; the assertion in evaluateBoolean expects
   * a BOOLEAN node.
   */
  @Override
  public final boolean matches(EvaluationContext context) {
    return evaluateBoolean(context);
  }

  /**
   * The nullable variants box the primitive evaluators' results, so for primitive-backed types
   * they never return null; for strings, offset times, points and lists the stored reference is
   * returned, which may be null.
   */
  @Override
  public final Boolean evaluateNullableBoolean(EvaluationContext context) {
    return evaluateBoolean(context);
  }

  @Override
  public final String evaluateNullableString(EvaluationContext context) {
    return evaluateString(context);
  }

  @Override
  public final Integer evaluateNullableInt(EvaluationContext context) {
    return evaluateInt(context);
  }

  @Override
  public final Long evaluateNullableLong(EvaluationContext context) {
    return evaluateLong(context);
  }

  @Override
  public final Float evaluateNullableFloat(EvaluationContext context) {
    return evaluateFloat(context);
  }

  @Override
  public final Double evaluateNullableDouble(EvaluationContext context) {
    return evaluateDouble(context);
  }

  @Override
  public final Integer evaluateNullableNode(EvaluationContext context) {
    return evaluateNode(context);
  }

  @Override
  public final Long evaluateNullableEdge(EvaluationContext context) {
    return evaluateEdge(context);
  }

  @Override
  public final Long evaluateNullableDate(EvaluationContext context) {
    return evaluateDate(context);
  }

  /**
   * These temporal and spatial nullable variants are not final, unlike the ones above.
   */
  @Override
  public Integer evaluateNullableLocalDate(EvaluationContext context) {
    return evaluateLocalDate(context);
  }

  @Override
  public Integer evaluateNullableTime(EvaluationContext context) {
    return evaluateTime(context);
  }

  @Override
  public Long evaluateNullableTimestamp(EvaluationContext context) {
    return evaluateTimestamp(context);
  }

  @Override
  public OffsetTime evaluateNullableTimeWithTimezone(EvaluationContext context) {
    return evaluateTimeWithTimezone(context);
  }

  @Override
  public OffsetDateTime evaluateNullableTimestampWithTimezone(EvaluationContext context) {
    return evaluateTimestampWithTimezone(context);
  }

  @Override
  public Point2D evaluateNullablePoint2D(EvaluationContext context) {
    return evaluatePoint2D(context);
  }

  public List<?> evaluateNullableList(EvaluationContext context) {
    return evaluateList(context);
  }

  /**
   * Turns a user-facing vertex key into an internal int id through the given mapping, choosing the
   * keyToIntId overload by the constant's type. Only INTEGER, LONG and STRING constants can serve
   * as keys; others throw.
   */
  public final int evaluateNodeKey(VertexKeyMapping nodeKeyMapping) {
    switch (type) {
    case INTEGER:
      return nodeKeyMapping.keyToIntId(intValue);
    case LONG:
      return nodeKeyMapping.keyToIntId(longValue);
    case STRING:
      return nodeKeyMapping.keyToIntId(stringValue);
    default:
      throw new IllegalEnumConstantException(type);
    }
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    // Java assertions run only when enabled; with them off, a mismatched type still returns the
    // field, whose default is false, 0 or null.
    assert type == ValueType.BOOLEAN : type;
    return booleanValue;
  }

  @Override
  public final String evaluateString(EvaluationContext context) {
    assert type == ValueType.STRING : type;
    return stringValue;
  }

  @Override
  public final int evaluateInt(EvaluationContext context) {
    assert type == ValueType.INTEGER : type;
    return intValue;
  }

  /**
   * An INTEGER widens to long, so INTEGER 5 yields 5L; FLOAT and DOUBLE are not accepted here and
   * throw.
   */
  @Override
  public final long evaluateLong(EvaluationContext context) {
    switch (type) {
    case INTEGER:
      return intValue;
    case LONG:
      return longValue;
    default:
      throw new IllegalEnumConstantException(type);
    }
  }

  @Override
  public final float evaluateFloat(EvaluationContext context) {
    // Long to float widening can round: LONG 16,777,217 evaluates to 16,777,216.0f. DOUBLE is not
    // accepted and throws.
    switch (type) {
    case INTEGER:
      return intValue;
    case FLOAT:
      return floatValue;
    case LONG:
      return longValue;
    default:
      throw new IllegalEnumConstantException(type);
    }
  }

  /**
   * Accepts every numeric type, widening INTEGER, FLOAT and LONG to double.
   */
  @Override
  public final double evaluateDouble(EvaluationContext context) {
    switch (type) {
    case INTEGER:
      return intValue;
    case FLOAT:
      return floatValue;
    case DOUBLE:
      return doubleValue;
    case LONG:
      return longValue;
    default:
      throw new IllegalEnumConstantException(type);
    }
  }

  @Override
  public final int evaluateNode(EvaluationContext context) {
    assert type == ValueType.VERTEX : type;
    return intValue;
  }

  /**
   * There is no type assertion here: the method returns longValue whatever the type, so for a
   * LONG, DATE or TIMESTAMP node it returns that value and for most other types it returns 0.
   */
  @Override
  public final long evaluateEdge(EvaluationContext context) {
    return longValue;
  }

  /**
   * Only meaningful for VERTEX and EDGE nodes; the scalar constructors leave tableId at 0.
   */
  @Override
  public final int evaluateTableId(EvaluationContext context) {
    assert type == ValueType.VERTEX || type == ValueType.EDGE : type;
    return tableId;
  }

  @Override
  public final long evaluateDate(EvaluationContext context) {
    assert type == ValueType.DATE : type;
    return longValue;
  }

  @Override
  public int evaluateLocalDate(EvaluationContext context) {
    assert type == ValueType.LOCAL_DATE : type;
    return intValue;
  }

  /**
   * A TIME_WITH_TIMEZONE node is converted through the caster from CasterFactory, with this node
   * as the source; a TIME node returns its stored milliseconds of day.
   */
  @Override
  public int evaluateTime(EvaluationContext context) {
    assert type == ValueType.TIME || type == ValueType.TIME_WITH_TIMEZONE : type;
    if (type == ValueType.TIME_WITH_TIMEZONE) {
      return CasterFactory
        .createCaster(PropertyType.TIME_WITH_TIMEZONE, PropertyType.TIME, this)
        .castToTime(context);
    } else {
      return intValue;
    }
  }

  /**
   * A TIMESTAMP_WITH_TIMEZONE node is converted to local milliseconds by the caster from
   * CasterFactory; a TIMESTAMP node returns longValue directly.
   */
  @Override
  public long evaluateTimestamp(EvaluationContext context) {
    assert type == ValueType.TIMESTAMP || type == ValueType.TIMESTAMP_WITH_TIMEZONE : type;
    if (type == ValueType.TIMESTAMP_WITH_TIMEZONE) {
      return CasterFactory
        .createCaster(PropertyType.TIMESTAMP_WITH_TIMEZONE, PropertyType.TIMESTAMP, this)
        .castToTimestamp(context);
    } else {
      return longValue;
    }
  }

  @Override
  public OffsetTime evaluateTimeWithTimezone(EvaluationContext context) {
    assert type == ValueType.TIME_WITH_TIMEZONE || type == ValueType.TIME : type;
    if (type == ValueType.TIME) {
      // Milliseconds of day become nanoseconds of day with a UTC offset: intValue 3,600,500 gives
      // 3,600,500,000,000 ns, that is 01:00:00.500Z.
      return OffsetTime.of(LocalTime.ofNanoOfDay(TimeUnit.MILLISECONDS.toNanos(intValue)), ZoneOffset.UTC);
    } else {
      return offsetTime;
    }
  }

  @Override
  public OffsetDateTime evaluateTimestampWithTimezone(EvaluationContext context) {
    assert type == ValueType.TIMESTAMP_WITH_TIMEZONE || type == ValueType.TIMESTAMP : type;
    if (type == ValueType.TIMESTAMP) {
      // The stored milliseconds are turned back into a local date-time and pinned to UTC, the same
      // assumption evaluateTimeWithTimezone makes for TIME.
      OffsetDateTime test = OffsetDateTime.of(TemporalTypeUtils.parseTimestamp(longValue), ZoneOffset.UTC);
      return test;
    } else {
      return offsetDateTime;
    }
  }

  @Override
  public Point2D evaluatePoint2D(EvaluationContext context) {
    assert type == ValueType.POINT2D : type;
    return point2d;
  }

  public List<?> evaluateList(EvaluationContext context) {
    assert type == ValueType.LIST : type;
    return array;
  }

  @Override
  public ValueType getType() {
    return type;
  }

  /**
   * Tree-dump form of the value, prefixed with the indent and the type label. A VERTEX is labeled
   * NODE, a LIST prints through the list's own toString, and an unknown type yields "?>[N/A]"
   * instead of throwing as toString does.
   */
  @Override
  public String dumpTree(String indent) {
    String result = indent + "Constant<";
    switch (type) {
    case INTEGER:
      return result + "INT>[" + intValue + "]";
    case FLOAT:
      return result + "FLOAT>[" + floatValue + "]";
    case DOUBLE:
      return result + "DOUBLE>[" + doubleValue + "]";
    case LONG:
      return result + "LONG>[" + longValue + "]";
    case BOOLEAN:
      return result + "BOOLEAN>[" + booleanValue + "]";
    case STRING:
      return result + "STRING>[" + stringValue + "]";
    case DATE:
      return result + "DATE>[" + PropertyType.formatDate(new Date(longValue)) + "]";
    case LOCAL_DATE:
      return result + "LOCAL_DATE>[" + TemporalTypeUtils.formatLocalDate(LocalDate.ofEpochDay(intValue)) + "]";
    case TIME:
      return result + "TIME>[" + TemporalTypeUtils.formatTime(TemporalTypeUtils.parseTimeFromMillis(intValue)) + "]";
    case TIMESTAMP:
      return result + "TIMESTAMP>[" + TemporalTypeUtils.formatTimestamp(TemporalTypeUtils.parseTimestamp(longValue)) +
        "]";
    case TIME_WITH_TIMEZONE:
      return result + "TIME_WITH_TIMEZONE>[" + TemporalTypeUtils.formatTimeWithTimezone(offsetTime) + "]";
    case TIMESTAMP_WITH_TIMEZONE:
      return result + "TIMESTAMP_WITH_TIMEZONE>[" + TemporalTypeUtils.formatTimestampWithTimezone(offsetDateTime) + "]";
    case POINT2D:
      return result + "POINT2D>[(" + point2d.getX() + ", " + point2d.getY() + ")]";
    case VERTEX:
      return result + "NODE>[" + tableId + ", " + intValue + "]";
    case EDGE:
      return result + "EDGE>[" + tableId + ", " + longValue + "]";
    case LIST:
      return result + "LIST>[" + array + "]";
    default:
      return result + "?>[N/A]";
    }
  }

  /**
   * True for a FLOAT or DOUBLE constant that is infinite or NaN; all other types report false.
   */
  public boolean isSpecialValue() {
    return isInfinity() || isNaN();
  }

  public boolean isInfinity() {
    switch (type) {
    case FLOAT:
      return Float.isInfinite(floatValue);
    case DOUBLE:
      return Double.isInfinite(doubleValue);
    default:
      return false;
    }
  }

  /**
   * Requires both infinity and a positive sign, so negative infinity and NaN give false.
   */
  public boolean isPosInfinity() {
    switch (type) {
    case FLOAT:
      return Float.isInfinite(floatValue) && floatValue > 0.f;
    case DOUBLE:
      return Double.isInfinite(doubleValue) && doubleValue > 0.;
    default:
      return false;
    }
  }

  public boolean isNaN() {
    switch (type) {
    case FLOAT:
      return Float.isNaN(floatValue);
    case DOUBLE:
      return Double.isNaN(doubleValue);
    default:
      return false;
    }
  }

  /**
   * A constant refers to no vertex or edge, so its only reference kind is NONE.
   */
  @Override
  public Set<RefType> getRefType() {
    return Collections.singleton(RefType.NONE);
  }

  @Override
  public RefType getSingletonRefType() {
    return RefType.NONE;
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * Drops the first and last character of the token and then unescapes \" to " and \' to ', so the
   * token 'it\'s' gives it's. Other backslash sequences are left untouched, and a token shorter
   * than two characters makes substring throw.
   */
  public static String parseString(String token) {
    return token.substring(1, token.length() - 1).replace("\\\"", "\"").replace("\\'", "'");
  }
}
