package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import sun.misc.Unsafe;

/**
 * A list of long values that grows by adding new segments. The list's elements are always stored in
 * contiguous blocks, i.e., segments, in memory.
 */
public class BigLongSegmentList extends AbstractBigLongList implements BigSegmentList {

  protected static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Long;
  // Initial capacity of the list holding the segment references.
  // 1024 * 8 Bytes = 8KB
  protected static final int DEFAULT_SEGMENT_COUNT = 1024;
  protected static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
  private final AllocationTracker allocationTracker;
  private final long elementsPerSegment;
  private final boolean elementsPerSegmentIsPowerOfTwo;
  private final long moduloMask;
  private final int divisionShift;

  // --------------------------------------------------------------------------------------------
  // Mutable members.
  // --------------------------------------------------------------------------------------------

  /**
   * Memory segments where all the data is stored.
   */
  protected final ArrayList<Segment> segments;

  /**
   * The number of elements in the list, i.e., the index to be written next.
   */
  protected long current;

  /**
   * The current segment id.
   */
  private int currentSegmentId;

  /**
   * The number of elements already written to the current segment.
   */
  private long elementsInLastSegment;

  /**
   * Constructs a new, empty big long list. The list will grow as necessary by adding segments.
   *
   * @param dataStructureFactory
   *          The information about the NUMA topology
   * @param elementsPerSegment
   *          the values to hold per segment
   */
  public BigLongSegmentList(final DataStructureFactory dataStructureFactory, final long elementsPerSegment) {
    this(AllocationTracker.get(), dataStructureFactory, elementsPerSegment);
  }

  /**
   * Constructs a new, empty big long list. The list will grow as necessary by adding segments.
   *
   * @param dataStructureFactory
   *          The information about the NUMA topology
   */
  public BigLongSegmentList(final DataStructureFactory dataStructureFactory) {
    this(dataStructureFactory, 131072L);
  }

  /**
   * Constructs a new, empty big long list. The list will grow as necessary by adding segments.
   *
   * @param allocationTracker
   *          is the allocation tracker
   * @param dataStructureFactory
   *          The information about the NUMA topology
   */
  public BigLongSegmentList(AllocationTracker allocationTracker, final DataStructureFactory dataStructureFactory) {
    this(allocationTracker, dataStructureFactory, 131072L);
  }

  /**
   * Constructs a new, empty big long list. The list will grow as necessary by adding segments.
   *
   * @param allocationTracker
   *          is the allocation tracker
   * @param dataStructureFactory
   *          The information about the NUMA topology
   * @param elementsPerSegment
   *          is the spaciousness of a segment
   */
  public BigLongSegmentList(AllocationTracker allocationTracker, final DataStructureFactory dataStructureFactory, final long elementsPerSegment) {
    super(dataStructureFactory);

    this.allocationTracker = allocationTracker;
    this.current = 0L;
    this.currentSegmentId = 0;
    this.elementsInLastSegment = 0;
    this.segments = new ArrayList<>(DEFAULT_SEGMENT_COUNT);

    // Segments never hold fewer than 131072 elements; smaller requests are raised to that. The
    // mask and shift below are only used when the result is a power of two, e.g. 131072 gives mask
    // 131071 and shift 17.
    this.elementsPerSegment = Math.max(elementsPerSegment, 131072L);
    this.elementsPerSegmentIsPowerOfTwo = isPowerOfTwo(this.elementsPerSegment);
    this.moduloMask = this.elementsPerSegment - 1;
    this.divisionShift = Long.numberOfTrailingZeros(this.elementsPerSegment);
  }

  BigLongSegmentList(BigLongSegmentList other) {
    super(other.getDataStructureFactory());

    this.allocationTracker = other.allocationTracker;
    this.current = other.current;
    this.currentSegmentId = other.currentSegmentId;
    this.elementsInLastSegment = other.elementsInLastSegment;
    this.elementsPerSegment = other.elementsPerSegment;
    this.elementsPerSegmentIsPowerOfTwo = other.elementsPerSegmentIsPowerOfTwo;

    this.moduloMask = other.moduloMask;
    this.divisionShift = other.divisionShift;

    int segmentCount = other.segments.size();
    this.segments = new ArrayList<>(segmentCount);
    for (int i = 0; i < segmentCount; i++) {
      Segment otherSegment = other.segments.get(i);
      Segment ourSegment = addSegment(false);

      // Bytes past the other list's last element are not copied. An offset of 0 means the last
      // segment is full, so it is copied whole.
      if ((i + 1) == segmentCount && getOffset(other.current) != 0) {
        // Only use current offset if it is the last Segment
        long length = getOffset(other.current);
        Segment.copy(otherSegment, 0L, ourSegment, 0L, length, this.getSegmentSize());
      } else {
        Segment.copy(otherSegment, ourSegment, this.getSegmentSize());
      }
    }
  }

  private Segment addSegment(boolean initialize) {
    Segment segment = new Segment(allocationTracker, getSegmentSize(), initialize, getDataStructureFactory());
    segments.add(segment);
    return segment;
  }

  @Override
  public long indexToAddress(long index) {
    int segmentId = indexToSegmentId(index);
    Segment segment = segments.get(segmentId);
    long offset = index - (segmentId * elementsPerSegment);
    assert offset >= 0;
    return segment.toAbsoluteAddress(offset * TYPE_SIZE);
  }

  @Override
  public long getOffsetInSegment(long index) {
    return computeOffsetInSegment(index, elementsPerSegment, moduloMask, elementsPerSegmentIsPowerOfTwo);
  }

  private static long computeOffsetInSegment(long index, long elementsPerSegment, long moduloMask,
      boolean elementsPerSegmentIsPowerOfTwo) {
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

  @Override
  public Segment pop() {
    if (segments.size() == 0) {
      return null;
    }

    Segment last = segments.remove(segments.size() - 1);

    // The remaining segments are all counted as full, so the size becomes elementsPerSegment times
    // their number.
    setCurrent(elementsPerSegment * segments.size());

    return last;
  }

  @Override
  public void push(Segment segment, long numberOfElements) {
    segments.add(segment);
    setCurrent(this.current + numberOfElements);
  }

  @Override
  public List<Segment> getSegments() {
    return segments;
  }

  /**
   * Keeps current, currentSegmentId and elementsInLastSegment in step. At an exact segment
   * boundary the id points one past the filled segments; add() then appends a segment or reuses an
   * existing one.
   */
  private void setCurrent(long value) {

    this.current = value;
    this.elementsInLastSegment = getOffsetInSegment(value);
    this.currentSegmentId = indexToSegmentId(value);
  }

  private long getOffset(long index) {
    return getOffsetInSegment(index) * TYPE_SIZE;
  }

  private int indexToSegmentId(long index) {
    return computeIndexToSegmentId(index, elementsPerSegment, divisionShift, elementsPerSegmentIsPowerOfTwo);
  }

  private static int computeIndexToSegmentId(long index, long elementsPerSegment, int divisionShift,
      boolean elementsPerSegmentIsPowerOfTwo) {
    long result;
    if (elementsPerSegmentIsPowerOfTwo) {
      result = index >> divisionShift; // equivalent to index / size using SHR
    } else {
      result = index / elementsPerSegment;
    }
    // Segment ids index an ArrayList, so they must fit in an int.
    assert result < Integer.MAX_VALUE;
    return (int) result;
  }

  protected static boolean isPowerOfTwo(long value) {
    return (value - 1L & value) == 0L;
  }

  @Override
  public void reserve(long newCapacity) {
    // Capacities below the current size are ignored.
    if (newCapacity < current) {
      return;
    }

    reserveInternal(newCapacity, false);
  }

  private void reserveInternal(long newCapacity, boolean initialize) {
    long realNewCapacity = newCapacity * TYPE_SIZE;
    // Example: 200000 elements with 131072 per segment need 1600000 bytes over 1048576-byte
    // segments, i.e. 2 segments. A capacity of 0 still keeps one segment.
    int segmentsNeeded = (int) Math.ceil((double) realNewCapacity / getSegmentSize());
    int newSegmentCount = Math.max(segmentsNeeded, 1);
    int usedSegments = indexToSegmentId(current);

    // Never drops the segment holding current or any segment before it.
    if (usedSegments >= newSegmentCount) {
      return;
    }

    // Segments past the requested count are freed here; the stored size is not changed.
    int existingSegments = segments.size();
    if (newSegmentCount < segments.size()) {
      shrinkToSize(newSegmentCount);
    } else {
      growToSize(newSegmentCount, initialize);
    }

    // if required, we will initialize the rest of the current memory segment and the reused later segments
    if (initialize) {
      long currentOffset = getOffset(current);
      long memoryRangeToBeInitialized = getSegmentSize() - currentOffset;
      long address = indexToAddress(current);
      UnsafeUtils.initializeMemory(address, memoryRangeToBeInitialized, 1L);
      int reusedEnd = Math.min(existingSegments, newSegmentCount);
      for (int i = usedSegments + 1; i < reusedEnd; i++) {
        UnsafeUtils.initializeMemory(segments.get(i).getBaseAddress(), getSegmentSize(), 1L);
      }
    }
  }

  @Override
  public void resize(long newSize, boolean initialize) {
    reserveInternal(newSize, initialize);
    // The size becomes newSize even when no segments were added or freed.
    setCurrent(newSize);
  }

  private void shrinkToSize(int segmentCount) {
    for (int last = segments.size() - 1; last >= segmentCount; last--) {
      segments.remove(last).free();
    }
  }

  private void growToSize(int segmentCount, boolean initialize) {
    while (segments.size() < segmentCount) {
      addSegment(initialize);
    }
  }

  @Override
  public Class<?> getElementType() {
    return long.class;
  }

  @Override
  public void close() {
    // Frees every segment before resetting the size, so the list holds no segment memory
    // afterwards.
    shrinkToSize(0);
    clear();
  }

  @Override
  public void set(long index, long element) {
    // The index must be below size(); this is only checked when assertions are enabled.
    assert index < current : index;
    long address = indexToAddress(index);
    UNSAFE.putLong(address, element);
  }

  @Override
  public long get(long index) {
    assert index < current : index;
    long address = indexToAddress(index);
    return UNSAFE.getLong(address);
  }

  @Override
  public void swap(long indexA, long indexB) {
    assert indexA < current : indexA;
    assert indexB < current : indexB;
    long addressA = indexToAddress(indexA);
    long addressB = indexToAddress(indexB);

    long valueA = UNSAFE.getLong(addressA);
    long valueB = UNSAFE.getLong(addressB);

    UNSAFE.putLong(addressA, valueB);
    UNSAFE.putLong(addressB, valueA);
  }

  @Override
  public void add(long element) {
    Segment segment;

    // The current segment is full - start with the next one
    if (elementsInLastSegment >= elementsPerSegment) {
      currentSegmentId++;
      elementsInLastSegment = 0;
    }

    // There is currently no segment with enough space - add one
    if (currentSegmentId >= segments.size()) {
      segment = addSegment(false);
    } else { // There is already a segment that has enough space
      segment = segments.get(currentSegmentId);
    }

    long address = segment.toAbsoluteAddress(elementsInLastSegment * TYPE_SIZE);
    UNSAFE.putLong(address, element);
    current++;
    elementsInLastSegment++;
  }

  @Override
  public void addAll(LongCollection collection) {
    for (long element : collection) {
      add(element);
    }
  }

  @Override
  public boolean contains(long element) {
    if (isEmpty()) {
      return false;
    }

    // Using the last element's index rather than current keeps the segment id valid when the size
    // is an exact multiple of the segment length. Example: 131073 elements give segment 1, with
    // one 8-byte element to scan.
    int maxSegmentId = indexToSegmentId(current - 1);
    // For each full segment
    for (int segmentId = 0; segmentId < maxSegmentId; segmentId++) {
      if (contains(segments.get(segmentId), getSegmentSize(), element)) {
        return true;
      }
    }
    // For the last segment, up to and including the last element
    return contains(segments.get(maxSegmentId), getOffset(current - 1) + TYPE_SIZE, element);
  }

  /**
   * endIndex is a byte length from the segment base, not an element index.
   */
  private boolean contains(Segment segment, long endIndex, long element) {
    long baseAddress = segment.getBaseAddress();
    long endAddress = baseAddress + endIndex;
    for (long address = baseAddress; address < endAddress; address += TYPE_SIZE) {
      long value = UNSAFE.getLong(address);
      if (value == element) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void clear() {
    // Keeps all segments allocated for reuse; close() releases them.
    setCurrent(0);
  }

  @Override
  public boolean isEmpty() {
    return current == 0;
  }

  @Override
  public long size() {
    return current;
  }

  @Override
  public LongIterator longIterator() {
    return new BigLongSegmentListIterator(this);
  }

  @Override
  public BigLongSegmentList clone() {
    return new BigLongSegmentList(this);
  }

  @Override
  public long getSizeInBytes() {
    // Counts allocated segments, not stored elements, so unused capacity is included.
    return segments.size() * getSegmentSize();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof BigLongSegmentList)) {
      return false;
    }
    BigLongSegmentList that = (BigLongSegmentList) obj;
    if (obj == this) {
      return true;
    }

    // Equal segment lists return early; otherwise the elements are compared one by one.
    if (segments.equals(that.segments)) {
      return true;
    }

    return equalsBigLongList(that);
  }

  @Override
  public int hashCode() {
    // element-based, so lists that are equal element by element hash alike
    int hash = 1;
    LongIterator it = longIterator();
    while (it.hasNext()) {
      hash = 31 * hash + Long.hashCode(it.nextLong());
    }
    return hash;
  }

  /**
   * Iterates over the elements present when it was created. It shares the list's segments but
   * fixes its end at construction, so later adds are not seen.
   */
  private final static class BigLongSegmentListIterator implements LongIterator {
    private final ArrayList<Segment> segments;
    private final long segmentSize;
    private final long elementsPerSegment;
    private final boolean elementsPerSegmentIsPowerOfTwo;
    private final long moduloMask;
    private final int divisionShift;
    private long current;
    private final long end;
    private int currentSegment;
    private long currentAddress;
    private long endAddress;

    private BigLongSegmentListIterator(BigLongSegmentList list) {
      this.current = 0;
      this.currentSegment = 0;
      this.segments = list.segments;
      this.end = list.current;
      this.elementsPerSegment = list.getElementsPerSegment();
      this.segmentSize = this.elementsPerSegment * TYPE_SIZE;

      this.elementsPerSegmentIsPowerOfTwo = (this.elementsPerSegment & this.elementsPerSegment - 1) == 0;
      this.moduloMask = this.elementsPerSegment - 1;
      this.divisionShift = Long.numberOfTrailingZeros(this.elementsPerSegment);

      // An empty list may have no segment 0, so addresses are only set up when an element exists.
      if (hasNext()) {
        updateAddresses();
      }
    }

    @Override
    public boolean hasNext() {
      return current < end;
    }

    @Override
    public Long next() {
      return nextLong();
    }

    @Override
    public long nextLong() {
      assert current < end;
      assert currentAddress < endAddress;
      long element = UNSAFE.getLong(currentAddress);
      current += 1;
      currentAddress += TYPE_SIZE;
      // Moves to the next segment only when more elements remain, so it never looks up a segment
      // past the last one.
      if (currentAddress == endAddress && current != end) {
        currentSegment++;
        updateAddresses();
      }
      return element;
    }

    public int skip(final int n) {
      long before = current;
      // Clamps at the end and returns how many elements were actually skipped.
      current = Math.min((current + n), end);
      currentSegment = indexToSegmentId(current);
      // at the end there may be no segment to point to
      if (hasNext()) {
        updateAddresses();
      }
      return (int) (current - before);
    }

    private void updateAddresses() {
      long baseAddress = segments.get(currentSegment).getBaseAddress();
      currentAddress = baseAddress + getOffset(current);
      endAddress = baseAddress + segmentSize;
    }

    @Override
    public void remove() {
      throw new java.lang.UnsupportedOperationException();
    }

    private long getOffset(long index) {
      return computeOffsetInSegment(index, elementsPerSegment, moduloMask, elementsPerSegmentIsPowerOfTwo) * TYPE_SIZE;
    }

    private int indexToSegmentId(long index) {
      return computeIndexToSegmentId(index, elementsPerSegment, divisionShift, elementsPerSegmentIsPowerOfTwo);
    }
  }
}
