package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.arrays.BooleanArray;

/**
 * Comparator that provide a comparison for data array indexed by node id's.
 */
final class BooleanIndexSemiSortComparator extends IndexSemiSortComparator {

  private final BooleanArray data;

  public BooleanIndexSemiSortComparator(BooleanArray dest, GmGraph g, boolean useNodeKeys) {
    super(g, useNodeKeys);
    this.data = dest;
  }

  @Override
  protected int dataCompare(int o1, int o2) {
    // Both indices are shifted by the inherited offset before the data is read. False sorts before
    // true.
    return Boolean.compare(this.data.get(o1 + offset), this.data.get(o2 + offset));
  }

}
