package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A list of records, i.e., fixed length sets, of long elements that grows by adding new segments.
 * The list's elements are always stored in contiguous blocks, i.e., segments, in memory where one
 * segments contains a fixed number of records.
 *
 */
public class BigLongSegmentRecordList extends BigLongSegmentList {
  private final long recordsPerSegment;
  private final int elementsPerRecord;
  private final int shift;
  private final long mask;

  /**
   * Constructs a new big long record list to hold the specified number of records per segment. The
   * records contain a fixed number of elements. The list will grow as necessary by adding
   * segments. One segment contains a fixed number of records.
   *
   * @param recordsPerSegment
   *          the number of records to hold per segment
   * @param elementsPerRecord
   *          the number of elements in a record
   */
  public BigLongSegmentRecordList(final DataStructureFactory dataStructureFactory, final long recordsPerSegment,
      final int elementsPerRecord) {
    // The base list receives the element count per segment and raises it to at least 131072, so the
    // records per segment are raised to fill such a segment. The power-of-two check can only run
    // after this call, since Java requires the super call first.
    super(dataStructureFactory, BigSegmentListUtils.recordsPerSegment(recordsPerSegment, elementsPerRecord) * elementsPerRecord);
    // Record indexes are split into segment and slot by shift and mask, which needs a power-of-two
    // record count.
    if (!isPowerOfTwo(recordsPerSegment)) {
      throw new IllegalArgumentException("Records per segment is not a power of 2");
    }
    this.recordsPerSegment = BigSegmentListUtils.recordsPerSegment(recordsPerSegment, elementsPerRecord);
    this.elementsPerRecord = elementsPerRecord;
    this.mask = this.recordsPerSegment - 1;
    this.shift = Long.numberOfTrailingZeros(this.recordsPerSegment);
  }

  /**
   * Constructs a new big long record list with the default number of records per segment. The
   * records contain a fixed number of elements. The list will grow as necessary by adding segments.
   * One segment contains a fixed number of records.
   *
   * @param elementsPerRecord
   *          the number of elements in a record
   */
  public BigLongSegmentRecordList(final DataStructureFactory dataStructureFactory, final int elementsPerRecord) {
    this(dataStructureFactory, 131072L, elementsPerRecord);
  }

  /**
   * Constructs a new big long list to hold the specified number of records per segment. The
   * records contain one element. The list will grow as necessary by adding segments. One segment
   * contains a fixed number of records.
   *
   * @param recordsPerSegment
   *          the number of records to hold per segment
   */
  public BigLongSegmentRecordList(final DataStructureFactory dataStructureFactory, final long recordsPerSegment) {
    this(dataStructureFactory, recordsPerSegment, 1);
  }

  /**
   * Constructs a new big long record list with the default number of records per segment. The
   * records contain one element. The list will grow as necessary by adding segments. One segment
   * contains a fixed number of records.
   */
  public BigLongSegmentRecordList(final DataStructureFactory dataStructureFactory) {
    this(dataStructureFactory, 131072L, 1);
  }

  /**
   * Copies the segment data through the base copy constructor, then the record layout fields.
   */
  public BigLongSegmentRecordList(BigLongSegmentRecordList other) {
    super(other);
    this.recordsPerSegment = other.recordsPerSegment;
    this.elementsPerRecord = other.elementsPerRecord;
    this.shift = other.shift;
    this.mask = other.mask;
  }

  /**
   * Replaces an element of a record in this big list.
   *
   * @param recordIndex
   *          the record index
   * @param offsetInRecord
   *          the offset within the record
   * @param element
   *          the new value
   */
  public void set(long recordIndex, final int offsetInRecord, long element) {
    // The record index is checked against size(), and offsetInRecord against elementsPerRecord,
    // only when assertions are enabled.
    assert recordIndex < current : recordIndex;
    assert offsetInRecord < elementsPerRecord : offsetInRecord;
    long address = indexToAddress(recordIndex, offsetInRecord);
    UNSAFE.putLong(address, element);
  }

  /**
   * Returns an element of a record in this big list.
   *
   * @param recordIndex
   *          the record index
   * @param offsetInRecord
   *          the offset within the record
   * @return the element at offsetInRecord of recordIndex
   */
  public long get(long recordIndex, final int offsetInRecord) {
    assert recordIndex < current : recordIndex;
    assert offsetInRecord < elementsPerRecord : offsetInRecord;
    long address = indexToAddress(recordIndex, offsetInRecord);
    return UNSAFE.getLong(address);
  }

  @Override
  public BigLongSegmentRecordList clone() {
    return new BigLongSegmentRecordList(this);
  }

  /**
   * Example: 131072 records per segment (shift 17, mask 131071) and 2 elements per record. Record
   * 131075 at offset 1 lands in segment 1 at element 3*2+1 = 7, byte 56.
   */
  private long indexToAddress(long recordIndex, final int offsetInRecord) {
    int segmentId = (int) (recordIndex >> shift);
    long offset = ((recordIndex & mask) * elementsPerRecord) + offsetInRecord;
    assert offset >= 0;
    Segment segment = this.segments.get(segmentId);
    return segment.toAbsoluteAddress(offset * TYPE_SIZE);
  }
}
