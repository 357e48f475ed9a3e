package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 *
 * Helper class that is used to compare array elements by index.
 *<p>
 * <b>Warning: Use only when sorting order by groups is relevant!</b>
 * Used to sort the entries of a value array without changing the array itself.
 * The value array is only ever read, not written to.
 */
final class LongIndexSemiSortComparator extends IndexSemiSortComparator {

    private final LongArray data;

    public LongIndexSemiSortComparator(LongArray dest, GmGraph g, boolean useNodeKeys) {
        super(g, useNodeKeys);
        this.data = dest;
    }

    @Override
    protected int dataCompare(int o1, int o2) {
        // The indexes are relative to the current neighborhood, so offset, the first edge of that
        // neighborhood, is added to reach the absolute slot in data.
        return Long.compare(data.get(o1 + offset), data.get(o2 + offset));
    }
}
