package oracle.pgx.runtime.util.sorting;

/**
 * Compares two elements identified by their indices.
 */
@FunctionalInterface
public interface GenericComparator {

  /**
   * Compares its two arguments for order.  Returns a negative integer,
   * zero, or a positive integer as the first element is less than, equal
   * to, or greater than the second element.
   *
   * In addition, any implementor must ensure that the relation as defined
   * by this function is transitive: {@code ((compare(a, b)&gt;0 &amp;&amp; compare(b, c)&gt;0) implies compare(a, c)&gt;0)}
   * and that {@code compare(a, b) == -compare(b, a)} holds.
   *
   * @param k1 the first element
   * @param k2 the second element
   * @return a negative integer, zero, or a positive integer as the
   * first argument is less than, equal to, or
   * greater than the second element.
   */
  int compare(long k1, long k2);
}
