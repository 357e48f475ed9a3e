/*
 * Concrete boolean list stored in a segmented byte list. Its constructors choose the segment size
 * and, optionally, the allocation tracker used for that storage.
 */
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class BigBooleanSegmentList extends AbstractBigBooleanSegmentList<BigByteSegmentList> {

    public BigBooleanSegmentList(DataStructureFactory dataStructureFactory) {
        super(new BigByteSegmentList(dataStructureFactory));
    }

    /**
     * elementsPerSegment is passed unchanged to the byte segment list and sets how many booleans
     * each segment holds.
     */
    public BigBooleanSegmentList(DataStructureFactory dataStructureFactory, long elementsPerSegment) {
        super(new BigByteSegmentList(dataStructureFactory, elementsPerSegment));
    }

    public BigBooleanSegmentList(AllocationTracker allocationTracker, DataStructureFactory dataStructureFactory,
                                 long elementsPerSegment) {
        super(new BigByteSegmentList(allocationTracker, dataStructureFactory, elementsPerSegment));
    }

    BigBooleanSegmentList(BigBooleanSegmentList other) {
        // Clones the byte segment content, so the copy does not share segments with the source.
        super(other.content.clone());
    }

    @Override
    public BigBooleanSegmentList clone() {
        return new BigBooleanSegmentList(this);
    }
}
