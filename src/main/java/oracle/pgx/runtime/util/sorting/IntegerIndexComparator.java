/*
 * Orders int indices by the int values stored at those positions of an IntArray, supplying the
 * value comparison that AbstractIndexComparator calls through dataCompare.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.impl.JavaIntArray;

final class IntegerIndexComparator extends AbstractIndexComparator {

  private IntArray data;

  /**
   * Leaves data unset, so setData must be called before any comparison.
   */
  public IntegerIndexComparator() {
  }

  public IntegerIndexComparator(int[] data) {
    setData(data);
  }

  public void setData(int[] data) {
    this.data = new JavaIntArray(data);
  }

  public IntegerIndexComparator(IntArray data) {
    this.data = data;
  }

  @Override
  protected int dataCompare(int o1, int o2) {
    return Integer.compare(data.get((long) o1), data.get((long) o2));
  }

}
