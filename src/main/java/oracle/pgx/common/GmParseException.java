package oracle.pgx.common;

/**
 * Thrown when a value cannot be parsed.
 */
public class GmParseException extends Exception {

  public GmParseException(String message) {
    super(message);
  }

  /**
   * Throwable takes the message from cause.toString().
   */
  public GmParseException(Throwable cause) {
    super(cause);
  }
}
