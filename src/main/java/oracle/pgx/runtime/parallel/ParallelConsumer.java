package oracle.pgx.runtime.parallel;

import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

import oracle.pgx.common.ParallelExecutionException;

/**
 * A variant of {@link java.util.function.Consumer} whose accept() method can be declared to throw
 * an {@link InterruptedException}. Such an exception is thrown, for example if the thread running
 * this code is interrupted as a result of the system shutting down.
 * <p>
 * A {@code ParallelConsumer} is declared to be a sub-interface of {@link Consumer}, such that
 * parallel consumer instances can be instantiated anywhere a {@code Consumer} can be used. The
 * opposite isn't true: an ordinary consumer does not necessarily throw an {@code
 * InterruptedException} and therefore cannot always be used as a {@code ParallelConsumer}.
 * <p>
 * This interface does not override andThen() for now.
 */
@FunctionalInterface
public interface ParallelConsumer<T> extends Consumer<T> {

  /**
   * Performs this operation on the given argument or throws an exception.
   *
   * @param t the input argument
   * @throws InterruptedException if the thread running this method was interrupted
   */
  void acceptWithException(T t) throws InterruptedException;

  /**
   * Performs this operation on the given argument. If an {@code InterruptedException} is thrown by
   * the underlying acceptWithException() method, it is wrapped in this {@code accept()} method, and
   * re-thrown as a {@link ParallelExecutionException}.
   *
   * @param t the input argument
   * @throws ParallelExecutionException if the thread running this method was interrupted
   */
  default void accept(T t) {
    // Interruption is turned into an unchecked ParallelExecutionException so the consumer can be
    // passed where a plain Consumer is expected.
    try {
      acceptWithException(t);
    } catch (InterruptedException e) {
      throw new ParallelExecutionException(e);
    }
  }

  /*
   * Derived functional interface types for primitive types as per java.util.function package.
   */
  /*
   * IMPORTANT: Keep all interface members of this interface and its derived interfaces for primitive
   * types in sync.
   */

  @FunctionalInterface
  interface ParallelIntConsumer extends IntConsumer {
    /**
     * Performs this operation on the given argument or throws an exception.
     *
     * @param value an int value
     * @throws InterruptedException if the thread running this method was interrupted
     */
    void acceptWithException(int value) throws InterruptedException;

    /**
     * Performs this operation on the given argument. If an {@code InterruptedException} is thrown by
     * the underlying acceptWithException() method, it is wrapped in this {@code accept()} method, and
     * re-thrown as a {@link ParallelExecutionException}.
     *
     * @param value an int value
     * @throws ParallelExecutionException if the thread running this method was interrupted
     */
    default void accept(int value) {
      // Same wrapping as the object variant; keep all four variants identical.
      try {
        acceptWithException(value);
      } catch (InterruptedException e) {
        throw new ParallelExecutionException(e);
      }
    }
  }

  /**
   * Long counterpart of ParallelIntConsumer; same contract on interruption.
   */
  @FunctionalInterface
  interface ParallelLongConsumer extends LongConsumer {
    /**
     * Performs this operation on the given argument or throws an exception.
     *
     * @param value a long value
     * @throws InterruptedException if the thread running this method was interrupted
     */
    void acceptWithException(long value) throws InterruptedException;

    /**
     * Performs this operation on the given argument. If an {@code InterruptedException} is thrown by
     * the underlying acceptWithException() method, it is wrapped in this {@code accept()} method, and
     * re-thrown as a {@link ParallelExecutionException}.
     *
     * @param value a long value
     * @throws ParallelExecutionException if the thread running this method was interrupted
     */
    default void accept(long value) {
      try {
        acceptWithException(value);
      } catch (InterruptedException e) {
        throw new ParallelExecutionException(e);
      }
    }
  }

  /**
   * Double counterpart of ParallelIntConsumer; same contract on interruption.
   */
  @FunctionalInterface
  interface ParallelDoubleConsumer extends DoubleConsumer {
    /**
     * Performs this operation on the given argument or throws an exception.
     *
     * @param value a double value
     * @throws InterruptedException if the thread running this method was interrupted
     */
    void acceptWithException(double value) throws InterruptedException;

    /**
     * Performs this operation on the given argument. If an {@code InterruptedException} is thrown by
     * the underlying acceptWithException() method, it is wrapped in this {@code accept()} method, and
     * re-thrown as a {@link ParallelExecutionException}.
     *
     * @param value a double value
     * @throws ParallelExecutionException if the thread running this method was interrupted
     */
    default void accept(double value) {
      try {
        acceptWithException(value);
      } catch (InterruptedException e) {
        throw new ParallelExecutionException(e);
      }
    }
  }
}
