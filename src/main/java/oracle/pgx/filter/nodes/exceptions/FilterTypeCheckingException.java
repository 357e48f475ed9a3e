/*
 * Type-check failure that carries the expected and actual value types and builds its localized
 * message from them only when getMessage is called, with the expected type first.
 */
package oracle.pgx.filter.nodes.exceptions;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;

/**
 * Exception indicating a type incompatibility found during type checking.
 */
public class FilterTypeCheckingException extends FilterPreparationException {

  private final ValueType expectedType;
  private final ValueType actualType;

  public FilterTypeCheckingException(ValueType expected, ValueType actual) {
    super();
    expectedType = expected;
    actualType = actual;
  }

  @Override
  public String getMessage() {
    return ErrorMessages.getMessage("FILTER_EXPECTED_OTHER_TYPE", expectedType, actualType);
  }
}
