/*
 * Orders long indices by the int values stored at those positions of an IntArray, as the data
 * comparison for AbstractLongIndexComparator.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.impl.JavaIntArray;

final class IntegerLongIndexComparator extends AbstractLongIndexComparator {

  private IntArray data;

  /**
   * Leaves data unset, so setData must run before dataCompare is called.
   */
  public IntegerLongIndexComparator() {
  }

  public IntegerLongIndexComparator(int[] data) {
    setData(data);
  }

  public void setData(int[] data) {
    this.data = new JavaIntArray(data);
  }

  public IntegerLongIndexComparator(IntArray data) {
    this.data = data;
  }

  @Override
  protected int dataCompare(long o1, long o2) {
    return Integer.compare(data.get(o1), data.get(o2));
  }

}
