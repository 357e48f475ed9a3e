package oracle.pgx.filter.nodes;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;

/**
 * Builds the compare expression for numeric and temporal operands of one comparison type, and
 * holds the comparisons they evaluate.
 */
final class NumericCompareExpressionFactory {

  /**
   * Only static members; the class is never instantiated.
   */
  private NumericCompareExpressionFactory() {
  }

  /**
   * Creates the compare expression for the given comparison type.
   *
   * @param left the left operand
   * @param right the right operand
   * @param operator the comparison operator
   * @param type the type both operands are evaluated as
   * @return a new compare expression
   */
  static CompareExpression createNumericCompareExpression(LeafNode left, LeafNode right, ComparisonOperator operator,
      PropertyType type) {
    // The type decides which evaluate methods read the operands. Any type not listed here, such as
    // boolean or string, throws.
    switch (type) {
      case INTEGER:
        return new IntCompareExpression(left, right, operator);
      case LONG:
        return new LongCompareExpression(left, right, operator);
      case FLOAT:
        return new FloatCompareExpression(left, right, operator);
      case DOUBLE:
        return new DoubleCompareExpression(left, right, operator);
      case LOCAL_DATE:
        return new LocalDateCompareExpression(left, right, operator);
      case TIME:
        return new TimeCompareExpression(left, right, operator);
      case DATE:
        return new DateCompareExpression(left, right, operator);
      case TIMESTAMP:
        return new TimestampCompareExpression(left, right, operator);
      case TIME_WITH_TIMEZONE:
        return new TimeWithTimezoneOperatorCompareExpression(left, right, operator);
      case TIMESTAMP_WITH_TIMEZONE:
        return new TimestampWithTimezoneOperatorCompareExpression(left, right, operator);
      default:
        throw new UnsupportedOperationException(ErrorMessages.getMessage("FILTER_UNSUPPORTED_PROPERTY_TYPE", type));
    }
  }

  /**
   * Int operands, such as TIME values, widen to long and are compared here. An operator not listed
   * throws with its name.
   */
  static boolean compare(ComparisonOperator operator, long a, long b) {
    switch (operator) {
      case EQUAL:
        return a == b;
      case NOTEQUAL:
        return a != b;
      case LESS:
        return a < b;
      case LESSEQUAL:
        return a <= b;
      case GREATER:
        return a > b;
      case GREATEREQUAL:
        return a >= b;
      default:
        throw new UnsupportedOperationException(operator.toString());
    }
  }

  /**
   * Compares with the primitive operators, so a comparison with NaN is false except for NOTEQUAL.
   */
  static boolean compare(ComparisonOperator operator, double a, double b) {
    switch (operator) {
      case EQUAL:
        return a == b;
      case NOTEQUAL:
        return a != b;
      case LESS:
        return a < b;
      case LESSEQUAL:
        return a <= b;
      case GREATER:
        return a > b;
      case GREATEREQUAL:
        return a >= b;
      default:
        throw new UnsupportedOperationException(operator.toString());
    }
  }

  /**
   * Times with timezone are compared by the time they denote in UTC.
   */
  static boolean compare(ComparisonOperator operator, OffsetTime a, OffsetTime b) {
    return compare(operator, toUtcNanos(a), toUtcNanos(b));
  }

  /**
   * Compares instants, so 12:00+02:00 and 10:00Z on the same day are EQUAL. The compareTo sign is
   * compared against 0, so LESS holds when compareTo < 0.
   */
  static boolean compare(ComparisonOperator operator, OffsetDateTime a, OffsetDateTime b) {
    return compare(operator, a.toInstant().compareTo(b.toInstant()), 0);
  }

  /**
   * Example: 10:00+02:00 is 36000 s minus 7200 s, which is 28800 s (08:00 UTC). The result is not
   * wrapped into one day: 00:30+01:00 gives -1800 s, which is LESS than 23:45Z.
   */
  private static long toUtcNanos(OffsetTime time) {
    // The long factor keeps the product in long arithmetic. An 18-hour offset is 64800 s, and
    // times 10^9 that would overflow int.
    return time.toLocalTime().toNanoOfDay() - time.getOffset().getTotalSeconds() * 1_000_000_000L;
  }
}
