/*
 * Orders two indices by the double values at those indices shifted by the inherited offset, using
 * Double.compare; the graph and node-key flag are passed to the superclass.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.arrays.DoubleArray;

final class DoubleIndexSemiSortComparator extends IndexSemiSortComparator {

    // CHECKSTYLE:OFF
    private final DoubleArray data;
    // CHECKSTYLE:ON

    public DoubleIndexSemiSortComparator(DoubleArray dest, GmGraph g, boolean useNodeKeys) {
        super(g, useNodeKeys);
        this.data = dest;
    }

    @Override
    protected int dataCompare(int o1, int o2) {
        return Double.compare(data.get(o1 + offset), data.get(o2 + offset));
    }
}
