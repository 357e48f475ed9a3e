package oracle.pgx.runtime.delta.update;

import oracle.pgx.common.Measurable;
import oracle.pgx.runtime.util.UnsafeUtils;

/**
 * Map data from an original data and a target data range:
 *  This mapper is used for mapping vertex and edge property data
 * from removed or changed ids to added ids.
 */
final class BoundedRangeMapper implements Measurable {

    private final int[] from;
    private final int[] to;

    /**
     * @param fromRange length of property array (updated graph)
     * @param toRange length of property array (original graph)
     */
    BoundedRangeMapper(int fromRange, int toRange) {
        // Both arrays start zeroed, so an id never set maps to id 0 rather than to a marker value.
        this.from = new int[fromRange];
        this.to = new int[toRange];
    }

    /**
     * Records the mapping in both directions; setting a second pair for the same id overwrites
     * only one side and leaves the other side stale.
     */
    void set(int fromId, int toId) {
        from[fromId] = toId;
        to[toId] = fromId;
    }

    /**
     * get the 'from' index for a target id value
     * @param toId a target id for which we require the original id for
     */
    int getKeyForValue(int toId) {
        return this.to[toId];
    }

    /**
     * @param fromId a target id for which we require the original id for
     */
    int getValueForKey(int fromId) {
        return this.from[fromId];
    }

    /**
     * length of property array (updated graph)
     */
    int getFromRange() {
        return this.from.length;
    }

    /**
     * length of property array (original graph)
     */
    int getToRange() {
        return this.to.length;
    }

    @Override
    public long getSizeInBytes() {
        // Two int arrays, e.g. 1000 and 800 entries give 1800 * 4 = 7200 bytes. The product is
        // computed in int before widening to long.
        return (from.length + to.length) * UnsafeUtils.SIZE_OF_Int;
    }
}
