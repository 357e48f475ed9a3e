package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Stores fixed-width records of doubles. A record never spans two segments, because segments are
 * addressed by record index.
 */
public class BigDoubleSegmentRecordList extends BigDoubleSegmentList {

    private final long recordsPerSegment;
    private final int elementsPerRecord;
    private final int shift;
    private final long mask;

    /**
     * Creates a class instance with the specified number of records per segment
     * and elements per record.
     *
     * <p><p><code>recordsPerSegment</code> must be a power of two.
     *
     * @param dataStructureFactory the data structure factory
     * @param recordsPerSegment    the record number to allocate for each segment
     * @param elementsPerRecord    the number of elements to allocate for each record
     */
    public BigDoubleSegmentRecordList(
        DataStructureFactory dataStructureFactory,
        long recordsPerSegment,
        int elementsPerRecord
    ) {
        // The super call must come first, so the check runs after the segment length is fixed; no
        // segment is allocated before it. The super class raises the segment length to at least
        // 131072 elements, so the records per segment are raised to fill such a segment.
        super(dataStructureFactory, BigSegmentListUtils.recordsPerSegment(recordsPerSegment, elementsPerRecord) * elementsPerRecord);
        if (!isPowerOfTwo(recordsPerSegment)) {
            throw new IllegalArgumentException("Records per segment is not a power of 2");
        }
        this.recordsPerSegment = BigSegmentListUtils.recordsPerSegment(recordsPerSegment, elementsPerRecord);
        this.elementsPerRecord = elementsPerRecord;
        this.mask = this.recordsPerSegment - 1;
        this.shift = Long.numberOfTrailingZeros(this.recordsPerSegment);
    }

    /**
     * Creates a class instance with the default number of records per segment.
     *
     * @param dataStructureFactory the data structure factory
     * @param elementsPerRecord    number of elements per record
     */
    public BigDoubleSegmentRecordList(DataStructureFactory dataStructureFactory, int elementsPerRecord) {
        this(dataStructureFactory, 131072L, elementsPerRecord);
    }

    /**
     * Creates a class instance with the specified number of records per segment
     * and one element per record.
     *
     * @param dataStructureFactory the data structure factory
     * @param recordsPerSegment number of records per segment
     */
    public BigDoubleSegmentRecordList(
        DataStructureFactory dataStructureFactory,
        long recordsPerSegment
    ) {
        this(dataStructureFactory, recordsPerSegment, 1);
    }

    /**
     * Creates a class instance with default records per segment and one element per record.
     *
     * @param dataStructureFactory the data structure factory
     */
    public BigDoubleSegmentRecordList(DataStructureFactory dataStructureFactory) {
        this(dataStructureFactory, 131072L, 1);
    }

    public BigDoubleSegmentRecordList(BigDoubleSegmentRecordList other) {
        super(other);
        this.recordsPerSegment = other.recordsPerSegment;
        this.elementsPerRecord = other.elementsPerRecord;
        this.shift = other.shift;
        this.mask = other.mask;
    }

    public void set(long recordIndex, int offsetInRecord, double element) {
        // Bounds are checked only by these assertions.
        assert recordIndex < current : recordIndex;
        assert offsetInRecord < elementsPerRecord : offsetInRecord;
        final long address = indexToAddress(recordIndex, offsetInRecord);
        UNSAFE.putDouble(address, element);
    }

    public double get(long recordIndex, int offsetInRecord) {
        assert recordIndex < current : recordIndex;
        assert offsetInRecord < elementsPerRecord : offsetInRecord;
        final long address = indexToAddress(recordIndex, offsetInRecord);
        return UNSAFE.getDouble(address);
    }

    @Override
    public BigDoubleSegmentRecordList clone() {
        return new BigDoubleSegmentRecordList(this);
    }

    private long indexToAddress(long recordIndex, int offsetInRecord) {
        // Records are laid out consecutively within a segment. With 131072 records per segment
        // (shift 17, mask 131071) and 3 elements per record, record 131075 at offset 2 maps to
        // segment 1, element 3*3+2 = 11, byte 88.
        int segmentId = (int) (recordIndex >> shift);
        long offset = ((recordIndex & mask) * elementsPerRecord) + offsetInRecord;
        assert (offset >= 0);
        Segment segment = segments.get(segmentId);
        return segment.toAbsoluteAddress(offset * TYPE_SIZE);
    }
}
