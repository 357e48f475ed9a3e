/*
 * Stores a growable list of ints off the Java heap in equal-size segments, so no single block has
 * to hold the whole list. An index is split into a segment id and an offset. When the segment
 * length is a power of two this uses a shift and a mask, otherwise division and remainder.
 * indexToAddress turns that pair into a raw address that is read and written through Unsafe. The
 * count current and the cached pair currentSegmentId and elementsInLastSegment describe the append
 * position; setCurrent keeps the three in step, while add advances them itself. reserve and resize
 * add or free whole segments, and the iterator walks segment memory by address.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import sun.misc.Unsafe;

public class BigIntSegmentList extends AbstractBigIntList implements BigSegmentList {

    protected static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Int;
    protected static final int DEFAULT_SEGMENT_COUNT = 1024;
    protected static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

    private final AllocationTracker allocationTracker;
    private final long elementsPerSegment;
    private final boolean elementsPerSegmentIsPowerOfTwo;
    /**
     * moduloMask and divisionShift are only used when elementsPerSegmentIsPowerOfTwo is true; for
     * 131072 = 2^17 the shift is 17 and the mask keeps the low 17 bits.
     */
    private final long moduloMask;
    private final int divisionShift;

    protected final ArrayList<Segment> segments;
    /**
     * Number of stored elements; indices below it are the readable ones.
     */
    protected long current;
    private int currentSegmentId;
    /**
     * Elements written into segment currentSegmentId. At an exact segment boundary it may equal
     * elementsPerSegment with the old segment id (left by add), or be 0 with the id already on the
     * next segment (left by setCurrent); add accepts both forms.
     */
    private long elementsInLastSegment;

    public BigIntSegmentList(DataStructureFactory dataStructureFactory, long elementsPerSegment) {
        this(AllocationTracker.get(), dataStructureFactory, elementsPerSegment);
    }

    public BigIntSegmentList(DataStructureFactory dataStructureFactory) {
        this(dataStructureFactory, 131072L);
    }

    public BigIntSegmentList(AllocationTracker allocationTracker, DataStructureFactory dataStructureFactory) {
        this(allocationTracker, dataStructureFactory, 131072L);
    }

    public BigIntSegmentList(AllocationTracker allocationTracker, DataStructureFactory dataStructureFactory, long elementsPerSegment) {
        super(dataStructureFactory);
        this.allocationTracker = allocationTracker;
        current = 0L;
        currentSegmentId = 0;
        elementsInLastSegment = 0L;
        segments = new ArrayList<>(DEFAULT_SEGMENT_COUNT);
        // Requests below 131072 elements per segment are raised to it, so asking for 1000 yields
        // 131072.
        this.elementsPerSegment = Math.max(elementsPerSegment, 131072L);
        elementsPerSegmentIsPowerOfTwo = isPowerOfTwo(this.elementsPerSegment);
        moduloMask = this.elementsPerSegment - 1L;
        divisionShift = Long.numberOfTrailingZeros(this.elementsPerSegment);
    }

    /**
     * Deep copy that allocates one uninitialized segment per segment of other and copies bytes
     * into it. For the last segment only the first getOffset(other.current) bytes are copied when
     * that offset is non-zero; every other segment, and a last segment whose offset is zero, is
     * copied whole.
     */
    BigIntSegmentList(BigIntSegmentList other) {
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
        this.segments = new ArrayList<>(segmentCount);
        Segment otherSegment;
        Segment ourSegment;
        for (int i = 0; i < segmentCount; i++) {
            otherSegment = other.segments.get(i);
            ourSegment = addSegment(false);
            if (i + 1 == segmentCount && getOffset(other.current) != 0L) {
                final long length = getOffset(other.current);
                Segment.copy(otherSegment, 0L, ourSegment, 0L, length, getSegmentSize());
            } else {
                Segment.copy(otherSegment, ourSegment, getSegmentSize());
            }
        }
    }

    private Segment addSegment(boolean initialize) {
        // initialize is passed on to Segment, and the segment is registered with this list's
        // allocation tracker.
        final Segment segment = new Segment(allocationTracker, getSegmentSize(), initialize, getDataStructureFactory());
        segments.add(segment);
        return segment;
    }

    @Override
    public long indexToAddress(long index) {
        int segmentId = indexToSegmentId(index);
        Segment segment = segments.get(segmentId);
        // The product is computed in long because elementsPerSegment is long. Example with 131072
        // per segment: index 200000 gives segment 1 and offset 200000 - 131072 = 68928 elements,
        // which is then scaled to bytes.
        long offset = index - segmentId * elementsPerSegment;
        assert offset >= 0L;
        return segment.toAbsoluteAddress(offset * TYPE_SIZE);
    }

    @Override
    public long getOffsetInSegment(long index) {
        return computeOffsetInSegment(index, elementsPerSegment, moduloMask, elementsPerSegmentIsPowerOfTwo);
    }

    private static long computeOffsetInSegment(long index, long elementsPerSegment, long moduloMask, boolean elementsPerSegmentIsPowerOfTwo) {
        if (elementsPerSegmentIsPowerOfTwo) {
            // For a power-of-two length the mask gives the remainder: 200000 & 131071 = 68928 =
            // 200000 % 131072.
            return index & moduloMask;
        }
        return index % elementsPerSegment;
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
        // The removed segment is returned, not freed, so the caller takes over its memory. The new
        // size treats all remaining segments as full: with two left it becomes 2 *
        // elementsPerSegment.
        Segment last = segments.remove(segments.size() - 1);
        // set current to the end of the remaining segments
        setCurrent(elementsPerSegment * segments.size());
        return last;
    }

    @Override
    public void push(Segment segment, long numberOfElements) {
        // Appends a caller-supplied segment and advances the size by numberOfElements; setCurrent
        // then derives the append position, so later add calls continue after those elements.
        segments.add(segment);
        setCurrent(current + numberOfElements);
    }

    @Override
    public List<Segment> getSegments() {
        return segments;
    }

    private void setCurrent(long value) {
        current = value;
        // At a boundary such as value = 131072 this yields 0 elements and segment id 1, so the
        // next add creates or reuses segment 1.
        elementsInLastSegment = getOffsetInSegment(value);
        currentSegmentId = indexToSegmentId(value);
    }

    private long getOffset(long index) {
        return getOffsetInSegment(index) * TYPE_SIZE;
    }


    private int indexToSegmentId(long index) {
        return computeIndexToSegmentId(index, elementsPerSegment, divisionShift, elementsPerSegmentIsPowerOfTwo);
    }

    private static int computeIndexToSegmentId(long index, long elementsPerSegment, int divisionShift, boolean elementsPerSegmentIsPowerOfTwo) {
        long result;
        if (elementsPerSegmentIsPowerOfTwo) {
            // Index 200000 gives 200000 >> 17 = 1 for 131072 per segment; with a non-power length
            // such as 196608 the division also gives 1.
            result = index >> divisionShift;
        } else {
            result = index / elementsPerSegment;
        }
        // Guards the narrowing to int below.
        assert result < Integer.MAX_VALUE;
        return (int) result;
    }

    protected static boolean isPowerOfTwo(long value) {
        // Because & binds more loosely than -, this is (value - 1) & value, which clears the
        // lowest set bit; the result is zero only when at most one bit is set.
        return (value - 1L & value) == 0L;
    }

    @Override
    public void reserve(long newCapacity) {
        // A capacity below the size is ignored, so reserve never drops stored elements; a smaller
        // capacity that is still at or above the size can free trailing segments.
        if (newCapacity < current) {
            return;
        }
        reserveInternal(newCapacity, false);
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private void reserveInternal(long newCapacity, boolean initialize) {
        final long newCapacityInBytes = newCapacity * TYPE_SIZE;
        // Example: newCapacity 300000 with 131072 per segment needs ceil(300000 / 131072) = 3
        // segments; a capacity of zero still yields one segment.
        final int newSegmentCount = Math.max((int) Math.ceil((1.0D * newCapacityInBytes) / getSegmentSize()), 1);
        final int currentSegmentId = indexToSegmentId(current);
        // The local id shadows the field. When the segment holding current is at or past the
        // target count nothing changes, so that segment and the ones before it are never freed
        // here.
        if (currentSegmentId >= newSegmentCount) {
            return;
        }
        final int oldSegmentCount = segments.size();
        if (newSegmentCount < segments.size()) {
            // Segments at or past the target count are freed; otherwise new ones are appended
            // until the count is reached.
            shrinkToSize(newSegmentCount);
        } else {
            growToSize(newSegmentCount, initialize);
        }
        // The tail of the segment holding current and any older segments after it are initialized
        // here; segments added by growToSize were already initialized on creation.
        if (initialize) {
            final long currentOffset = getOffset(current);
            final long memoryRangeToBeInitialized = getSegmentSize() - currentOffset;
            final long address = indexToAddress(current);
            UnsafeUtils.initializeMemory(address, memoryRangeToBeInitialized, 1L);
            for (int i = currentSegmentId + 1; i < Math.min(oldSegmentCount, newSegmentCount); i++) {
                UnsafeUtils.initializeMemory(segments.get(i).getBaseAddress(), getSegmentSize(), 1L);
            }
        }
    }

    @Override
    public void resize(long newSize, boolean initialize) {
        // Segments are adjusted before the size is set, so accesses after this call find the
        // segments they need. When the old size's segment is at or past the new count,
        // reserveInternal returns early and only the size drops, leaving the memory allocated.
        reserveInternal(newSize, initialize);
        setCurrent(newSize);
    }

    private void shrinkToSize(int segmentCount) {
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
        return int.class;
    }

    @Override
    public void close() {
        // Frees every segment and resets the size; later add calls still work, since they append
        // fresh segments.
        shrinkToSize(0);
        clear();
    }

    @Override
    public void set(long index, int element) {
        // Precondition index < size(); the check is only an assert, so callers must keep it when
        // assertions are disabled.
        assert index < current : index;
        final long address = indexToAddress(index);
        UNSAFE.putInt(address, element);
    }

    @Override
    public int get(long index) {
        assert index < current : index;
        final long address = indexToAddress(index);
        return UNSAFE.getInt(address);
    }

    @Override
    public void swap(long a, long b) {
        assert a < current : a;
        assert b < current : b;
        long addressA = indexToAddress(a);
        long addressB = indexToAddress(b);

        int valueA = UNSAFE.getInt(addressA);
        int valueB = UNSAFE.getInt(addressB);

        UNSAFE.putInt(addressA, valueB);
        UNSAFE.putInt(addressB, valueA);
    }

    @Override
    public void add(int element) {
        Segment segment;
        // A full segment moves the append position to the next segment id. That segment may
        // already exist after reserve or resize and is then reused; otherwise a new, uninitialized
        // one is appended.
        if (elementsInLastSegment >= elementsPerSegment) {
            currentSegmentId++;
            elementsInLastSegment = 0L;
        }
        if (currentSegmentId >= segments.size()) {
            segment = addSegment(false);
        } else {
            segment = segments.get(currentSegmentId);
        }
        long address = segment.toAbsoluteAddress(elementsInLastSegment * TYPE_SIZE);
        UNSAFE.putInt(address, element);
        current++;
        elementsInLastSegment++;
    }

    @Override
    public void addAll(IntCollection collection) {
        // Appends one element at a time in iteration order; add allocates segments as they are
        // needed.
        for (int element : collection) {
            add(element);
        }
    }

    @Override
    public boolean contains(int element) {
        if (isEmpty()) {
            return false;
        }

        // Example: size 200000 with 131072 per segment gives maxSegmentId 1, so segment 0 is
        // scanned whole and segment 1 up to its first 68928 elements.
        final int maxSegmentId = indexToSegmentId(current - 1L);

        for (int segmentId = 0; segmentId < maxSegmentId; segmentId++) {
            if (contains(segments.get(segmentId), getSegmentSize(), element)) {
                return true;
            }
        }
        // byte offset just past the last element, also when the last segment is full
        return contains(segments.get(maxSegmentId), getOffset(current - 1L) + TYPE_SIZE, element);
    }

    /**
     * endIndex is a byte length from the segment base, not an element index; one int is read every
     * TYPE_SIZE bytes below it.
     */
    private boolean contains(Segment segment, long endIndex, int element) {
        final long baseAddress = segment.getBaseAddress();
        final long endAddress = baseAddress + endIndex;
        for (long address = baseAddress; address < endAddress; address += TYPE_SIZE) {
            int value = UNSAFE.getInt(address);
            if (value == element) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        // Only the size is reset; segments stay allocated and are overwritten by later add calls.
        setCurrent(0L);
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
    public IntIterator intIterator() {
        return new BigIntSegmentListIterator(this);
    }

    @Override
    public BigIntSegmentList clone() {
        return new BigIntSegmentList(this);
    }

    @Override
    public long getSizeInBytes() {
        // Counts every allocated segment, including reserved ones past the size, rather than the
        // bytes in use.
        return (long) segments.size() * getSegmentSize();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BigIntSegmentList)) {
            return false;
        }
        final BigIntSegmentList that = (BigIntSegmentList) obj;

        if (obj == this) {
            return true;
        }

        // small optimization, if both list are composed of equal segments, they must be equal
        if (this.segments.equals(that.segments)) {
            return true;
        }

        // Falls back to comparing elements through equalsBigIntList.
        return equalsBigIntList(that);
    }

    @Override
    public int hashCode() {
        // Derived from the elements, so lists equal by element content hash alike.
        int hash = 1;
        IntIterator it = iterator();
        while (it.hasNext()) {
            hash = 31 * hash + it.nextInt();
        }
        return hash;
    }

    /**
     * Walks the list by raw address, one segment at a time. It shares the list's segment list but
     * takes the size at creation as its end, so elements appended later are not visited.
     */
    private static final class BigIntSegmentListIterator implements IntIterator {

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

        private BigIntSegmentListIterator(BigIntSegmentList list) {
            this.segments = list.segments;
            end = list.current;
            elementsPerSegment = list.getElementsPerSegment();
            segmentSize = elementsPerSegment * TYPE_SIZE;
            // Recomputed from elementsPerSegment with the same formulas the list uses, so index
            // splitting matches the list's.
            elementsPerSegmentIsPowerOfTwo = (elementsPerSegment & (elementsPerSegment - 1L)) == 0L;
            moduloMask = elementsPerSegment - 1L;
            divisionShift = Long.numberOfTrailingZeros(elementsPerSegment);
            // An empty list resolves no address, so segments.get is never called when there are no
            // segments.
            if (hasNext()) {
                updateAddresses();
            }
        }

        @Override
        public boolean hasNext() {
            return current < end;
        }

        @Override
        public Integer next() {
            return nextInt();
        }

        @Override
        public int nextInt() {
            assert current < end;
            assert currentAddress < endAddress;

            final int element = UNSAFE.getInt(currentAddress);
            current++;
            currentAddress += TYPE_SIZE;
            // On reaching a segment's end with elements left, it moves to the next segment and
            // resets both addresses; after the last element nothing is looked up.
            if (currentAddress == endAddress && current != end) {
                currentSegment++;
                updateAddresses();
            }
            return element;
        }

        public int skip(int n) {
            final long before = current;
            // Clamps to end, then derives the segment and address from the new index; the return
            // value is the count actually skipped, for example 3 when n = 5 but only 3 elements
            // remain.
            current = Math.min(current + n, end);
            currentSegment = indexToSegmentId(current);
            // At end no address is resolved, so no segment after the data is looked up.
            if (current != end) {
                updateAddresses();
            }
            return (int) (current - before);
        }

        private void updateAddresses() {
            long baseAddress = segments.get(currentSegment).getBaseAddress();
            // endAddress is the end of the whole segment, which for the last segment lies past the
            // last element, so hasNext is what bounds the walk there.
            currentAddress = baseAddress + getOffset(current);
            endAddress = baseAddress + segmentSize;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private long getOffset(long index) {
            return computeOffsetInSegment(index, elementsPerSegment, moduloMask, elementsPerSegmentIsPowerOfTwo) * TYPE_SIZE;
        }

        private int indexToSegmentId(long index) {
            return computeIndexToSegmentId(index, elementsPerSegment, divisionShift, elementsPerSegmentIsPowerOfTwo);
        }
    }
}
