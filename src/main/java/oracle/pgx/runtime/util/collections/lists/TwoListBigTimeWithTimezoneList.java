/*
 * Stores time-with-timezone values as two parallel int columns. The local time is kept as its
 * millisecond of day, and the zone offset as total seconds. For example, 10:30:00+02:00 becomes
 * 37,800,000 in the time list and 7200 in the offset list at the same position. Precision below a
 * millisecond is dropped by the MILLI_OF_DAY field. The getters return only these raw ints, so
 * callers rebuild an OffsetTime themselves. A solution size of zero leaves both lists null, and
 * only resize and clone guard against that.
 */
package oracle.pgx.runtime.util.collections.lists;

import java.time.OffsetTime;
import java.time.temporal.ChronoField;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A class that implements a {@link BigTimeWithTimezoneList} based on two {@link BigIntSegmentRecordList} (one for local time, the other for timezone offset).
 *
 */
public class TwoListBigTimeWithTimezoneList implements BigTimeWithTimezoneList {

  /**
   * Holds millisecond-of-day values, from 0 to 86,399,999, which fit in an int.
   */
  private final BigIntSegmentRecordList timeWithTimezoneTimePartSolutions;
  /**
   * Holds ZoneOffset.getTotalSeconds(), for example -18000 for -05:00.
   */
  private final BigIntSegmentRecordList timeWithTimezoneOffsetPartSolutions;

  public TwoListBigTimeWithTimezoneList(DataStructureFactory dataStructureFactory) {
    this.timeWithTimezoneTimePartSolutions = new BigIntSegmentRecordList(dataStructureFactory);
    this.timeWithTimezoneOffsetPartSolutions = new BigIntSegmentRecordList(dataStructureFactory);
  }

  public TwoListBigTimeWithTimezoneList(
      DataStructureFactory dataStructureFactory,
      int timeWithTimezoneSolutionSize) {
    // Uses 16 * 8192 = 131072 elements per record for both part lists.
    this(dataStructureFactory, 16 * 8192L, timeWithTimezoneSolutionSize);
  }

  public TwoListBigTimeWithTimezoneList(
      DataStructureFactory dataStructureFactory,
      long elementsPerRecord,
      int timeWithTimezoneSolutionSize) {
    // A zero solution size skips allocation entirely and leaves the field null.
    this.timeWithTimezoneTimePartSolutions =
        timeWithTimezoneSolutionSize == 0 ? null
            : new BigIntSegmentRecordList(
                dataStructureFactory,
                elementsPerRecord,
                timeWithTimezoneSolutionSize);
    this.timeWithTimezoneOffsetPartSolutions =
        timeWithTimezoneSolutionSize == 0 ? null
            : new BigIntSegmentRecordList(
                dataStructureFactory,
                elementsPerRecord,
                timeWithTimezoneSolutionSize);
  }

  /**
   * Takes ownership of the given lists without copying. clone builds its result this way from
   * fresh copies.
   */
  public TwoListBigTimeWithTimezoneList(
      BigIntSegmentRecordList timePart,
      BigIntSegmentRecordList offsetPart) {
    this.timeWithTimezoneTimePartSolutions = timePart;
    this.timeWithTimezoneOffsetPartSolutions = offsetPart;
  }

  @Override
  public void resize(long numSolutions, int solutionSize) {
    if (timeWithTimezoneTimePartSolutions != null) {
      // The size is given in single ints. For example, 50 solutions of size 4 means 200 entries in
      // each list.
      timeWithTimezoneTimePartSolutions.resize(numSolutions * solutionSize, false);
    }
    if (timeWithTimezoneOffsetPartSolutions != null) {
      timeWithTimezoneOffsetPartSolutions.resize(numSolutions * solutionSize, false);
    }
  }

  @Override
  public void setTimeWithTimezoneSolution(
      long solutionPos,
      int positionInSolution,
      OffsetTime offsetTime) {
    // Splits one OffsetTime into its two columns at the same record and slot. Writing only one
    // part would leave a stale value in the other column at that position.
    timeWithTimezoneTimePartSolutions.set(
        solutionPos,
        positionInSolution,
        offsetTime.toLocalTime().get(ChronoField.MILLI_OF_DAY));
    timeWithTimezoneOffsetPartSolutions.set(
        solutionPos,
        positionInSolution,
        offsetTime.getOffset().getTotalSeconds());
  }

  @Override
  public void setTimeWithTimezoneSolution(long index, OffsetTime offsetTime) {
    // Flat-index variant of the same split. 23:59:59.999 is stored as 86,399,999 here.
    timeWithTimezoneTimePartSolutions
        .set(index, offsetTime.toLocalTime().get(ChronoField.MILLI_OF_DAY));
    timeWithTimezoneOffsetPartSolutions.set(index, offsetTime.getOffset().getTotalSeconds());
  }

  @Override
  public void addTimeWithTimezone(OffsetTime offsetTime) {
    // Appends to both lists so their lengths grow together. In contrast, addTime and addOffset
    // each grow only one list.
    this.timeWithTimezoneTimePartSolutions.add(offsetTime.toLocalTime().get(ChronoField.MILLI_OF_DAY));
    this.timeWithTimezoneOffsetPartSolutions.add(offsetTime.getOffset().getTotalSeconds());

  }

  @Override
  public void close() {
    // Releases the off-heap storage of both columns with one helper call.
    AutoCloseableHelper.closeAll(new MemoryResource[] {
        timeWithTimezoneTimePartSolutions,
        timeWithTimezoneOffsetPartSolutions});
  }

  public void clear() {
    // Empties both columns so they stay the same length.
    timeWithTimezoneTimePartSolutions.clear();
    timeWithTimezoneOffsetPartSolutions.clear();
  }

  @Override
  public TwoListBigTimeWithTimezoneList clone() {
    // The clone gets copies of both part lists, so it can be changed and closed on its own.
    return new TwoListBigTimeWithTimezoneList(
        (timeWithTimezoneTimePartSolutions == null) ? null : timeWithTimezoneTimePartSolutions.clone(),
        (timeWithTimezoneOffsetPartSolutions == null) ? null : timeWithTimezoneOffsetPartSolutions.clone());
  }

  /**
   * Returns the raw millisecond of day, not an OffsetTime. It must be paired with getOffset at the
   * same index to recover the full value.
   */
  @Override
  public int getTime(long index) {
    return timeWithTimezoneTimePartSolutions.get(index);
  }

  @Override
  public int getTime(long recordIndex, int offsetInRecord) {
    return timeWithTimezoneTimePartSolutions.get(recordIndex, offsetInRecord);
  }

  @Override
  public int getOffset(long index) {
    // Returns the offset in seconds. A value of 3600 means +01:00.
    return timeWithTimezoneOffsetPartSolutions.get(index);
  }

  @Override
  public int getOffset(long recordIndex, int offsetInRecord) {
    return timeWithTimezoneOffsetPartSolutions.get(recordIndex, offsetInRecord);
  }

  @Override
  public void setTime(long index, int value) {
    this.timeWithTimezoneTimePartSolutions.set(index, value);
  }

  @Override
  public void setTime(long recordIndex, int offsetInRecord, int value) {
    this.timeWithTimezoneTimePartSolutions.set(recordIndex, offsetInRecord, value);
  }

  @Override
  public void addTime(int value) {
    this.timeWithTimezoneTimePartSolutions.add(value);
  }

  @Override
  public void setOffset(long index, int value) {
    this.timeWithTimezoneOffsetPartSolutions.set(index, value);
  }

  @Override
  public void setOffset(long recordIndex, int offsetInRecord, int value) {
    this.timeWithTimezoneOffsetPartSolutions.set(recordIndex, offsetInRecord, value);
  }

  @Override
  public void addOffset(int value) {
    this.timeWithTimezoneOffsetPartSolutions.add(value);
  }

  @Override
  public long size() {
    // Takes the longer of the two columns, which can differ after unpaired addTime or addOffset
    // calls. For example, 5 times and 4 offsets report a size of 5.
    return Math
        .max(timeWithTimezoneTimePartSolutions.size(), timeWithTimezoneOffsetPartSolutions.size());
  }

  /**
   * Exposes the live time column. Changes through it affect this list.
   */
  public BigIntSegmentRecordList getTimeWithTimezoneTimePartSolutions() {
    return timeWithTimezoneTimePartSolutions;
  }

  public BigIntSegmentRecordList getTimeWithTimezoneOffsetPartSolutions() {
    return timeWithTimezoneOffsetPartSolutions;
  }

}
