/*
 * Orders two indices by the float values found at each index plus the inherited offset, using
 * Float.compare; the graph and node-key flag go to the superclass.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.arrays.FloatArray;

final class FloatIndexSemiSortComparator extends IndexSemiSortComparator {

    // CHECKSTYLE:OFF
    private final FloatArray data;
    // CHECKSTYLE:ON

    public FloatIndexSemiSortComparator(FloatArray dest, GmGraph g, boolean useNodeKeys) {
        super(g, useNodeKeys);
        this.data = dest;
    }

    @Override
    protected int dataCompare(int o1, int o2) {
        return Float.compare(data.get(o1 + offset), data.get(o2 + offset));
    }
}
