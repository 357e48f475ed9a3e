/*
 * Orders int indices by the int values in an IntArray, reading each value at the index shifted by
 * the offset held in IndexSemiSortComparator.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.arrays.IntArray;

final class IntegerIndexSemiSortComparator extends IndexSemiSortComparator {

  private final IntArray data;

  public IntegerIndexSemiSortComparator(IntArray dest, GmGraph g, boolean useNodeKeys) {
    super(g, useNodeKeys);
    data = dest;
  }

  @Override
  protected int dataCompare(int o1, int o2) {
    return Integer.compare(data.get(o1 + offset), data.get(o2 + offset));
  }

}
