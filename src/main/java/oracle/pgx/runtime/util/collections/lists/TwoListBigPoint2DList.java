/*
 * Stores 2D points as two parallel columns of doubles: each point's x value goes into the
 * longitude list and its y value into the latitude list, at the same index or the same record and
 * offset. The point-setters always write both columns, while the single-coordinate setters and add
 * methods touch only one, so the columns can drift apart in length. A constructor given a solution
 * size of zero leaves both lists null. Of the methods here, only resize and clone check for that
 * null state.
 */
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A class that implements a {@link BigPoint2DList} based on two {@link BigDoubleSegmentRecordList} (one for longitude, the other latitude).
 *
 */
public class TwoListBigPoint2DList implements BigPoint2DList {

  /**
   * Holds Point2D.getX() of every stored point; its partner below holds getY() at the matching
   * position.
   */
  private final BigDoubleSegmentRecordList longitudeSolutionList;
  private final BigDoubleSegmentRecordList latitudeSolutionList;

  public TwoListBigPoint2DList(DataStructureFactory dataStructureFactory) {
    this.longitudeSolutionList = new BigDoubleSegmentRecordList(dataStructureFactory);
    this.latitudeSolutionList = new BigDoubleSegmentRecordList(dataStructureFactory);
  }

  public TwoListBigPoint2DList(DataStructureFactory dataStructureFactory, int pointSolutionSize) {
    // Uses 16 * 8192 = 131072 as the record size argument for both part lists.
    this(dataStructureFactory, 16 * 8192L, pointSolutionSize);
  }

  public TwoListBigPoint2DList(
      DataStructureFactory dataStructureFactory,
      long recordSize,
      int pointSolutionSize) {
    // With pointSolutionSize 0 no memory is allocated and the field stays null, which is why
    // resize and clone test for null before touching it.
    this.longitudeSolutionList =
        pointSolutionSize == 0 ? null
            : new BigDoubleSegmentRecordList(
                dataStructureFactory,
                recordSize,
                pointSolutionSize);
    this.latitudeSolutionList =
        pointSolutionSize == 0 ? null
            : new BigDoubleSegmentRecordList(
                dataStructureFactory,
                recordSize,
                pointSolutionSize);
  }

  /**
   * Adopts the given lists as they are, with no copy. This instance then shares them, and its
   * close releases them.
   */
  public TwoListBigPoint2DList(
      BigDoubleSegmentRecordList longitudeList,
      BigDoubleSegmentRecordList latitudeList) {
    this.longitudeSolutionList = longitudeList;
    this.latitudeSolutionList = latitudeList;
  }

  @Override
  public void resize(long numSolutions, int solutionSize) {
    if (longitudeSolutionList != null) {
      // Each list is sized in single elements, not solutions. For example, 1000 solutions of 3
      // points each gives 3000 entries per list. The long-by-int product is computed in long.
      longitudeSolutionList.resize(numSolutions * solutionSize, false);
    }
    if (latitudeSolutionList != null) {
      latitudeSolutionList.resize(numSolutions * solutionSize, false);
    }
  }

  @Override
  public void setPointSolution(long solutionPos, int positionInSolution, Point2D point) {
    // Record-style addressing: solutionPos picks the record and positionInSolution the slot inside
    // it, and the same slot is used in both lists so the two halves of a point stay aligned.
    longitudeSolutionList.set(solutionPos, positionInSolution, point.getX());
    latitudeSolutionList.set(solutionPos, positionInSolution, point.getY());
  }

  @Override
  public void setPointSolution(long index, Point2D point) {
    longitudeSolutionList.set(index, point.getX());
    latitudeSolutionList.set(index, point.getY());
  }

  @Override
  public void close() {
    // Both lists are handed to one helper as memory resources, so a single call releases the
    // off-heap storage of both columns.
    AutoCloseableHelper.closeAll(new MemoryResource[] {longitudeSolutionList, latitudeSolutionList});
  }

  public void clear() {
    latitudeSolutionList.clear();
    longitudeSolutionList.clear();
  }

  @Override
  public TwoListBigPoint2DList clone() {
    // The clone gets copies of both part lists, so it can be changed and closed on its own.
    return new TwoListBigPoint2DList(
        (longitudeSolutionList == null) ? null : longitudeSolutionList.clone(),
        (latitudeSolutionList == null) ? null : latitudeSolutionList.clone());
  }

  @Override
  public double getLongitude(long index) {
    return this.longitudeSolutionList.get(index);
  }

  @Override
  public double getLongitude(long recordIndex, int offsetInRecord) {
    return this.longitudeSolutionList.get(recordIndex, offsetInRecord);
  }

  @Override
  public double getLatitude(long index) {
    return this.latitudeSolutionList.get(index);
  }

  @Override
  public double getLatitude(long recordIndex, int offsetInRecord) {
    return this.latitudeSolutionList.get(recordIndex, offsetInRecord);
  }

  @Override
  public void setLongitude(long index, double value) {
    this.longitudeSolutionList.set(index, value);
  }

  @Override
  public void setLongitude(long recordIndex, int offsetInRecord, double value) {
    this.longitudeSolutionList.set(recordIndex, offsetInRecord, value);
  }

  @Override
  public void addLongitude(double value) {
    this.longitudeSolutionList.add(value);
  }

  @Override
  public void setLatitude(long index, double value) {
    this.latitudeSolutionList.set(index, value);
  }

  @Override
  public void setLatitude(long recordIndex, int offsetInRecord, double value) {
    this.latitudeSolutionList.set(recordIndex, offsetInRecord, value);
  }

  @Override
  public void addLatitude(double value) {
    this.latitudeSolutionList.add(value);
  }


  @Override
  public long size() {
    // Reports the longer column, since addLongitude and addLatitude append independently. For
    // example, three longitude adds and two latitude adds give a size of 3.
    return Math.max(longitudeSolutionList.size(), latitudeSolutionList.size());
  }

  /**
   * Returns the live list, not a copy, so writes through it are visible here and it must not be
   * closed separately while this object is in use.
   */
  public BigDoubleSegmentList getLongitudeSolutions() {
    return this.longitudeSolutionList;
  }

  public BigDoubleSegmentList getLatitudeSolutions() {
    return this.latitudeSolutionList;
  }

}
