/*
 * Stores timestamp-with-timezone values as two parallel columns. The local date-time is turned
 * into a long by TemporalTypeUtils.getMillisFromTimestamp and kept in a long list, and the zone
 * offset is kept as total seconds in an int list. The offset is taken off before conversion, so
 * the long column alone does not identify an instant; it must be read together with the offset at
 * the same position. The combined setters and addTimestampWithTimezone write both columns, while
 * the single-part setters and adds write one. A solution size of zero leaves both lists null,
 * which only resize and clone check.
 */
package oracle.pgx.runtime.util.collections.lists;

import java.time.OffsetDateTime;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A class that implements a {@link BigTimestampWithTimezoneList} based on one {@link BigLongSegmentRecordList} (timestamp) and one {@link BigIntSegmentRecordList} (timezone offset).
 *
 */
public class TwoListBigTimestampWithTimezoneList implements BigTimestampWithTimezoneList {

  /**
   * Holds getMillisFromTimestamp of each value's local date-time. This needs a long column, unlike
   * the int columns used for offsets.
   */
  private final BigLongSegmentRecordList timestampWithTimezoneTimestampPartSolutions;
  /**
   * Holds offsets in seconds. For example, +05:30 is stored as 19800.
   */
  private final BigIntSegmentRecordList timestampWithTimezoneOffsetPartSolutions;

  public TwoListBigTimestampWithTimezoneList(DataStructureFactory dataStructureFactory) {
    this.timestampWithTimezoneTimestampPartSolutions = new BigLongSegmentRecordList(
        dataStructureFactory);
    this.timestampWithTimezoneOffsetPartSolutions = new BigIntSegmentRecordList(
        dataStructureFactory);
  }

  public TwoListBigTimestampWithTimezoneList(
      DataStructureFactory dataStructureFactory,
      int timestampWithTimezoneSolutionSize) {
    // Uses 8 * 16384 = 131072 elements per record, the same figure as the other two-list classes.
    this(dataStructureFactory, 8 * 16384, timestampWithTimezoneSolutionSize);
  }

  public TwoListBigTimestampWithTimezoneList(
      DataStructureFactory dataStructureFactory,
      long elementsPerRecord,
      int timestampWithTimezoneSolutionSize) {
    // A zero solution size leaves this field null and allocates nothing.
    this.timestampWithTimezoneTimestampPartSolutions =
        timestampWithTimezoneSolutionSize == 0 ? null
            : new BigLongSegmentRecordList(
                dataStructureFactory,
                elementsPerRecord,
                timestampWithTimezoneSolutionSize);
    // Built with the same record layout as the timestamp list, so a record index and offset
    // address matching entries in both.
    this.timestampWithTimezoneOffsetPartSolutions =
        timestampWithTimezoneSolutionSize == 0 ? null
            : new BigIntSegmentRecordList(
                dataStructureFactory,
                elementsPerRecord,
                timestampWithTimezoneSolutionSize);
  }

  /**
   * Wraps the given lists without copying them. From then on this instance's close releases them.
   */
  public TwoListBigTimestampWithTimezoneList(
      BigLongSegmentRecordList timePart,
      BigIntSegmentRecordList offsetPart) {
    this.timestampWithTimezoneTimestampPartSolutions = timePart;
    this.timestampWithTimezoneOffsetPartSolutions = offsetPart;
  }

  @Override
  public void resize(long numSolutions, int solutionSize) {
    if (timestampWithTimezoneTimestampPartSolutions != null) {
      // Both columns are resized to numSolutions * solutionSize single elements. For example, 10
      // solutions of 2 values give 20 entries each.
      timestampWithTimezoneTimestampPartSolutions.resize(numSolutions * solutionSize, false);
    }
    if (timestampWithTimezoneOffsetPartSolutions != null) {
      timestampWithTimezoneOffsetPartSolutions.resize(numSolutions * solutionSize, false);
    }
  }

  @Override
  public void setTimestampWithTimezoneSolution(
      long solutionPos,
      int positionInSolution,
      OffsetDateTime offsetDateTime) {
    // Drops the offset via toLocalDateTime before conversion. For example, 2020-01-01T00:00+02:00
    // stores the millis of 2020-01-01T00:00 here and 7200 in the offset list.
    timestampWithTimezoneTimestampPartSolutions.set(
        solutionPos,
        positionInSolution,
        TemporalTypeUtils.getMillisFromTimestamp(offsetDateTime.toLocalDateTime()));
    timestampWithTimezoneOffsetPartSolutions.set(
        solutionPos,
        positionInSolution,
        offsetDateTime.getOffset().getTotalSeconds());
  }

  @Override
  public void setTimestampWithTimezoneSolution(long index, OffsetDateTime offsetDateTime) {
    // Flat-index form of the same two-column write. Both columns are written at the same index.
    timestampWithTimezoneTimestampPartSolutions
        .set(index, TemporalTypeUtils.getMillisFromTimestamp(offsetDateTime.toLocalDateTime()));
    timestampWithTimezoneOffsetPartSolutions.set(index, offsetDateTime.getOffset().getTotalSeconds());
  }

  @Override
  public void addTimestampWithTimezone(OffsetDateTime offsetDateTime) {
    // Appends one entry to each column, keeping them the same length, unlike addTimestamp and
    // addOffset.
    this.timestampWithTimezoneTimestampPartSolutions.add(TemporalTypeUtils.getMillisFromTimestamp(offsetDateTime.toLocalDateTime()));
    this.timestampWithTimezoneOffsetPartSolutions.add(offsetDateTime.getOffset().getTotalSeconds());
  }

  @Override
  public void close() {
    // Hands both columns to one helper so their off-heap memory is released together.
    AutoCloseableHelper.closeAll(new MemoryResource[] {
        timestampWithTimezoneTimestampPartSolutions,
        timestampWithTimezoneOffsetPartSolutions});
  }

  public void clear() {
    // Clears both columns so they remain aligned.
    timestampWithTimezoneTimestampPartSolutions.clear();
    timestampWithTimezoneOffsetPartSolutions.clear();
  }

  @Override
  public TwoListBigTimestampWithTimezoneList clone() {
    // The clone gets copies of both part lists, so it can be changed and closed on its own.
    return new TwoListBigTimestampWithTimezoneList(
        (timestampWithTimezoneTimestampPartSolutions == null) ? null : timestampWithTimezoneTimestampPartSolutions.clone(),
        (timestampWithTimezoneOffsetPartSolutions == null) ? null : timestampWithTimezoneOffsetPartSolutions.clone());
  }

  @Override
  public long getTimestamp(long index) {
    // Returns the stored long as is. The caller combines it with getOffset at the same index to
    // restore an OffsetDateTime.
    return timestampWithTimezoneTimestampPartSolutions.get(index);
  }

  @Override
  public long getTimestamp(long recordIndex, int offsetInRecord) {
    return timestampWithTimezoneTimestampPartSolutions.get(recordIndex, offsetInRecord);
  }

  @Override
  public int getOffset(long index) {
    // Returns the offset in seconds for the entry at this flat index.
    return timestampWithTimezoneOffsetPartSolutions.get(index);
  }

  @Override
  public int getOffset(long recordIndex, int offsetInRecord) {
    return timestampWithTimezoneOffsetPartSolutions.get(recordIndex, offsetInRecord);
  }

  @Override
  public void setTimestamp(long index, long value) {
    this.timestampWithTimezoneTimestampPartSolutions.set(index, value);
  }

  @Override
  public void setTimestamp(long recordIndex, int offsetInRecord, long value) {
    this.timestampWithTimezoneTimestampPartSolutions.set(recordIndex, offsetInRecord, value);
  }

  @Override
  public void addTimestamp(long value) {
    this.timestampWithTimezoneTimestampPartSolutions.add(value);
  }

  @Override
  public void setOffset(long index, int value) {
    this.timestampWithTimezoneOffsetPartSolutions.set(index, value);
  }

  @Override
  public void setOffset(long recordIndex, int offsetInRecord, int value) {
    this.timestampWithTimezoneOffsetPartSolutions.set(recordIndex, offsetInRecord, value);
  }

  @Override
  public void addOffset(int value) {
    this.timestampWithTimezoneOffsetPartSolutions.add(value);
  }

  @Override
  public long size() {
    // Reports the longer column, because the single-part add methods can grow one without the
    // other. For example, 7 timestamps and 6 offsets give 7.
    return Math.max(
        timestampWithTimezoneTimestampPartSolutions.size(),
        timestampWithTimezoneOffsetPartSolutions.size());
  }

  /**
   * Returns the live timestamp column, not a copy. It is still owned and closed by this list.
   */
  public BigLongSegmentRecordList getTimestampWithTimezoneTimestampPartSolutions() {
    return timestampWithTimezoneTimestampPartSolutions;
  }

  public BigIntSegmentRecordList getTimestampWithTimezoneOffsetPartSolutions() {
    return timestampWithTimezoneOffsetPartSolutions;
  }

}
