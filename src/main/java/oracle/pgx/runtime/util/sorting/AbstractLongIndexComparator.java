package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.longs.LongComparator;

/**
 * Helper class to write index comparators.
 */
public abstract class AbstractLongIndexComparator implements LongComparator {

  /**
   * {@inheritDoc}
   */
  @Override
  public final int compare(Long o1, Long o2) {
    return compare(o1.longValue(), o2.longValue());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int compare(long o1, long o2) {
    // Equal data falls back to index order, so distinct indices never tie.
    int comp = dataCompare(o1, o2);
    if (comp == 0) {
      return Long.compare(o1, o2);
    }
    return comp;
  }

  /**
   * @param o1 the first index
   * @param o2 the second index
   */
  protected abstract int dataCompare(long o1, long o2);

}
