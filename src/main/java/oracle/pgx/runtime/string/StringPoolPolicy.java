package oracle.pgx.runtime.string;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Defines how a {@link StringPool} stores strings.
 */
public interface StringPoolPolicy {

  /**
   * Determines whether a string should be pooled.
   *
   * @param string string value
   * @param pool string pool
   * @return true iff string should be pooled
   */
  boolean poolString(String string, GenericStringPool<?> pool);

  /**
   * Message for callers that must fail when poolString returns false; may be null when the policy
   * never rejects.
   */
  String getErrorMessage();
  /**
   * Pools every string, do not set a limit to the pool size.
   *
   * @return policy pooling all strings without limits
   */
  static StringPoolPolicy poolAllPolicy() {
    return new PoolAllPolicy();
  }

  /**
   * Pool up to {@code maxPoolSize} distinct strings and do not pool any additional strings.
   *
   * @param maxPoolSize maximum number of distinct strings to pool
   * @return limited policy
   */
  static StringPoolPolicy limitedPoolingPolicy(long maxPoolSize) {
    return new LimitedPoolingPolicy(maxPoolSize);
  }

  /**
   * Never rejects, so its error message stays null.
   */
  final class PoolAllPolicy implements StringPoolPolicy {

    @Override
    public boolean poolString(String string, GenericStringPool<?> pool) {
      return true;
    }

    @Override
    public String getErrorMessage() {
      return null;
    }
  }

  final class LimitedPoolingPolicy implements StringPoolPolicy {

    private final long maxPoolSize;

    private LimitedPoolingPolicy(long maxPoolSize) {
      this.maxPoolSize = maxPoolSize;
    }

    @Override
    public boolean poolString(String string, GenericStringPool<?> pool) {
      // Checked against the current size before adding, so at most maxPoolSize distinct strings
      // get in; with 0 nothing is pooled.
      return pool.size() < maxPoolSize;
    }

    @Override
    public String getErrorMessage() {
      return ErrorMessages.getMessage("STRING_POOL_SIZE_EXCEEDED", maxPoolSize);
    }
  }
}
