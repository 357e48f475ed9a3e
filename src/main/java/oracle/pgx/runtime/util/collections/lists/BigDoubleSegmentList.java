/*
 * Keeps a growing run of doubles in equal-sized raw-memory segments, and reads and writes them
 * through Unsafe at addresses worked out from a long index. The element count current, together
 * with currentSegmentId and elementsInLastSegment, forms the append cursor. setCurrent sets all
 * three together, while add moves them forward itself. Segment and offset math uses shift and mask
 * when the segment length is a power of two, and division otherwise. reserve and resize add or
 * free whole segments, and pop and push let callers take or hand over whole segments. The nested
 * iterator walks raw addresses one segment at a time.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.doubles.DoubleCollection;
import it.unimi.dsi.fastutil.doubles.DoubleIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import sun.misc.Unsafe;

/**
 * A list implementation of doubles that can hold more elements than
 * {@link Integer#MAX_VALUE}.
 *
 * <p><p>This list is built on using a sequence of similar-sized blocks of
 * memory, each block referred to as a <em>segment</em>. Segments
 * are managed in a {@link ArrayList} and allocated using the
 * given {@link DataStructureFactory}.
 *
 * <p><p>It extends {@link AbstractBigDoubleList}, making use of default
 * implementations of some methods.
 */
public class BigDoubleSegmentList extends AbstractBigDoubleList implements BigSegmentList {
    /**
     * Bytes per element; it turns element offsets into byte offsets everywhere addresses are
     * formed.
     */
    protected static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Double;

    /**
     * Only the starting capacity of the segments ArrayList, not a limit on how many segments can
     * be added.
     */
    protected static final int DEFAULT_SEGMENT_COUNT = 1024;

    protected static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

    /**
     * Handed to every Segment this list allocates; a clone shares the same tracker reference.
     */
    private final AllocationTracker allocationTracker;

    private final long elementsPerSegment;
    /**
     * moduloMask and divisionShift give correct results only when this flag is true; otherwise the
     * code falls back to % and /.
     */
    private final boolean elementsPerSegmentIsPowerOfTwo;
    private final long moduloMask;
    private final int divisionShift;

    /**
     * Segment i holds indices i*elementsPerSegment up to (i+1)*elementsPerSegment-1, so position
     * alone decides which indices a segment stores; segments past the cursor are reserved but
     * unused capacity.
     */
    protected final ArrayList<Segment> segments;

    /**
     * Number of stored elements, which is also the index the next add writes.
     */
    protected long current;
    /**
     * Cursor for add: the segment being filled and how many slots of it are used; setCurrent
     * places an exact segment boundary at offset 0 of the next segment.
     */
    private int currentSegmentId;
    private long elementsInLastSegment;

    /**
     * Creates a class instance with the specified number of elements per segment.
     *
     * @param dataStructureFactory the data structure factory
     * @param elementsPerSegment   the number of elements to allocate per segment
     */
    public BigDoubleSegmentList(DataStructureFactory dataStructureFactory, long elementsPerSegment) {
        // Uses the tracker returned by AllocationTracker.get() for every segment this list
        // allocates.
        this(AllocationTracker.get(), dataStructureFactory, elementsPerSegment);
    }

    /**
     * Creates a class instance with the default number of elements per segment.
     *
     * @param dataStructureFactory the data structure factory
     */
    public BigDoubleSegmentList(DataStructureFactory dataStructureFactory) {
        this(dataStructureFactory, 131072L);
    }

    /**
     * Creates a class instance with the default number of elements per segment using
     * the given {@link AllocationTracker}.
     *
     * @param allocationTracker allocation tracker
     * @param dataStructureFactory the data structure factory
     */
    public BigDoubleSegmentList(AllocationTracker allocationTracker, DataStructureFactory dataStructureFactory) {
        this(allocationTracker, dataStructureFactory, 131072L);
    }

    /**
     * Creates a class instance with the specified number of elements per segment using
     * the given {@link AllocationTracker}.
     *
     * @param allocationTracker allocation tracker
     * @param dataStructureFactory the data structure factory
     * @param elementsPerSegment   the number of elements to allocate per segment
     */
    public BigDoubleSegmentList(
        AllocationTracker allocationTracker,
        DataStructureFactory dataStructureFactory,
        long elementsPerSegment
    ) {
        super(dataStructureFactory);
        this.allocationTracker = allocationTracker;
        this.current = 0;
        this.currentSegmentId = 0;
        this.elementsInLastSegment = 0;
        this.segments = new ArrayList<>(DEFAULT_SEGMENT_COUNT);
        // use at least the default number of elements per segment
        this.elementsPerSegment = Math.max(elementsPerSegment, 131072L);
        // For the default 131072 = 2^17 this gives mask 131071 and shift 17; a request of 200000
        // is not a power of two, so mask and shift go unused and indexing divides.
        this.elementsPerSegmentIsPowerOfTwo = isPowerOfTwo(this.elementsPerSegment);
        this.moduloMask = this.elementsPerSegment - 1;
        this.divisionShift = Long.numberOfTrailingZeros(this.elementsPerSegment);
    }

    // copy constructor for cloning
    BigDoubleSegmentList(BigDoubleSegmentList other) {
        super(other.getDataStructureFactory());

        this.allocationTracker = other.allocationTracker;
        this.current = other.current;
        this.currentSegmentId = other.currentSegmentId;
        this.elementsInLastSegment = other.elementsInLastSegment;
        this.elementsPerSegment = other.elementsPerSegment;
        this.elementsPerSegmentIsPowerOfTwo = other.elementsPerSegmentIsPowerOfTwo;
        this.moduloMask = other.moduloMask;
        this.divisionShift = other.divisionShift;

        // Fresh, uninitialized segments are allocated and appended through addSegment, which is
        // why segments must exist before the loop.
        int segmentCount = other.segments.size();
        this.segments = new ArrayList<>(segmentCount);
        for (int i = 0; i < segmentCount; i++) {
            Segment otherSegment = other.segments.get(i);
            Segment ourSegment = addSegment(false);
            // Only the final segment can be partly copied: with current = 131082 and two segments
            // of 131072, it copies the first 10*TYPE_SIZE bytes of segment 1, and every other
            // segment is copied in full.
            if (i + 1 == segmentCount && getOffset(other.current) != 0) {
                long length = getOffset(other.current);
                Segment.copy(otherSegment, 0, ourSegment, 0, length, getSegmentSize());
            } else {
                Segment.copy(otherSegment, ourSegment, getSegmentSize());
            }
        }
    }

    private Segment addSegment(boolean initialize) {
        // The initialize flag is passed straight to Segment; the new segment's id is the list size
        // before the append.
        Segment segment = new Segment(this.allocationTracker, getSegmentSize(), initialize, getDataStructureFactory());
        this.segments.add(segment);
        return segment;
    }

    @Override
    public long indexToAddress(long index) {
        // Subtracting segmentId*elementsPerSegment gives the offset without a second modulo: index
        // 300000 with 131072 per segment lands in segment 2 at offset 37856. Only the segment list
        // bounds this; an index past allocated segments makes segments.get throw.
        int segmentId = indexToSegmentId(index);
        Segment segment = segments.get(segmentId);
        long offset = index - (segmentId * this.elementsPerSegment);
        assert (offset >= 0);
        return segment.toAbsoluteAddress(offset * TYPE_SIZE);
    }

    @Override
    public long getOffsetInSegment(long index) {
        return computeOffsetInSegment(index, this.elementsPerSegment, this.moduloMask, this.elementsPerSegmentIsPowerOfTwo);
    }

    private static long computeOffsetInSegment(
        long index,
        long elementsPerSegment,
        long moduloMask,
        boolean elementsPerSegmentIsPowerOfTwo
    ) {
        // Both branches give the same result for a power of two, for example 300000 & 131071 =
        // 37856 = 300000 % 131072; this is static so the iterator can reuse it.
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
        setCurrent(this.elementsPerSegment * segments.size());
        return last;
    }

    @Override
    public void push(Segment segment, long numberOfElements) {
        // Indices come from segment position, so the pushed elements line up only when current sat
        // exactly at the end of the earlier segments; e.g. 262144 + 100 puts the cursor at segment
        // 2, offset 100.
        this.segments.add(segment);
        setCurrent(current + numberOfElements);
    }

    @Override
    public List<Segment> getSegments() {
        // Returns the live list rather than a copy, so changes made through it change this list's
        // segments directly.
        return this.segments;
    }

    /**
     * At an exact boundary, e.g. 131072, the cursor becomes segment 1 at offset 0, so the next add
     * writes to that segment or allocates it.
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
        return computeIndexToSegmentId(index, this.elementsPerSegment, this.divisionShift, this.elementsPerSegmentIsPowerOfTwo);
    }

    private static int computeIndexToSegmentId(long index, long elementsPerSegment, int divisionShift, boolean elementsPerSegmentIsPowerOfTwo) {
        long result;
        if (elementsPerSegmentIsPowerOfTwo) {
            result = index >> divisionShift;
        } else {
            result = index / elementsPerSegment;
        }
        // The cast to int below keeps only the low 32 bits if the quotient is larger, and only the
        // assertion catches that.
        assert result < Integer.MAX_VALUE;
        return (int) result;
    }

    /**
     * Returns true if the specified long is a power of two.
     */
    protected static boolean isPowerOfTwo(long i) {
        // Clearing the lowest set bit leaves zero only for powers of two and for zero: 131072 &
        // 131071 = 0, while 200000 leaves bits set.
        return (i & (i - 1)) == 0L;
    }

    @Override
    public void reserve(long newCapacity) {
        // reserve only grows the count-covering capacity; reserveInternal may still free surplus
        // segments past the ones needed.
        if (newCapacity < this.current) {
            // never truncate
            return;
        }
        // reserve
        reserveInternal(newCapacity, false);
    }

    private void reserveInternal(long newCapacity, boolean initialize) {
        long realNewCapacity = newCapacity * TYPE_SIZE;
        // Rounds the byte need up to whole segments: 300000 elements at 131072 per segment need 3
        // segments, and a capacity of 0 still keeps 1.
        int segmentsNeeded = (int) Math.ceil(((double) realNewCapacity) / (getSegmentSize()));
        int newSegmentCount = Math.max(segmentsNeeded, 1);
        // usedSegments is the id of the segment holding the cursor; the list never drops below it,
        // even when newCapacity asks for fewer.
        int usedSegments = indexToSegmentId(current);
        if (usedSegments >= newSegmentCount) {
            // never truncate
            return;
        }
        final int existingSegments = segments.size();
        // When more segments exist than needed, the extras past newSegmentCount are freed, and
        // this happens from reserve as well as from resize.
        if (newSegmentCount < segments.size()) {
            shrinkToSize(newSegmentCount);
        } else {
            growToSize(newSegmentCount, initialize);
        }
        // if initialize is set, we need to initialize the rest of the current segment
        if (initialize) {
            // Newly added segments are already initialized, but the tail of the segment holding
            // the current size and the reused segments after it may hold stale values. That range
            // runs from the current size to the end of the last reused segment.
            long currentOffset = getOffset(current);
            long memoryRangeToBeInitialized = getSegmentSize() - currentOffset;
            // Segment usedSegments is certain to exist here, because newSegmentCount is greater
            // than it after the early return. With a cursor on a boundary the offset is 0, so that
            // whole segment is cleared.
            long address = indexToAddress(current);
            UnsafeUtils.initializeMemory(address, memoryRangeToBeInitialized, 1);
            for (int i = usedSegments + 1; i < Math.min(existingSegments, newSegmentCount); i++) {
                UnsafeUtils.initializeMemory(segments.get(i).getBaseAddress(), getSegmentSize(), 1);
            }
        }
    }

    @Override
    public void resize(long newSize, boolean initialize) {
        // Shrinking the size below current lowers the count but can keep segments: resizing a
        // 300000-element list to 10 leaves usedSegments 2 ≥ 1 needed, so nothing is freed.
        reserveInternal(newSize, initialize);
        setCurrent(newSize);
    }

    private void shrinkToSize(int segmentCount) {
        // Frees from the end backwards so removal indices stay valid.
        for (int i = segments.size() - 1; i >= segmentCount; i--) {
            Segment segment = segments.remove(i);
            segment.free();
        }
    }

    private void growToSize(int segmentCount, boolean initialize) {
        while (segments.size() < segmentCount) {
            addSegment(initialize);
        }
    }

    @Override
    public Class<?> getElementType() {
        return double.class;
    }

    @Override
    public void close() {
        // Frees every segment and then resets the cursor; later adds allocate new segments,
        // because currentSegmentId 0 is then at or past the empty list's size.
        shrinkToSize(0);
        clear();
    }

    @Override
    public void set(long index, double element) {
        // Bounds are checked only by assertion; without assertions, an index below allocated
        // capacity but at or past current is written silently.
        assert index < current : index;
        final long address = indexToAddress(index);
        UNSAFE.putDouble(address, element);
    }

    @Override
    public double get(long index) {
        assert index < current : index;
        final long address = indexToAddress(index);
        return UNSAFE.getDouble(address);
    }

    @Override
    public void swap(long indexA, long indexB) {
        // Both values are read before either is written, so swapping an index with itself leaves
        // it unchanged.
        assert indexA < current : indexA;
        assert indexB < current : indexB;
        final long addressA = indexToAddress(indexA);
        final long addressB = indexToAddress(indexB);
        final double valueA = UNSAFE.getDouble(addressA);
        final double valueB = UNSAFE.getDouble(addressB);
        UNSAFE.putDouble(addressA, valueB);
        UNSAFE.putDouble(addressB, valueA);
    }

    @Override
    public void add(double element) {
        // Occurs after add has filled a segment, e.g. the 131073rd add moves the cursor to segment
        // 1 at offset 0.
        if (elementsInLastSegment >= this.elementsPerSegment) {
            this.currentSegmentId += 1;
            this.elementsInLastSegment = 0;
        }

        Segment segment;
        // Reuses a segment kept by reserve or clear; it allocates only when the cursor has reached
        // the end of the segment list.
        if (currentSegmentId >= segments.size()) {
            segment = addSegment(false);
        } else {
            segment = segments.get(currentSegmentId);
        }

        long address = segment.toAbsoluteAddress(elementsInLastSegment * TYPE_SIZE);
        UNSAFE.putDouble(address, element);
        current += 1;
        elementsInLastSegment += 1;
    }

    @Override
    public void addAll(DoubleCollection collection) {
        // Declared as Iterator<Double>, so next() returns a boxed Double that is unboxed; each
        // element goes through add, which allocates segments as needed.
        for (Iterator<Double> iterator = collection.iterator(); iterator.hasNext(); ) {
            double element = iterator.next();
            add(element);
        }
    }

    @Override
    public boolean contains(double element) {
        if (isEmpty()) {
            return false;
        }

        // Earlier segments are full and scanned whole; the last one is scanned up to the byte just
        // after the final element, e.g. current = 131072 gives the full segment 0.
        int maxSegmentId = indexToSegmentId(current - 1);
        for (int segmentId = 0; segmentId < maxSegmentId; segmentId++) {
            if (contains(segments.get(segmentId), getSegmentSize(), element)) {
                return true;
            }
        }
        // end of the last used element, also when the last segment is full
        return contains(segments.get(maxSegmentId), getOffset(current - 1) + TYPE_SIZE, element);
    }

    /**
     * endIndex is a byte count from the base address, not an element index. Because the match uses
     * ==, NaN is never found and 0.0 matches -0.0.
     */
    private boolean contains(Segment segment, long endIndex, double element) {
        long baseAddress = segment.getBaseAddress();
        long endAddress = baseAddress + endIndex;
        for (long address = baseAddress; address < endAddress; address += TYPE_SIZE) {
            double value = UNSAFE.getDouble(address);
            if (value == element) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        // Keeps all segments allocated, so later adds and resizes reuse them.
        setCurrent(0);
    }

    @Override
    public boolean isEmpty() {
        return current == 0;
    }

    @Override
    public long size() {
        return this.current;
    }

    @Override
    public DoubleIterator doubleIterator() {
        return new BigDoubleSegmentListIterator(this);
    }

    @Override
    public BigDoubleSegmentList clone() {
        return new BigDoubleSegmentList(this);
    }

    @Override
    public long getSizeInBytes() {
        // the segment size is already given in bytes
        return segments.size() * getSegmentSize();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null before the cast.
        if (!(obj instanceof BigDoubleSegmentList)) {
            return false;
        }
        BigDoubleSegmentList that = (BigDoubleSegmentList) obj;
        if (obj == this) {
            return true;
        }
        // Segment list equality depends on Segment.equals; otherwise the decision falls to the
        // inherited equalsBigDoubleList.
        if (this.segments.equals(that.segments)) {
            return true;
        }
        return equalsBigDoubleList(that);
    }

    @Override
    public int hashCode() {
        // element-based, so that lists with equal elements have equal hashes; 0.0 and -0.0 hash alike
        int hash = 1;
        for (DoubleIterator it = doubleIterator(); it.hasNext(); ) {
            double value = it.nextDouble();
            // For a single-element list [1.0] this yields 31 + Double.hashCode(1.0).
            hash = 31 * hash + Double.hashCode(value == 0.0 ? 0.0 : value);
        }
        return hash;
    }

    @Override
    public DoubleIterator iterator() {
        return doubleIterator();
    }

    /**
     * Walks raw addresses segment by segment instead of calling get per element; remove is not
     * supported.
     */
    private static final class BigDoubleSegmentListIterator implements DoubleIterator {
        /**
         * Shares the list's segment list, but fixes end at construction, so elements added later
         * are not visited.
         */
        private final ArrayList<Segment> segments;

        private final long segmentSize;
        private final long elementsPerSegment;
        private final boolean elementsPerSegmentIsPowerOfTwo;
        private final long moduloMask;
        private final int divisionShift;

        private long current = 0;
        private final long end;

        private int currentSegment = 0;
        /**
         * Address of the next element and the end of the whole current segment; these are set only
         * when a next element exists.
         */
        private long currentAddress;
        private long endAddress;

        private BigDoubleSegmentListIterator(BigDoubleSegmentList list) {
            this.segments = list.segments;
            this.end = list.current;

            this.elementsPerSegment = list.getElementsPerSegment();
            this.segmentSize = elementsPerSegment * TYPE_SIZE;
            // Recomputes the same power-of-two test as the list, so segment and offset math
            // matches the list exactly.
            this.elementsPerSegmentIsPowerOfTwo = (elementsPerSegment & (elementsPerSegment - 1)) == 0;
            this.moduloMask = elementsPerSegment - 1;
            this.divisionShift = Long.numberOfTrailingZeros(elementsPerSegment);

            // An empty list may have no segment 0, so no addresses are set.
            if (hasNext()) {
                updateAddresses();
            }
        }

        @Override
        public boolean hasNext() {
            return current < end;
        }

        @Override
        public Double next() {
            return nextDouble();
        }

        @Override
        public double nextDouble() {
            assert current < end;
            assert currentAddress < endAddress;
            final double element = UNSAFE.getDouble(currentAddress);
            current += 1;
            currentAddress += TYPE_SIZE;
            // Steps to the next segment only when more elements remain: with end = 131072, the
            // last read reaches endAddress, but segment 1 is never looked up.
            if (currentAddress == endAddress && current != end) {
                currentSegment++;
                updateAddresses();
            }
            return element;
        }

        public int skip(int n) {
            final long before = current;
            // Clamped to end, and the return value is the count actually skipped: at current 10
            // with n 131070, current becomes 131080, which is segment 1 at offset 8.
            current = Math.min(current + n, end);
            currentSegment = indexToSegmentId(current);
            // at the end there may be no segment to point to
            if (hasNext()) {
                updateAddresses();
            }
            return (int) (current - before);
        }

        private void updateAddresses() {
            final long baseAddress = segments.get(currentSegment).getBaseAddress();
            // Starts from current's offset rather than zero, so it serves both a plain segment
            // step (offset 0) and a skip landing mid-segment.
            currentAddress = baseAddress + getOffset(current);
            endAddress = baseAddress + segmentSize;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private long getOffset(long index) {
            return computeOffsetInSegment(index, this.elementsPerSegment, this.moduloMask, this.elementsPerSegmentIsPowerOfTwo) * TYPE_SIZE;
        }

        private int indexToSegmentId(long index) {
            return computeIndexToSegmentId(index, this.elementsPerSegment, this.divisionShift, this.elementsPerSegmentIsPowerOfTwo);
        }
    }
}
