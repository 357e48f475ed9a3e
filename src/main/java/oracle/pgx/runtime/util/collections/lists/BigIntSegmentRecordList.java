/*
 * Stores fixed-length records of ints in the segmented off-heap list, each record taking
 * elementsPerRecord consecutive ints. Each segment is sized for recordsPerSegment whole records,
 * so no record spans two segments. Record-level get and set resolve a record index and a position
 * inside it using a shift and a mask on the records per segment.
 */
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Type of BigIntSegmentList that supports contiguously filled records
 */
public class BigIntSegmentRecordList extends BigIntSegmentList {

    private final long recordsPerSegment;
    private final int elementsPerRecord;
    private final int shift;
    private final long mask;

    public BigIntSegmentRecordList(DataStructureFactory dataStructureFactory, long recordsPerSegment, int elementsPerRecord) {
        // The parent raises elementsPerSegment to at least 131072, so the records per segment are
        // raised to fill such a segment.
        super(dataStructureFactory, BigSegmentListUtils.recordsPerSegment(recordsPerSegment, elementsPerRecord) * elementsPerRecord);

        // The power-of-two check applies to the requested count, while shift and mask below are
        // taken from the adjusted count.
        if (!isPowerOfTwo(recordsPerSegment)) {
            throw new IllegalArgumentException("Records per segment is not a power of 2");
        }

        this.recordsPerSegment = BigSegmentListUtils.recordsPerSegment(recordsPerSegment, elementsPerRecord);
        this.elementsPerRecord = elementsPerRecord;
        this.mask = this.recordsPerSegment - 1L;
        this.shift = Long.numberOfTrailingZeros(this.recordsPerSegment);
    }

    public BigIntSegmentRecordList(DataStructureFactory dataStructureFactory, int elementsPerRecord) {
        this(dataStructureFactory, 131072L, elementsPerRecord);
    }

    public BigIntSegmentRecordList(DataStructureFactory dataStructureFactory, long recordsPerSegment) {
        this(dataStructureFactory, recordsPerSegment, 1);
    }

    public BigIntSegmentRecordList(DataStructureFactory dataStructureFactory) {
        this(dataStructureFactory, 131072L, 1);
    }

    /**
     * Segments are deep-copied by the parent's copy constructor; the record layout fields are then
     * copied so the clone addresses records the same way.
     */
    public BigIntSegmentRecordList(BigIntSegmentRecordList other) {
        super(other);
        this.recordsPerSegment = other.recordsPerSegment;
        this.elementsPerRecord = other.elementsPerRecord;
        this.shift = other.shift;
        this.mask = other.mask;
    }

    public void set(long recordIndex, int offsetInRecord, int element) {
        assert recordIndex < current : recordIndex;
        assert offsetInRecord < elementsPerRecord : offsetInRecord;
        final long address = indexToAddress(recordIndex, offsetInRecord);
        UNSAFE.putInt(address, element);
    }

    public int get(long recordIndex, int offsetInRecord) {
        assert recordIndex < current : recordIndex;
        assert offsetInRecord < elementsPerRecord : offsetInRecord;
        final long address = indexToAddress(recordIndex, offsetInRecord);
        return UNSAFE.getInt(address);
    }

    @Override
    public BigIntSegmentRecordList clone() {
        return new BigIntSegmentRecordList(this);
    }

    private long indexToAddress(long recordIndex, int offsetInRecord) {
        int segmentId = (int) (recordIndex >> shift);
        // Example with 65536 records per segment and two ints per record: record 70000, position 1
        // lies in segment 70000 >> 16 = 1 at element (70000 & 65535) * 2 + 1 = 4464 * 2 + 1 =
        // 8929.
        long offset = (recordIndex & mask) * elementsPerRecord + offsetInRecord;
        assert offset >= 0L;
        Segment segment = segments.get(segmentId);
        return segment.toAbsoluteAddress(offset * TYPE_SIZE);
    }
}
