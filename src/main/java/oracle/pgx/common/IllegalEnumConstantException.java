package oracle.pgx.common;

import java.util.Arrays;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Thrown when a code path meets an enum constant it does not handle.
 */
public class IllegalEnumConstantException extends IllegalArgumentException {

  public IllegalEnumConstantException(Enum<?> constant) {
    // getDeclaringClass is used rather than getClass, since a constant with its own body is an
    // anonymous subclass whose simple name is empty. A null constant passes null.
    super(ErrorMessages.getMessage("ILLEGAL_ENUM_CONSTANT", constant,
        constant == null ? null : constant.getDeclaringClass().getSimpleName()));
  }

  private IllegalEnumConstantException(String message) {
    super(message);
  }

  /**
   * Creates the exception for {@code constant}, naming the constants that would have been accepted.
   */
  @SafeVarargs
  public static <E extends Enum<E>> IllegalEnumConstantException create(E constant, E... expected) {
    // An empty expected list prints as [].
    return new IllegalEnumConstantException(
        ErrorMessages.getMessage("UNEXPECTED_ENUM_CONSTANT", constant, Arrays.toString(expected)));
  }
}
