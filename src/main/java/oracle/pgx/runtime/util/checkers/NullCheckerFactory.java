/*
 * Picks the null checker for a value type, so that a predicate reads the leaf node through the
 * matching nullable evaluation. Each call builds a new checker instance.
 */
package oracle.pgx.runtime.util.checkers;

import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.types.internal.ValueType;

public final class NullCheckerFactory {

  /**
   * Gets the correct {@link AbstractNullChecker} based on {@link ValueType}.
   *
   * @param valueType ValueType of Predicate
   * @return AbstractNullChecker based on ValueType
   */
  public static AbstractNullChecker getNullChecker(ValueType valueType) {
    // Each listed value type maps to its own checker class. A value type outside this list gets no
    // checker.
    switch (valueType) {
      case INTEGER:
        return new IntNullChecker();
      case LONG:
        return new LongNullChecker();
      case FLOAT:
        return new FloatNullChecker();
      case DOUBLE:
        return new DoubleNullChecker();
      case BOOLEAN:
        return new BooleanNullChecker();
      case STRING:
        return new StringNullChecker();
      case LOCAL_DATE:
        return new LocalDateNullChecker();
      case TIME:
        return new TimeNullChecker();
      case TIMESTAMP:
        return new TimestampNullChecker();
      case TIME_WITH_TIMEZONE:
        return new TimeWithTimezoneNullChecker();
      case TIMESTAMP_WITH_TIMEZONE:
        return new TimestampWithTimezoneNullChecker();
      case POINT2D:
        return new Point2DNullChecker();
      // Any unlisted type throws rather than returning null, so a caller never receives a missing
      // checker.
      default:
        throw new IllegalEnumConstantException(valueType);
    }
  }

}
