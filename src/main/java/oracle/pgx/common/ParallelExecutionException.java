package oracle.pgx.common;

/**
 * Unchecked wrapper of a failure inside a parallel execution.
 */
public class ParallelExecutionException extends RuntimeException {

  /**
   * Unchecked, so it can pass through lambdas that cannot throw checked exceptions.
   */
  public ParallelExecutionException(Throwable cause) {
    super(cause);
  }

  public ParallelExecutionException(String message, Throwable cause) {
    super(message, cause);
  }
}
