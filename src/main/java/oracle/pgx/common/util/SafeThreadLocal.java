package oracle.pgx.common.util;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A thread local whose initial value can be given by overriding {@link #initialValue()} or by a supplier.
 */
public class SafeThreadLocal<T> extends ThreadLocal<T> {

  /**
   * @return a thread local whose initial value on each thread comes from {@code supplier}
   */
  public static <S> SafeThreadLocal<S> withInitial(Supplier<? extends S> supplier) {
    // Checking here makes a null supplier fail at once rather than on the first get() of some
    // thread.
    Objects.requireNonNull(supplier);
    return new SafeThreadLocal<S>() {
      @Override
      protected S initialValue() {
        // This runs once per thread, on its first get() without a prior set(), and again after
        // remove().
        return supplier.get();
      }
    };
  }
}
