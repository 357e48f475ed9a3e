package oracle.pgx.runtime.util.collections.lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Class representing a segment of a list.
 * A segment is allocated during the construction of this instance and freed when the free() method is called.
 */
public final class Segment implements UnsafeResource {

  private final AllocationTracker allocationTracker;
  private final long address;
  private final AtomicBoolean allocated;
  private final long segmentSize;


  /**
   * Creates a new Segment instance.
   *
   * @param allocationTracker
   *            object to track allocated memory
   * @param segmentSize
   *            size of the segment to allocate
   * @param initialize
   *            true if the newly allocated memory should be initialized
   * @param dataStructureFactory
   *            object providing access to memory allocation
   */
  public Segment(
      AllocationTracker allocationTracker,
      long segmentSize,
      boolean initialize,
      DataStructureFactory dataStructureFactory) {
    this.allocationTracker = allocationTracker;
    this.segmentSize = segmentSize;
    // The flag starts false so that a free() reached before allocation completes does not release
    // memory that was never obtained.
    this.allocated = new AtomicBoolean(false);
    this.address = dataStructureFactory.allocateMemory(segmentSize, initialize, this);
    // The flag is set only after allocateMemory returns, so an exception during allocation leaves
    // the segment marked as not allocated.
    this.allocated.set(true);
    allocationTracker.registerResource(this);
  }

  /**
   * @param offset
   *            offset within the buffer relative to the base address.
   * @return absolute address that can be used to access the data with {@code UnsafeUtils}
   */
  public long toAbsoluteAddress(long offset) {
    // Offset equal to segmentSize is accepted so an end-of-segment address can be formed, but it
    // must not be dereferenced.
    assert offset >= 0 && offset <= segmentSize : offset;
    return address + offset;
  }

  /**
   * Converts an absolute address into an offset within the buffer.
   *
   * @param absoluteAddress
   *            absolute address
   * @return offset relative to the base address
   */
  public long toOffset(long absoluteAddress) {
    assert absoluteAddress >= address && absoluteAddress <= address + segmentSize;
    return absoluteAddress - address;
  }

  @Override
  public long getAllocatedBytes() {
    return segmentSize;
  }

  @Override
  public long getBaseAddress() {
    return address;
  }

  @Override
  public void free() {
    // The compare-and-set lets only the first caller free the memory and unregister, so repeated
    // or concurrent free() calls are no-ops.
    if (allocated.compareAndSet(true, false)) {
      UnsafeUtils.freeMemory(address, segmentSize);
      allocationTracker.unregisterResource(this);
    }
  }

  @Override
  public boolean isAllocated() {
    return allocated.get();
  }

  /**
   * Moves as many elements of the last segment as fit into the free space of the second last segment, shifts the
   * remaining elements of the last segment to its start and frees the last segment if it became empty.
   *
   * @param segment1
   *            the second last segment
   * @param elems1
   *            the size of segment1
   * @param segment2
   *            the last segment
   * @param elems2
   *            the size of segment2
   * @param typeSize
   *            the element size
   * @return segment1, followed by segment2 unless it was freed
   */
  static List<Segment> mergeSegments(
      Segment segment1,
      long elems1,
      Segment segment2,
      long elems2,
      long typeSize) {
    List<Segment> result = new ArrayList<>();
    result.add(segment1);
    assert segment1.getAllocatedBytes() == segment2.getAllocatedBytes();
    // Both segments have the same byte size, so capacity in elements is the same for each; for
    // example, 1024 bytes with typeSize 8 gives 128 elements.
    long elementsPerSegment = segment1.getAllocatedBytes() / typeSize;
    long freeSpaceInSegment1 = elementsPerSegment - elems1;
    // A full segment1 receives nothing, so segment2 is returned unchanged.
    if (freeSpaceInSegment1 == 0) {
      result.add(segment2);
      return result;
    } else {
      // For example, with 128 elements per segment, elems1 = 100 and elems2 = 50, 28 elements move
      // and 22 remain in segment2.
      long elemsToCopyFromSegment2 = Math.min(freeSpaceInSegment1, elems2);
      long destAddress = segment1.getBaseAddress() + typeSize * elems1;
      long srcAddress = segment2.getBaseAddress();
      UnsafeUtils.copyMemory(srcAddress, destAddress, elemsToCopyFromSegment2, typeSize);

      // If every element of segment2 fit into segment1, segment2 is freed and left out of the
      // result, so callers must drop their reference to it.
      if (elemsToCopyFromSegment2 == elems2) {
        segment2.free();
      } else {
        // The remaining elements are shifted to the start of segment2 so its data begins at offset
        // 0 again; source and destination can overlap when fewer elements moved than remain.
        srcAddress = segment2.getBaseAddress() + typeSize * elemsToCopyFromSegment2;
        destAddress = segment2.getBaseAddress();
        UnsafeUtils.copyMemory(srcAddress, destAddress, elems2 - elemsToCopyFromSegment2, typeSize);
        result.add(segment2);
      }
    }
    return result;
  }

  /**
   * Copies the content of the source segment into the destination segment.
   */
  public static void copy(Segment src, Segment dest, long segmentSize) {
    // segmentSize is a byte count and is not checked against either segment's allocation.
    UnsafeUtils.copyMemory(src.address, dest.address, segmentSize);
  }

  public static void copy(
      Segment src,
      long srcOffset,
      Segment dest,
      long destOffset,
      long length,
      long segmentSize) {
    // A range may end exactly at segmentSize, so the last byte of a segment can be included in
    // this copy.
    assert srcOffset >= 0 && srcOffset + length <= segmentSize : srcOffset;
    assert destOffset >= 0 && destOffset + length <= segmentSize : destOffset;
    UnsafeUtils.copyMemory(
        src.toAbsoluteAddress(srcOffset),
        dest.toAbsoluteAddress(destOffset),
        length);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Segment)) {
      return false;
    }
    // Identity is the base address, so two Segment objects over the same memory are equal.
    return this.address == ((Segment) obj).address;
  }

  @Override
  public int hashCode() {
    // Truncating the address to int is consistent with equals, because equal addresses give equal
    // hashes.
    return (int) address;
  }

}
