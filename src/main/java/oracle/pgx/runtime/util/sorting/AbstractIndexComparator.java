package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.ints.IntComparator;

/**
 * Helper class to write index comparators.
 */
public abstract class AbstractIndexComparator implements IntComparator {

  /**
   * {@inheritDoc}
   */
  @Override
  public final int compare(Integer o1, Integer o2) {
    // Unboxes, so a null argument throws NullPointerException.
    return compare(o1.intValue(), o2.intValue());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int compare(int o1, int o2) {
    // Equal data is ordered by index, so two distinct indices never compare equal. The order is
    // then total and repeatable under unstable sorts: indices 5 and 2 with equal data sort as 2,
    // 5.
    int comp = dataCompare(o1, o2);
    if (comp == 0) {
      return Integer.compare(o1, o2);
    }
    return comp;
  }

  /**
   * @param o1
   *          the first index
   * @param o2
   *          the second index
   */
  protected abstract int dataCompare(int o1, int o2);

  /**
   * @param data
   *          get a comparator of according type for the data array.
   */
  public static AbstractIndexComparator getComparator(int[] data) {
    // Always uses integer comparison for an int[].
    return new IntegerIndexComparator(data);
  }

}
