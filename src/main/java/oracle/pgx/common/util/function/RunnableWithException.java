package oracle.pgx.common.util.function;

/**
 * A runnable that may throw an exception of type T.
 */
@FunctionalInterface
public interface RunnableWithException<T extends Throwable> {

  /**
   * Generic T lets a lambda throw a checked exception through this.
   */
  void run() throws T;
}
