/*
 * Stores fixed-width records of floats in the segmented off-heap storage inherited from
 * BigFloatSegmentList, addressing each float by a record index and an offset inside that record.
 * The constructors fix the layout, meaning how many records share one segment and how many floats
 * each record holds, and derive a shift and mask from it. set and get pass through indexToAddress,
 * which picks the segment with the shift and the position inside it with the mask, and then read
 * or write that address with UNSAFE.
 */
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A joint array list with records
 */
public class BigFloatSegmentRecordList extends BigFloatSegmentList {

    /**
     * The layout fields are fixed at construction and copied as-is by the copy constructor, so a
     * clone maps every (record, offset) pair to the same position in its own segments.
     */
    private final long recordsPerSegment;
    private final int elementsPerRecord;
    private final int shift;
    private final long mask;

    public BigFloatSegmentRecordList(DataStructureFactory dataStructureFactory, long recordsPerSegment,
            int elementsPerRecord) {
        // The segment length in floats is recordsPerSegment * elementsPerRecord, so one record
        // never spans two segments; the parent raises it to at least 131072, so the records per
        // segment are raised to fill such a segment. The super call must come first, so the
        // power-of-two check only runs afterwards.
        super(dataStructureFactory, BigSegmentListUtils.recordsPerSegment(recordsPerSegment, elementsPerRecord) * elementsPerRecord);
        if (!isPowerOfTwo(recordsPerSegment)) {
            throw new IllegalArgumentException("Records per segment is not a power of 2");
        }
        this.recordsPerSegment = BigSegmentListUtils.recordsPerSegment(recordsPerSegment, elementsPerRecord);
        this.elementsPerRecord = elementsPerRecord;
        // The mask and shift only replace modulo and division when the records per segment are a
        // power of two; with 131072 records the mask is 131071 and the shift is 17.
        this.mask = this.recordsPerSegment - 1;
        this.shift = Long.numberOfTrailingZeros(this.recordsPerSegment);
    }

    public BigFloatSegmentRecordList(DataStructureFactory dataStructureFactory, int elementsPerRecord) {
        this(dataStructureFactory, 128 * 1024, elementsPerRecord);
    }

    @SuppressWarnings("unused")
    public BigFloatSegmentRecordList(DataStructureFactory dataStructureFactory, long recordsPerSegment) {
        this(dataStructureFactory, recordsPerSegment, 1);
    }

    public BigFloatSegmentRecordList(DataStructureFactory dataStructureFactory) {
        this(dataStructureFactory, 128 * 1024, 1);
    }

    public BigFloatSegmentRecordList(BigFloatSegmentRecordList other) {
        super(other);
        this.recordsPerSegment = other.recordsPerSegment;
        this.elementsPerRecord = other.elementsPerRecord;
        this.shift = other.shift;
        this.mask = other.mask;
    }

    public void set(long recordIndex, int offsetInRecord, float element) {
        // These checks run only with assertions enabled; otherwise an out-of-range index reaches
        // UNSAFE unchecked.
        assert recordIndex < current : recordIndex;
        assert offsetInRecord < elementsPerRecord : offsetInRecord;
        long address = indexToAddress(recordIndex, offsetInRecord);
        UNSAFE.putFloat(address, element);
    }

    public float get(long recordIndex, int offsetInRecord) {
        assert recordIndex < current : recordIndex;
        assert offsetInRecord < elementsPerRecord : offsetInRecord;
        long address = indexToAddress(recordIndex, offsetInRecord);
        return UNSAFE.getFloat(address);
    }

    @Override
    public BigFloatSegmentRecordList clone() {
        return new BigFloatSegmentRecordList(this);
    }

    private long indexToAddress(long recordIndex, int offsetInRecord) {
        // With shift 17, mask 131071 and 3 floats per record, record 131075 at offset 2 lands in
        // segment 1 at float (3 * 3 + 2) = 11, then the offset is scaled by TYPE_SIZE to bytes.
        int segmentId = (int) (recordIndex >> shift);
        long offset = (recordIndex & mask) * elementsPerRecord + offsetInRecord;
        assert offset >= 0;
        Segment segment = segments.get(segmentId);
        return segment.toAbsoluteAddress(offset * TYPE_SIZE);
    }
}
