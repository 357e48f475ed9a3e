package oracle.pgx.filter.nodes.exceptions;

/**
 * Exception indicating a problem preparing a filter tree for evaluation (before the tree was even available to use).
 */
public class FilterPreparationException extends RuntimeException {

  /**
   * Needed because RuntimeException is Serializable.
   */
  private static final long serialVersionUID = 1309889404406537311L;

  public FilterPreparationException() {
    super();
  }

  public FilterPreparationException(final String string) {
    super(string);
  }

  /**
   * Wraps another exception as the cause, so its message and stack trace stay reachable.
   */
  public FilterPreparationException(Exception cause) {
    super(cause);
  }
}
