/*
 * Stores a growable sequence of floats in native memory split into equal Segments of
 * elementsPerSegment floats each, so growth appends a segment instead of reallocating and copying.
 * An index maps to a segment id and an offset within that segment, by shift and mask when the
 * segment length is a power of two and by division otherwise. add tracks the segment being filled
 * through currentSegmentId and elementsInLastSegment, and setCurrent derives both again whenever
 * resize, clear, push or pop set the count directly. Iterators walk segment by segment using their
 * own copies of the indexing parameters.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.floats.FloatCollection;
import it.unimi.dsi.fastutil.floats.FloatIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import sun.misc.Unsafe;

public class BigFloatSegmentList extends AbstractBigFloatList implements BigSegmentList {
  protected static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Float;
  protected static final int DEFAULT_SEGMENT_COUNT = 1024;
  protected static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

  private final AllocationTracker allocationTracker;
  /**
   * Never below 131072, because the constructor raises smaller requests to that value.
   */
  private final long elementsPerSegment;
  private final boolean elementsPerSegmentIsPowerOfTwo;
  /**
   * elementsPerSegment minus one; used as a mask, it gives the offset only when
   * elementsPerSegmentIsPowerOfTwo holds.
   */
  private final long moduloMask;
  /**
   * Base-2 logarithm of elementsPerSegment in the power-of-two case; e.g. 131072 gives 17, so
   * index >> 17 is the segment id.
   */
  private final int divisionShift;
  protected final ArrayList<Segment> segments;
  protected long current;
  /**
   * Segment the next add writes to, unless elementsInLastSegment shows that segment is full, in
   * which case add moves on first.
   */
  private int currentSegmentId;
  /**
   * Number of elements already in segment currentSegmentId. add lets it reach elementsPerSegment,
   * whereas setCurrent gives 0 and the next segment id for the same boundary; add accepts either
   * form.
   */
  private long elementsInLastSegment;

  public BigFloatSegmentList(final DataStructureFactory dataStructureFactory, final long elementsPerSegment) {
    this(AllocationTracker.get(), dataStructureFactory, elementsPerSegment);
  }

  public BigFloatSegmentList(final DataStructureFactory dataStructureFactory) {
    this(dataStructureFactory, 131072L);
  }

  public BigFloatSegmentList(AllocationTracker allocationTracker, final DataStructureFactory dataStructureFactory) {
    this(allocationTracker, dataStructureFactory, 131072L);
  }

  public BigFloatSegmentList(AllocationTracker allocationTracker, final DataStructureFactory dataStructureFactory, final long elementsPerSegment) {
    super(dataStructureFactory);
    this.allocationTracker = allocationTracker;
    this.current = 0L;
    this.currentSegmentId = 0;
    this.elementsInLastSegment = 0L;
    this.segments = new ArrayList<Segment>(DEFAULT_SEGMENT_COUNT);
    this.elementsPerSegment = Math.max(elementsPerSegment, 131072L);
    this.elementsPerSegmentIsPowerOfTwo = isPowerOfTwo(this.elementsPerSegment);
    this.moduloMask = this.elementsPerSegment - 1L;
    this.divisionShift = Long.numberOfTrailingZeros(this.elementsPerSegment);
  }

  /**
   * Copies every segment into a newly allocated one; in the last segment only
   * getOffset(other.current) bytes are copied when that offset is nonzero, and a zero offset
   * copies the whole segment.
   */
  BigFloatSegmentList(BigFloatSegmentList other) {
    super(other.getDataStructureFactory());

    this.allocationTracker = other.allocationTracker;
    this.current = other.current;
    this.currentSegmentId = other.currentSegmentId;
    this.elementsInLastSegment = other.elementsInLastSegment;
    this.elementsPerSegment = other.elementsPerSegment;
    this.elementsPerSegmentIsPowerOfTwo = other.elementsPerSegmentIsPowerOfTwo;
    this.moduloMask = other.moduloMask;
    this.divisionShift = other.divisionShift;

    final int segmentCount = other.segments.size();
    this.segments = new ArrayList<Segment>(segmentCount);
    for (int i = 0; i < segmentCount; i++) {
      final Segment otherSegment = other.segments.get(i);
      final Segment ourSegment = addSegment(false);

      if (i + 1 == segmentCount && getOffset(other.current) != 0) {
        final long length = getOffset(other.current);
        Segment.copy(otherSegment, 0, ourSegment, 0, length, getSegmentSize());
      } else {
        Segment.copy(otherSegment, ourSegment, getSegmentSize());
      }
    }
  }

  private Segment addSegment(final boolean initialize) {
    Segment segment = new Segment(allocationTracker, getSegmentSize(), initialize, getDataStructureFactory());
    segments.add(segment);
    return segment;
  }

  /**
   * E.g. with 131072 elements per segment, index 300000 lies in segment 2 at element offset 300000
   * - 262144 = 37856, which is then scaled by TYPE_SIZE to a byte offset.
   */
  @Override
  public long indexToAddress(final long index) {
    final int segmentId = indexToSegmentId(index);
    final Segment segment = segments.get(segmentId);
    final long offset = index - (segmentId * elementsPerSegment);
    assert offset >= 0;
    return segment.toAbsoluteAddress(offset * TYPE_SIZE);
  }

  @Override
  public long getOffsetInSegment(final long index) {
    return computeOffsetInSegment(index, elementsPerSegment, moduloMask, elementsPerSegmentIsPowerOfTwo);
  }

  private static long computeOffsetInSegment(final long index, final long elementsPerSegment, final long moduloMask, final boolean elementsPerSegmentIsPowerOfTwo) {
    // Mask and modulo agree only for powers of two; e.g. with 200000 elements per segment, index
    // 450000 takes the % branch and gives 50000.
    if (elementsPerSegmentIsPowerOfTwo) {
      return index & moduloMask;
    } else {
      return index % elementsPerSegment;
    }
  }

  @Override
  public long getElementSize() {
    return TYPE_SIZE;
  }

  @Override
  public long getElementsPerSegment() {
    return elementsPerSegment;
  }

  @Override
  public long getSegmentSize() {
    return elementsPerSegment * TYPE_SIZE;
  }

  /**
   * Hands the caller the last segment without freeing it and sets the count as if every remaining
   * segment were full; an empty list yields null.
   */
  @Override
  public Segment pop() {
    if (segments.size() == 0) {
      return null;
    }

    final Segment last = segments.remove(segments.size() - 1);
    setCurrent(elementsPerSegment * segments.size());

    return last;
  }

  @Override
  public void push(final Segment segment, final long numberOfElements) {
    segments.add(segment);
    setCurrent(current + numberOfElements);
  }

  @Override
  public List<Segment> getSegments() {
    return segments;
  }

  /**
   * Derives the add position from a count; e.g. 131072 with the default segment length gives
   * elementsInLastSegment 0 and currentSegmentId 1.
   */
  private void setCurrent(long value) {
    this.current = value;
    this.elementsInLastSegment = getOffsetInSegment(value);
    this.currentSegmentId = indexToSegmentId(value);
  }

  private long getOffset(final long index) {
    return getOffsetInSegment(index) * TYPE_SIZE;
  }

  private int indexToSegmentId(final long index) {
    return computeIndexToSegmentId(index, this.elementsPerSegment, this.divisionShift, this.elementsPerSegmentIsPowerOfTwo);
  }

  private static int computeIndexToSegmentId(final long index, final long elementsPerSegment, final int divisionShift, final boolean elementsPerSegmentIsPowerOfTwo) {
    final long result;
    if (elementsPerSegmentIsPowerOfTwo) {
      result = index >> divisionShift;
    } else {
      result = index / elementsPerSegment;
    }
    assert result < Integer.MAX_VALUE;
    return (int) result;
  }

  protected static boolean isPowerOfTwo(long value) {
    // Parsed as (value - 1L) & value, since - binds tighter than &; this clears the lowest set
    // bit, so the result is zero only for a single set bit or for zero.
    return ((value - 1L & value) == 0L);
  }

  @Override
  public void reserve(final long newCapacity) {
    // Returns only when the request is below the current count, so a request at or above the count
    // but below the present segment count can still shrink the segments in reserveInternal.
    if (newCapacity < current) {
      return;
    }

    reserveInternal(newCapacity, false);
  }

  private void reserveInternal(final long newCapacity, final boolean initialize) {
    final long realNewCapacity = newCapacity * TYPE_SIZE;
    // Rounds the byte size up to whole segments: 300000 floats with 131072 per segment need
    // ceil(2.29) = 3 segments.
    final int segmentsNeeded = (int) Math.ceil((double) (realNewCapacity) / getSegmentSize());
    final int newSegmentCount = Math.max(segmentsNeeded, 1);
    final int usedSegments = indexToSegmentId(current);

    // Requiring newSegmentCount above usedSegments keeps the segment that holds position current
    // through a shrink, which indexToAddress(current) below relies on.
    if (usedSegments >= newSegmentCount) {
      return;
    }

    final int existingSegments = segments.size();
    if (newSegmentCount < segments.size()) {
      // Frees the tail segments past the new count.
      shrinkToSize(newSegmentCount);
    } else {
      growToSize(newSegmentCount, initialize);
    }

    // Zeroes from the current length to the end of that segment and the reused later segments;
    // newly added segments were already created with the initialize flag.
    if (initialize) {
      long currentOffset = getOffset(current);
      long memoryRangeToBeInitialized = getSegmentSize() - currentOffset;
      final long address = indexToAddress(current);
      UnsafeUtils.initializeMemory(address, memoryRangeToBeInitialized, 1L);
      for (int i = usedSegments + 1; i < Math.min(existingSegments, newSegmentCount); i++) {
        UnsafeUtils.initializeMemory(segments.get(i).getBaseAddress(), getSegmentSize(), 1L);
      }
    }
  }

  @Override
  public void resize(final long newSize, final boolean initialize) {
    // Sets the count to newSize even if fewer elements were written, so unless initialize is true
    // the slots past the old count hold whatever the segments already contain.
    reserveInternal(newSize, initialize);
    setCurrent(newSize);
  }

  private void shrinkToSize(int segmentCount) {
    // Walks from the tail, so each remove takes the last ArrayList entry and the indices still to
    // visit stay valid.
    for (int i = segments.size() - 1; i >= segmentCount; i--) {
      segments.remove(i).free();
    }
  }

  private void growToSize(int segmentCount, boolean initialize) {
    while (segments.size() < segmentCount) {
      addSegment(initialize);
    }
  }

  @Override
  public Class<?> getElementType() {
    return float.class;
  }

  @Override
  public void close() {
    // Frees every segment and resets the count; the list can still be used afterwards, because add
    // creates segments on demand.
    shrinkToSize(0);
    clear();
  }

  @Override
  public void set(final long index, final float element) {
    assert index < current : index;
    final long address = indexToAddress(index);
    UNSAFE.putFloat(address, element);
  }

  @Override
  public float get(final long index) {
    assert index < current : index;
    final long address = indexToAddress(index);
    return UNSAFE.getFloat(address);
  }

  @Override
  public void swap(final long a, final long b) {
    assert a < current : a;
    assert b < current : b;

    final long addressA = indexToAddress(a);
    final long addressB = indexToAddress(b);

    final float valueA = UNSAFE.getFloat(addressA);
    final float valueB = UNSAFE.getFloat(addressB);

    UNSAFE.putFloat(addressA, valueB);
    UNSAFE.putFloat(addressB, valueA);
  }

  @Override
  public void add(final float element) {
    // A full last segment moves the write position to the start of the next one; that segment is
    // reused if reserve already created it and is appended uninitialized otherwise.
    if (elementsInLastSegment >= elementsPerSegment) {
      currentSegmentId++;
      elementsInLastSegment = 0L;
    }

    final Segment segment;
    if (currentSegmentId >= segments.size()) {
      segment = addSegment(false);
    } else {
      segment = segments.get(currentSegmentId);
    }

    final long address = segment.toAbsoluteAddress(elementsInLastSegment * TYPE_SIZE);
    UNSAFE.putFloat(address, element);
    current++;
    elementsInLastSegment++;
  }

  @Override
  public void addAll(final FloatCollection collection) {
    // Adds one element at a time through the boxed iterator, so no capacity is reserved in
    // advance.
    Iterator<Float> iterator = collection.iterator();
    while (iterator.hasNext()) {
      float element = iterator.next();
      add(element);
    }
  }

  @Override
  public boolean contains(final float element) {
    if (isEmpty()) {
      return false;
    }

    // Segment of the last element; every earlier segment is full and is scanned entirely.
    final int maxSegmentId = indexToSegmentId(current - 1L);
    for (int segmentId = 0; segmentId < maxSegmentId; segmentId++) {
      if (contains(segments.get(segmentId), getSegmentSize(), element)) {
        return true;
      }
    }

    // byte offset just past the last element, which may fill its segment completely
    return contains(segments.get(maxSegmentId), getOffset(current - 1L) + TYPE_SIZE, element);
  }

  /**
   * endIndex is a byte length measured from the segment's base, not an element index.
   */
  private boolean contains(final Segment segment, final long endIndex, final float element) {
    final long baseAddress = segment.getBaseAddress();
    final long endAddress = baseAddress + endIndex;

    for (long address = baseAddress; address < endAddress; address += TYPE_SIZE) {
      final float value = UNSAFE.getFloat(address);
      if (value == element) {
        return true;
      }
    }

    return false;
  }

  @Override
  public void clear() {
    setCurrent(0);
  }

  @Override
  public boolean isEmpty() {
    return current == 0L;
  }

  @Override
  public long size() {
    return current;
  }

  @Override
  public FloatIterator iterator() {
    return new BigFloatSegmentListIterator(this);
  }

  /**
   * Holds the list's own segments ArrayList rather than a copy, plus the count at creation; the
   * indexing parameters are computed from elementsPerSegment the same way the list computes them.
   */
  private static final class BigFloatSegmentListIterator implements FloatIterator {

    private final ArrayList<Segment> segments;
    private final long segmentSize;
    private final long elementsPerSegment;
    private final boolean elementsPerSegmentIsPowerOfTwo;
    private final long moduloMask;
    private final int divisionShift;
    private long current = 0L;
    private final long end;
    private int currentSegment = 0;

    private long currentAddress;
    private long endAddress;

    private BigFloatSegmentListIterator(BigFloatSegmentList list) {
      this.segments = list.segments;
      this.end = list.current;
      this.elementsPerSegment = list.getElementsPerSegment();
      this.segmentSize = this.elementsPerSegment * TYPE_SIZE;
      this.elementsPerSegmentIsPowerOfTwo = isPowerOfTwo(this.elementsPerSegment);
      this.moduloMask = this.elementsPerSegment - 1L;
      this.divisionShift = Long.numberOfTrailingZeros(this.elementsPerSegment);
      // An empty list has no segment to look up, so addresses are set only when at least one
      // element exists.
      if (hasNext()) {
        updateAddresses();
      }
    }

    @Override
    public boolean hasNext() {
      return current < end;
    }

    @Override
    public Float next() {
      return nextFloat();
    }

    @Override
    public float nextFloat() {
      assert current < end;
      assert currentAddress < endAddress;

      final float element = UNSAFE.getFloat(currentAddress);
      current++;
      currentAddress += TYPE_SIZE;

      // Moves to the next segment only when another element remains, so reaching end never fetches
      // a segment beyond the last used one.
      if ((currentAddress == endAddress) && (current != end)) {
        currentSegment++;
        updateAddresses();
      }

      return element;
    }

    public int skip(int n) {
      final long before = current;
      // Counts in elements, clamps at end and computes the segment again from the new index,
      // because a skip may cross several segments.
      current = Math.min(current + n, end);
      currentSegment = indexToSegmentId(current);
      if (hasNext()) {
        updateAddresses();
      }
      return (int) (current - before);
    }

    private void updateAddresses() {
      // currentAddress starts at the offset of current within its segment, and endAddress marks
      // that segment's end for the switch in nextFloat.
      final long baseAddress = segments.get(currentSegment).getBaseAddress();
      currentAddress = baseAddress + getOffset(current);
      endAddress = baseAddress + segmentSize;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    private long getOffset(final long index) {
      return computeOffsetInSegment(index, this.elementsPerSegment, this.moduloMask, this.elementsPerSegmentIsPowerOfTwo) * TYPE_SIZE;
    }

    private int indexToSegmentId(final long index) {
      return computeIndexToSegmentId(index, this.elementsPerSegment, this.divisionShift, this.elementsPerSegmentIsPowerOfTwo);
    }
  }

  @Override
  public BigFloatSegmentList clone() {
    return new BigFloatSegmentList(this);
  }

  @Override
  public long getSizeInBytes() {
    // Counts every allocated segment, used or not, so it measures reserved memory rather than
    // size().
    return (segments.size() * getSegmentSize());
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof BigFloatSegmentList)) {
      return false;
    }
    final BigFloatSegmentList that = (BigFloatSegmentList) obj;

    if (obj == this) {
      return true;
    }

    // ArrayList.equals compares the two segment lists pairwise with Segment.equals; if that fails,
    // the elements are compared one by one.
    if (segments.equals(that.segments)) {
      return true;
    }

    return equalsBigFloatList(that);
  }

  @Override
  public int hashCode() {
    // element-based, so lists that are equal element by element hash alike
    int hash = 1;
    // Uses the same formula as BigFloatArrayList.hashCode, so lists of either class holding the
    // same elements hash alike.
    FloatIterator it = iterator();
    while (it.hasNext()) {
      hash = 31 * hash + Float.hashCode(it.nextFloat());
    }
    return hash;
  }
}
