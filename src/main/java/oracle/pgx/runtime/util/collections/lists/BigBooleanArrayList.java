/*
 * Concrete boolean list whose storage is a single growable off-heap byte array. Each constructor
 * passes its allocation tracker, initial capacity and factory on to the BigByteArrayList it wraps.
 */
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class BigBooleanArrayList extends AbstractBigBooleanList<BigByteArrayList> {

    public BigBooleanArrayList(DataStructureFactory dataStructureFactory) {
        super(new BigByteArrayList(dataStructureFactory));
    }

    BigBooleanArrayList(AllocationTracker allocationTracker, DataStructureFactory dataStructureFactory) {
        super(new BigByteArrayList(allocationTracker, dataStructureFactory));
    }

    BigBooleanArrayList(AllocationTracker allocationTracker, long capacity, DataStructureFactory dataStructureFactory) {
        super(new BigByteArrayList(allocationTracker, capacity, dataStructureFactory));
    }

    BigBooleanArrayList(BigBooleanArrayList other) {
        // Clones content, so the copy gets its own memory block rather than sharing the source's
        // bytes.
        super(other.content.clone());
    }

    @Override
    public BigBooleanArrayList clone() {
        return new BigBooleanArrayList(this);
    }
}
