/*
 * Keeps a growable list of bytes in off-heap memory split into equal segments, so growing appends
 * a new segment and never moves stored bytes. A list index maps to a segment id and an offset
 * inside it, with a mask and shift when the segment length is a power of two and with division
 * otherwise. The fields current, currentSegmentId and elementsInLastSegment form one write cursor.
 * add and setCurrent keep them in step, and reserve, resize, pop and push reshape the segment list
 * under it. The iterator copies the segment geometry and walks raw addresses one segment at a
 * time.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.bytes.ByteCollection;
import it.unimi.dsi.fastutil.bytes.ByteIterator;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import sun.misc.Unsafe;

/**
 * This implementation of BigByteList stores the collection into fixed sized segments.
 */
public class BigByteSegmentList extends AbstractBigByteList implements BigSegmentList {
    /**
     * Size of a single element in bytes.
     */
    protected static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Byte;

    /**
     * Default number of segments.
     */
    protected static final int DEFAULT_SEGMENT_COUNT = 1024;

    /**
     * Protected so the record subclass can read and write through the same instance.
     */
    protected static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

    /**
     * Handed to every Segment this list creates, including the segments made for a copy.
     */
    private final AllocationTracker allocationTracker;

    /**
     * Never below 131072, because the constructor raises smaller requests to that value.
     */
    private final long elementsPerSegment;
    private final boolean elementsPerSegmentIsPowerOfTwo;
    /**
     * Mask and shift are valid only when the flag above is set. For 131072 = 2^17 the mask is
     * 131071 and the shift is 17.
     */
    private final long moduloMask;
    private final int divisionShift;

    /**
     * Can hold more segments than the size needs, after reserve or resize has grown it.
     */
    protected final ArrayList<Segment> segments;
    /** The index of the next element in the list.*/
    protected long current;
    /**
     * Segment that the next add writes to. It can still point at a full segment, which add then
     * moves past.
     */
    private int currentSegmentId;
    /**
     * Number of elements written into the cursor segment; it ranges from 0 to elementsPerSegment
     * inclusive.
     */
    private long elementsInLastSegment;

    /**
     * Creates an empty list with the given number of elements per segment.
     */
    public BigByteSegmentList(DataStructureFactory dataStructureFactory, long elementsPerSegment) {
        // Uses the tracker returned by AllocationTracker.get().
        this(AllocationTracker.get(), dataStructureFactory, elementsPerSegment);
    }

    public BigByteSegmentList(DataStructureFactory dataStructureFactory) {
        this(dataStructureFactory, 131072L);
    }

    public BigByteSegmentList(AllocationTracker allocationTracker, DataStructureFactory dataStructureFactory) {
        this(allocationTracker, dataStructureFactory, 131072L);
    }

    public BigByteSegmentList(AllocationTracker allocationTracker, DataStructureFactory dataStructureFactory,
            long elementsPerSegment) {
        super(dataStructureFactory);
        this.allocationTracker = allocationTracker;
        this.current = 0;
        currentSegmentId = 0;
        elementsInLastSegment = 0;
        segments = new ArrayList<>(DEFAULT_SEGMENT_COUNT);
        // Small requests are raised, so 1000 becomes 131072. A length such as 200000 is kept but
        // is not a power of two, so the division path is used.
        this.elementsPerSegment = Math.max(elementsPerSegment, 131072L);
        this.elementsPerSegmentIsPowerOfTwo = isPowerOfTwo(this.elementsPerSegment);
        moduloMask = this.elementsPerSegment - 1;
        divisionShift = Long.numberOfTrailingZeros(this.elementsPerSegment);
    }

    /**
     * Deep copy: each segment of the other list gets a new, uninitialized segment here. Only the
     * last one is cut to the byte offset of other.current when that offset is non-zero. With
     * current = 131172 and two segments, the second copies 100 bytes.
     */
    BigByteSegmentList(BigByteSegmentList other) {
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
            if (i + 1 == segmentCount && getOffset(other.current) != 0) {
                // last segment to be copied, but only partially full
                long length = getOffset(other.current);
                Segment.copy(otherSegment, 0, ourSegment, 0, length, getSegmentSize());
            } else {
                // either not the last segment to copy, or last segment is full
                Segment.copy(otherSegment, ourSegment, getSegmentSize());
            }
        }
    }

    /**
     * The initialize flag is passed unchanged to the Segment constructor. The new segment becomes
     * the last in the list.
     */
    private Segment addSegment(boolean initialize) {
        final Segment segment = new Segment(allocationTracker, getSegmentSize(), initialize, getDataStructureFactory());
        segments.add(segment);
        return segment;
    }

    /**
     * Transform an index in the list (e.g. 1024) into the address of the
     * corresponding memory range in the segment (e.g.
     * find current Segment and return absoluteAddress).
     *
     * @param index of the element in the list
     *
     * @return the real address of this element
     */
    @Override
    public long indexToAddress(final long index) {
        // For index 200000 with 131072 per segment, the segment id is 1 and the offset is 200000 -
        // 131072 = 68928 elements, scaled by TYPE_SIZE to a byte offset.
        int segmentId = indexToSegmentId(index);
        Segment segment = segments.get(segmentId);
        long offset = index - segmentId * elementsPerSegment;
        assert offset >= 0;
        return segment.toAbsoluteAddress(offset * TYPE_SIZE);
    }

    @Override
    public long getOffsetInSegment(long index) {
        return computeOffsetInSegment(index, elementsPerSegment, moduloMask, elementsPerSegmentIsPowerOfTwo);
    }

    /**
     * Static so the iterator can call it with its own copy of the geometry, without a list
     * reference.
     */
    private static long computeOffsetInSegment(long index, long elementsPerSegment, long moduloMask, boolean elementsPerSegmentIsPowerOfTwo) {
        if (elementsPerSegmentIsPowerOfTwo) {
            // Masking equals the remainder only when the length is a power of two.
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
     * The removed segment is not freed, so the caller becomes its owner. The size is set to the
     * full capacity of the remaining segments: with three segments, it becomes 2 * 131072 after
     * the pop. Returns null when there are no segments.
     */
    @Override
    public Segment pop() {
        if (segments.size() == 0) {
            return null;
        }
        Segment last = segments.remove(segments.size() - 1);
        setCurrent(elementsPerSegment * segments.size());
        return last;
    }

    @Override
    public void push(Segment segment, long numberOfElements) {
        // The caller must give the count of valid elements in the segment. The size grows by that
        // count and the write cursor is recomputed from the new size.
        segments.add(segment);
        setCurrent(current + numberOfElements);
    }

    @Override
    public List<Segment> getSegments() {
        // The live backing list, so changes through it bypass the cursor fields.
        return segments;
    }

    /**
     * Keeps the three cursor fields consistent. For value 131072 the cursor becomes segment 1,
     * offset 0.
     */
    private void setCurrent(long value) {
        this.current = value;
        this.elementsInLastSegment = getOffsetInSegment(value);
        this.currentSegmentId = indexToSegmentId(value);
    }

    /**
     * Offset in bytes, not elements.
     */
    private long getOffset(long index) {
        return getOffsetInSegment(index) * TYPE_SIZE;
    }

    private int indexToSegmentId(long index) {
        return computeIndexToSegmentId(index, elementsPerSegment, divisionShift, elementsPerSegmentIsPowerOfTwo);

    }

    private static int computeIndexToSegmentId(long index, long elementsPerSegment, int divisionShift, boolean elementsPerSegmentIsPowerOfTwo) {
        long result;
        if (elementsPerSegmentIsPowerOfTwo) {
            result = index >> divisionShift;
        } else {
            result = index / elementsPerSegment;
        }
        // Segment ids must fit in an int, because they index the ArrayList.
        assert result < Integer.MAX_VALUE;
        return (int) result;
    }

    protected static boolean isPowerOfTwo(long value) {
        // Subtraction binds tighter than &, so this evaluates (value - 1) & value. For 131072 the
        // result is 0. Zero also yields true.
        return (value - 1 & value) == 0;
    }


    @Override
    public void reserve(long newCapacity) {
            // Asking for less than the current size does nothing. Other requests may still shrink
            // the segment list down to the needed count.
            if (newCapacity < current) {
                return;
            }
            reserveInternal(newCapacity, false);
    }

    private void reserveInternal(long newCapacity, boolean initialize) {
        long realNewCapacity = newCapacity * TYPE_SIZE;
        // Rounds the byte count up to whole segments. For 300000 elements of 131072 each,
        // ceil(2.29) gives 3 segments, and never fewer than 1.
        int segmentsNeeded = (int) Math.ceil((double) realNewCapacity / getSegmentSize());
        int newSegmentCount = Math.max(segmentsNeeded, 1);
        int usedSegments = indexToSegmentId(current);
        // Returns when the segment holding index current already reaches the needed count. This
        // also guarantees that segment exists when the fill below reads its address.
        if (usedSegments >= newSegmentCount) {
            return;
        }
        final int existingSegments = segments.size();
        if (newSegmentCount < segments.size()) {
            // The segments past the new count are freed, not just dropped.
            shrinkToSize(newSegmentCount);
        } else {
            growToSize(newSegmentCount, initialize);
        }
        if (initialize) {
            long currentOffset = getOffset(this.current);
            // The remainder of the segment that holds current and the reused segments after it are
            // filled; later grown segments are left as the allocation made them.
            long memoryRangeToBeInitialized = getSegmentSize() - currentOffset;
            long address = indexToAddress(this.current);
            UnsafeUtils.initializeMemory(address, memoryRangeToBeInitialized, 1);
            for (int i = usedSegments + 1; i < Math.min(existingSegments, newSegmentCount); i++) {
                UnsafeUtils.initializeMemory(segments.get(i).getBaseAddress(), getSegmentSize(), 1);
            }
        }
    }

    /**
     * After reserving, the size jumps straight to newSize. Elements between the old and new size
     * hold whatever their segments held, unless initialize asked for a fill.
     */
    @Override
    public void resize(long newSize, boolean initialize) {
        reserveInternal(newSize, initialize);
        setCurrent(newSize);
    }

    /**
     * Works backwards so each remove takes the tail and no elements are shifted.
     */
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
        return byte.class;
    }

    /**
     * Frees every segment and resets the cursor. A later add still works, because it allocates a
     * fresh first segment.
     */
    @Override
    public void close() {
        shrinkToSize(0);
        clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(long index, byte element) {
        // The index is checked only by this assertion. The write goes straight to the computed
        // address.
        assert index < current : index;
        long address = indexToAddress(index);
        UNSAFE.putByte(address, element);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte get(long index) {
        assert index < this.current : index;
        long address = indexToAddress(index);
        return UNSAFE.getByte(address);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void swap(long a, long b) {
        assert a < current : a;
        assert b < current : b;
        long addressA = indexToAddress(a);
        long addressB = indexToAddress(b);
        byte valueA = UNSAFE.getByte(addressA);
        byte valueB = UNSAFE.getByte(addressB);
        UNSAFE.putByte(addressA, valueB);
        UNSAFE.putByte(addressB, valueA);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(final byte element) {
        // A full cursor segment moves the cursor to the start of the next one. After 131072 adds,
        // the next add writes segment 1 at offset 0.
        if (elementsInLastSegment >= elementsPerSegment) {
            currentSegmentId++;
            elementsInLastSegment = 0;
        }
        Segment segment;
        // Reuses a segment already reserved past the cursor, and allocates one only when none
        // exists.
        if (currentSegmentId >= segments.size()) {
            segment = addSegment(false);
        } else {
            segment = segments.get(currentSegmentId);
        }
        long address = segment.toAbsoluteAddress(elementsInLastSegment * TYPE_SIZE);
        UNSAFE.putByte(address, element);
        current++;
        elementsInLastSegment++;
    }

    @Override
    public void addAll(final ByteCollection collection) {
        // Adds one element at a time, so segments are allocated as each fills.
        for (final byte element : collection) {
            add(element);
        }
    }

    @Override
    public boolean contains(byte element) {
        if (isEmpty()) {
            return false;
        }
        // Segments before the one holding the last element are scanned whole.
        int maxSegmentId = indexToSegmentId(current - 1);
        for (int segmentId = 0; segmentId < maxSegmentId; segmentId++) {
            if (contains(segments.get(segmentId), getSegmentSize(), element)) {
                return true;
            }
        }
        // end just past the last element, so a full last segment is scanned too
        return contains(segments.get(maxSegmentId), getOffset(current - 1) + TYPE_SIZE, element);
    }

    /**
     * endIndex is a byte length from the segment base. The loop scans addresses in [base, base +
     * endIndex).
     */
    private boolean contains(Segment segment, long endIndex, byte element) {
        long baseAddress = segment.getBaseAddress();
        long endAddress = baseAddress + endIndex;
        for (long address = baseAddress; address < endAddress; address += TYPE_SIZE) {
            byte value = UNSAFE.getByte(address);
            if (value == element) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // Segments are kept, so later adds reuse their memory.
        setCurrent(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return current == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size() {
        return current;
    }

    @Override
    public ByteIterator iterator() {
        // The iterator fixes its end at the current size, and it shares the live segment list.
        return new BigByteSegmentListIterator(this);
    }

    @Override
    public BigByteSegmentList clone() {
        // Uses the copy constructor, so the clone owns newly allocated segments.
        return new BigByteSegmentList(this);
    }

    @Override
    public long getSizeInBytes() {
        return segments.size() * getSegmentSize() * TYPE_SIZE;
    }

    @Override
    public boolean equals(Object obj) {
        // Checked before the identity test, so null and other types return false.
        if (!(obj instanceof BigByteSegmentList)) {
            return false;
        }
        BigByteSegmentList that = (BigByteSegmentList) obj;
        // identity
        if (obj == this) {
            return true;
        }
        // maybe the segments are the same
        if (segments.equals(that.segments)) {
            return true;
        }
        // compare element by element
        return equalsBigByteList(that);
    }

    @Override
    public int hashCode() {
        // Hashes the elements, consistent with the element-by-element comparison in equals.
        int hash = 1;
        ByteIterator it = iterator();
        while (it.hasNext()) {
            // For the elements {1, 2}: 31 * 1 + 1 = 32, then 31 * 32 + 2 = 994.
            hash = 31 * hash + it.nextByte();
        }
        return hash;
    }

    /**
     * Fast Iterator using Unsafe and a single address.
     */
    private static final class BigByteSegmentListIterator implements ByteIterator {
        /**
         * Shares the list's segment list; the size and segment geometry are copied when the
         * iterator is built.
         */
        private final ArrayList<Segment> segments;
        private final long segmentSize;
        private final long elementsPerSegment;
        private final boolean elementsPerSegmentIsPowerOfTwo;
        private final long moduloMask;
        private final int divisionShift;

        /**
         * current is an element index, while currentAddress and endAddress bound the reads inside
         * the segment being read.
         */
        private long current = 0;
        private final long end;
        private int currentSegment = 0;
        private long currentAddress;
        private long endAddress;

        private BigByteSegmentListIterator(BigByteSegmentList list) {
            this.segments = list.segments;
            this.end = list.current;
            this.elementsPerSegment = list.getElementsPerSegment();
            this.segmentSize = elementsPerSegment * TYPE_SIZE;

            // The same bit test as isPowerOfTwo, recomputed from the copied length.
            this.elementsPerSegmentIsPowerOfTwo = (elementsPerSegment & (elementsPerSegment - 1)) == 0;
            this.moduloMask = elementsPerSegment - 1;
            this.divisionShift = Long.numberOfTrailingZeros(elementsPerSegment);

            // Positions only when there is an element, since an empty list may have no segment to
            // read from.
            if (hasNext()) {
                updateAddresses();
            }

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext() {
            return this.current < end;
        }

        @Override
        public Byte next() {
            return nextByte();
        }

        @Override
        public byte nextByte() {
            assert current < end;
            assert currentAddress < endAddress;
            byte element = UNSAFE.getByte(currentAddress);
            ++current;
            currentAddress += TYPE_SIZE;
            // Moves to the next segment only while elements remain. When the last element exactly
            // fills a segment, no segment past it is touched.
            if (currentAddress == endAddress && current != end) {
                currentSegment++;
                updateAddresses();
            }
            return element;
        }

        @Override
        public int skip(int n) {
            long before = current;
            // Clamped at end. From 0 with end 300000, skip(200000) lands on segment 1 at offset
            // 68928 and returns 200000.
            current = Math.min(current + n, end);
            currentSegment = indexToSegmentId(current);
            if (current < end) {
                updateAddresses();
            }
            return (int) (current - before);
        }

        /**
         * Requires current to lie inside currentSegment. The end bound is that segment's full
         * length, and hasNext stops reads past the size.
         */
        private void updateAddresses() {
            long baseAddress = segments.get(currentSegment).getBaseAddress();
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
