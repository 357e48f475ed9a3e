package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * This implementation of BigByteSegmentList stores the collection into fixed sized segments.
 *
 * Records are assumed to have a constant number of elements.
 * A connectivity list would be an example for a constant number of elements per record.
 * Records must not be split between multiple segments.
 */
public class BigByteSegmentRecordList extends BigByteSegmentList {
  private final long recordsPerSegment;
  private final int elementsPerRecord;
  private final int shift;
  private final long mask;

  /**
   * Creates an empty list of records.
   */
  public BigByteSegmentRecordList(DataStructureFactory dataStructureFactory, long recordsPerSegment,
      int elementsPerRecord) {
    // Elements per segment are records times record length, so a record never spans two segments.
    // The parent raises it to at least 131072, so the records per segment are raised to fill such a
    // segment.
    super(dataStructureFactory, BigSegmentListUtils.recordsPerSegment(recordsPerSegment, elementsPerRecord) * elementsPerRecord);
    // Record lookup uses a shift and mask, which are only correct for a power-of-two record count.
    if (!isPowerOfTwo(recordsPerSegment)) {
      throw new IllegalArgumentException("Records per segment is not a power of 2");
    }
    this.recordsPerSegment = BigSegmentListUtils.recordsPerSegment(recordsPerSegment, elementsPerRecord);
    this.elementsPerRecord = elementsPerRecord;
    this.mask = this.recordsPerSegment - 1;
    this.shift = Long.numberOfTrailingZeros(this.recordsPerSegment);
  }

  public BigByteSegmentRecordList(DataStructureFactory dataStructureFactory, int elementsPerRecord) {
    this(dataStructureFactory, 131072L, elementsPerRecord);
  }

  public BigByteSegmentRecordList(DataStructureFactory dataStructureFactory, long recordsPerSegment) {
    this(dataStructureFactory, recordsPerSegment, 1);
  }

  public BigByteSegmentRecordList(DataStructureFactory dataStructureFactory) {
    this(dataStructureFactory, 131072L, 1);
  }

  public BigByteSegmentRecordList(BigByteSegmentRecordList other) {
    super(other);
    this.recordsPerSegment = other.recordsPerSegment;
    this.elementsPerRecord = other.elementsPerRecord;
    this.shift = other.shift;
    this.mask = other.mask;
  }

  public void set(long recordIndex, int offsetInRecord, byte element) {
    assert recordIndex < current : recordIndex;
    assert offsetInRecord < elementsPerRecord : offsetInRecord;
    long address = indexToAddress(recordIndex, offsetInRecord);
    UNSAFE.putByte(address, element);
  }

  public byte get(long recordIndex, int offsetInRecord) {
    assert recordIndex < current : recordIndex;
    assert offsetInRecord < elementsPerRecord : offsetInRecord;
    long address = indexToAddress(recordIndex, offsetInRecord);
    return UNSAFE.getByte(address);
  }

  @Override
  public BigByteSegmentRecordList clone() {
    return new BigByteSegmentRecordList(this);
  }

  private long indexToAddress(long recordIndex, int offsetInRecord) {
    int segmentId = (int) (recordIndex >> shift);
    // E.g. 4 bytes per record with 131072 records per segment: record 131073, slot 2 lands in
    // segment 1 at byte offset 6.
    long offset = (recordIndex & mask) * elementsPerRecord + offsetInRecord;
    assert offset >= 0;
    Segment segment = segments.get(segmentId);
    return segment.toAbsoluteAddress(offset * TYPE_SIZE);
  }
}
