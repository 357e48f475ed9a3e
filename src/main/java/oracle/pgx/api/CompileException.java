package oracle.pgx.api;

/**
 * Thrown by a compiler when an input cannot be turned into its compiled form.
 */
public class CompileException extends Exception {

  /**
   * Changing this makes instances serialized under the old value unreadable.
   */
  private static final long serialVersionUID = 5086243473526104353L;

  public CompileException(String message) {
    super(message);
  }

  public CompileException(String message, Throwable cause) {
    super(message, cause);
  }
}
