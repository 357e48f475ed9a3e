package oracle.pgx.config;

/**
 * Settings fixed for the whole build, read once by static initializers.
 */
public final class StaticConfig {

  /**
   * Created once when the class loads. Every getter below returns a constant, so the one instance
   * holds no state.
   */
  private static final StaticConfig INSTANCE = new StaticConfig();

  private StaticConfig() {
  }

  public static StaticConfig get() {
    return INSTANCE;
  }

  /**
   * @return whether graph sizes are limited to {@link #getMaxNumEdges()} edges
   */
  public boolean isLimitGraphSize() {
    // Fixed at false, so this class never asks for a graph size limit.
    return false;
  }

  public int getMaxNumEdges() {
    // Integer.MAX_VALUE, which is 2147483647, the largest edge count an int can hold.
    return Integer.MAX_VALUE;
  }

  /**
   * @return whether this is a release build, where off-heap allocations are not tracked
   */
  public boolean isRelease() {
    return true;
  }
}
