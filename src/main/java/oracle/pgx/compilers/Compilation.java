package oracle.pgx.compilers;

/**
 * The outcome of a compilation: either a result, or the messages telling why the input is
 * malformed.
 *
 * @param <T> the type of the result
 */
public final class Compilation<T> {

  private final T result;
  private final String messages;

  private Compilation(T result, String messages) {
    this.result = result;
    this.messages = messages;
  }

  public static <T> Compilation<T> success(T result) {
    // A null messages string marks success, so inputMalformed() is false here even if the result
    // is null.
    return new Compilation<>(result, null);
  }

  public static <T> Compilation<T> malformed(String messages) {
    // Passing null messages would make this read as a success.
    return new Compilation<>(null, messages);
  }

  /**
   * @return true if the input could not be parsed; {@link #getMessages()} then tells why
   */
  public boolean inputMalformed() {
    return messages != null;
  }

  public String getMessages() {
    return messages;
  }

  /**
   * @return the compiled result, null if the input is malformed
   */
  public T getResult() {
    return result;
  }
}
