/*
 * Provides the extreme values and the less, greater and equal tests used by the map classes of
 * this package, for int, long, float, double and Comparable operands. Each test calls the compare
 * overload for its type and checks the sign, so all three tests share one ordering per type. The
 * class holds no state and cannot be instantiated.
 */
package oracle.pgx.runtime.map;

/**
 * Helpers providing extreme values and comparisons of keys and values for concrete implementations of a
 * {@link GmMap}.
 *
 */
final class MapHelper {

  private MapHelper() {
  }

  static short minShort() {
    return Short.MIN_VALUE;
  }

  static short maxShort() {
    return Short.MAX_VALUE;
  }

  static int minInt() {
    return Integer.MIN_VALUE;
  }

  static int maxInt() {
    return Integer.MAX_VALUE;
  }

  static long minLong() {
    return Long.MIN_VALUE;
  }

  static long maxLong() {
    return Long.MAX_VALUE;
  }

  /**
   * Uses the infinities, not Float.MIN_VALUE (the smallest positive float), so every finite float
   * lies between minFloat and maxFloat.
   */
  static float minFloat() {
    return Float.NEGATIVE_INFINITY;
  }

  static float maxFloat() {
    return Float.POSITIVE_INFINITY;
  }

  static double minDouble() {
    return Double.NEGATIVE_INFINITY;
  }

  static double maxDouble() {
    return Double.POSITIVE_INFINITY;
  }

  static boolean less(final int x, final int y) {
    return compare(x, y) < 0;
  }

  static boolean less(final long x, final long y) {
    return compare(x, y) < 0;
  }

  /**
   * Follows Float.compare rather than <, so NaN ranks above positive infinity and less(-0.0f,
   * 0.0f) is true.
   */
  static boolean less(final float x, final float y) {
    return compare(x, y) < 0;
  }

  static boolean less(final double x, final double y) {
    return compare(x, y) < 0;
  }

  static <T extends Comparable<T>> boolean less(final T x, final T y) {
    return compare(x, y) < 0;
  }

  static boolean greater(final int x, final int y) {
    return compare(x, y) > 0;
  }

  static boolean greater(final long x, final long y) {
    return compare(x, y) > 0;
  }

  static boolean greater(final float x, final float y) {
    return compare(x, y) > 0;
  }

  static boolean greater(final double x, final double y) {
    return compare(x, y) > 0;
  }

  static <T extends Comparable<T>> boolean greater(final T x, final T y) {
    return compare(x, y) > 0;
  }

  /**
   * Unlike the other compare overloads, this one is package-visible.
   */
  static int compare(final int x, final int y) {
    return Integer.compare(x, y);
  }

  private static int compare(final long x, final long y) {
    return Long.compare(x, y);
  }

  private static int compare(final float x, final float y) {
    return Float.compare(x, y);
  }

  private static int compare(final double x, final double y) {
    return Double.compare(x, y);
  }

  /**
   * Calls x.compareTo(y), so a null x throws NullPointerException.
   */
  private static <T extends Comparable<T>> int compare(final T x, final T y) {
    return x.compareTo(y);
  }

  static boolean equal(final int x, final int y) {
    return compare(x, y) == 0;
  }

  static boolean equal(final long x, final long y) {
    return compare(x, y) == 0;
  }

  /**
   * Unlike ==, equal(NaN, NaN) is true and equal(0.0f, -0.0f) is false under Float.compare.
   */
  static boolean equal(final float x, final float y) {
    return compare(x, y) == 0;
  }

  static boolean equal(final double x, final double y) {
    return compare(x, y) == 0;
  }

  static <T extends Comparable<T>> boolean equal(final T x, final T y) {
    return compare(x, y) == 0;
  }
}
