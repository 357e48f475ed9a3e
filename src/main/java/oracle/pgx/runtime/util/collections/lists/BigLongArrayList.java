/*
 * Keeps a growable list of longs in one contiguous off-heap block accessed through Unsafe. Growing
 * allocates a new block, copies the used bytes and frees the old block, so every raw address,
 * including those held by an iterator, changes on reallocation. current counts stored elements and
 * capacity gives the block's length in elements. The block is registered with the allocation
 * tracker while allocated, and close releases it at most once through the allocated flag.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.concurrent.atomic.AtomicBoolean;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import sun.misc.Unsafe;

public final class BigLongArrayList extends AbstractBigLongList implements UnsafeResource {

    private static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Long;
    private static final long DEFAULT_INIT_SIZE = 4096L;
    private static final long GROW_FACTOR = 2L;
    private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

    private final AllocationTracker allocationTracker;
    /**
     * Set by allocate and cleared once by close; isAllocated, the copy constructor and hashCode
     * consult it.
     */
    private final AtomicBoolean allocated;
    private long current;
    private long capacity;
    private long baseAddress;
    private long endAddress;

    public BigLongArrayList(DataStructureFactory dataStructureFactory) {
        this(AllocationTracker.get(), dataStructureFactory);
    }

    BigLongArrayList(long size, DataStructureFactory dataStructureFactory) {
        this(AllocationTracker.get(), size, dataStructureFactory);
    }

    BigLongArrayList(AllocationTracker allocationTracker, DataStructureFactory dataStructureFactory) {
        this(allocationTracker, DEFAULT_INIT_SIZE, dataStructureFactory);
    }

    @SuppressWarnings("checkstyle:magicnumber")
    BigLongArrayList(AllocationTracker allocationTracker, long capacity, DataStructureFactory dataStructureFactory) {
        super(dataStructureFactory);
        if (capacity < 0L) {
            throw new IllegalArgumentException("Initial capacity must be non-negative");
        }
        this.allocationTracker = allocationTracker;
        this.current = 0L;
        this.allocated = new AtomicBoolean(false);
        this.allocate(capacity);
    }

    /**
     * Deep copy with the same capacity, but only the first current elements are copied. If other
     * is not allocated, no memory is allocated and the copy reports isAllocated false.
     */
    BigLongArrayList(BigLongArrayList other) {
        super(other.getDataStructureFactory());
        this.allocationTracker = other.allocationTracker;
        this.current = other.current;
        this.allocated = new AtomicBoolean(false);
        if (other.isAllocated()) {
            this.allocate(other.capacity);
            long size = other.current * TYPE_SIZE;
            UNSAFE.copyMemory(other.baseAddress, this.baseAddress, size);
        }
    }

    /**
     * Does not free or unregister an earlier block; reserveInternal unregisters it before calling
     * here and frees it afterwards. A capacity of 0 requests zero bytes.
     */
    private void allocate(long capacity) {
        long realCapacity = capacity * TYPE_SIZE;
        this.baseAddress = getDataStructureFactory().allocateMemory(realCapacity, false, this);
        this.endAddress = this.baseAddress + realCapacity;
        this.capacity = capacity;
        allocationTracker.registerResource(this);
        allocated.set(true);
    }

    private long getAddress(long index) {
        return baseAddress + getOffset(index);
    }

    private static long getOffset(long index) {
        return index * TYPE_SIZE;
    }

    private long getUsedSpace() {
        return current;
    }

    @Override
    public void reserve(long newCapacity) {
        // Only the used element count is compared, so a newCapacity below the capacity but at or
        // above size() reallocates to the smaller block.
        if (getUsedSpace() >= newCapacity) {
            return;
        }
        reserveInternal(newCapacity, false);
    }

    private void reserveInternal(long newCapacity, boolean initialize) {
        final long oldBaseAddress = this.baseAddress;
        final long newByteSize = newCapacity * TYPE_SIZE;
        final long oldByteSize = this.capacity * TYPE_SIZE;

        // The tracker entry is dropped first because allocate registers this list again. The new
        // block is allocated before the old one is freed, since the copy reads from the old
        // address.
        allocationTracker.unregisterResource(this);
        this.allocate(newCapacity);
        // Copies the smaller of the two sizes, so a shrink keeps only the first newCapacity
        // elements.
        UnsafeUtils.copyMemory(oldBaseAddress, this.baseAddress, Math.min(oldByteSize, newByteSize));
        UnsafeUtils.freeMemory(oldBaseAddress, oldByteSize);

        if (initialize && newByteSize > oldByteSize) {
            initialize();
        }
    }

    private void initialize() {
        final long address = getAddress(getUsedSpace());
        // Zeroes from the first unused element to the end of the block, which also covers free
        // space the old block already had.
        final long length = (this.capacity - getUsedSpace()) * TYPE_SIZE;
        UNSAFE.setMemory(address, length, (byte) 0);
    }

    @Override
    public void resize(long newSize, boolean initialize) {
        // reserveInternal leaves capacity equal to newSize, so the size becomes exactly newSize;
        // for example resize(10, true) on 3 elements keeps them and zeroes elements 3 to 9.
        reserveInternal(newSize, initialize);
        current = capacity;
    }

    @Override
    public void close() {
        // compareAndSet turns a second close or free into a no-op; a zero-capacity block is not
        // passed to freeMemory.
        if (allocated.compareAndSet(true, false)) {
            if (capacity != 0L) {
                UnsafeUtils.freeMemory(baseAddress, capacity * TYPE_SIZE);
            }
            allocationTracker.unregisterResource(this);
        }
    }

    @Override
    public void set(long index, long element) {
        // Precondition index < size(); both checks are asserts only.
        assert index < current : index;
        assert allocated.get();

        long address = getAddress(index);
        UNSAFE.putLong(address, element);
    }

    @Override
    public long get(long index) {
        assert index < current : index;
        assert allocated.get();

        long address = getAddress(index);
        return UNSAFE.getLong(address);
    }

    @Override
    public void swap(long a, long b) {
        assert a < current : a;
        assert b < current : b;
        long addressA = getAddress(a);
        long addressB = getAddress(b);

        long valueA = UNSAFE.getLong(addressA);
        long valueB = UNSAFE.getLong(addressB);

        UNSAFE.putLong(addressA, valueB);
        UNSAFE.putLong(addressB, valueA);
    }

    @Override
    public void add(long element) {
        // Doubles the capacity when it is full, with 4096 as the minimum: capacity 0 grows to 4096
        // and a full 4096 grows to 8192.
        if (current >= capacity) {
            this.reserve(Math.max(capacity * GROW_FACTOR, DEFAULT_INIT_SIZE));
        }
        set(current++, element);
    }

    @Override
    public void addAll(LongCollection collection) {
        long collectionSize = collection.size();
        // Grows once for the whole batch: with capacity 4096, size 4000 and 200 new values, the
        // target is max(4296, 8192) = 8192. The >= means that filling the block exactly also
        // triggers growth.
        if (current + collectionSize >= capacity) {
            this.reserve(Math.max(capacity + collectionSize, capacity * GROW_FACTOR));
        }

        for (Long value : collection) {
            set(current++, value);
        }
    }

    @Override
    public boolean contains(long element) {
        for (long index = 0L; index < size(); index++) {
            if (get(index) == element) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        current = 0L;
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
    public LongIterator iterator() {
        return new BigLongArrayListIterator(this);
    }

    @Override
    public long getSizeInBytes() {
        // Reports the allocated block size in bytes, not the bytes in use.
        return endAddress - baseAddress;
    }

    @Override
    public BigLongArrayList clone() {
        return new BigLongArrayList(this);
    }

    @Override
    public long getAllocatedBytes() {
        return getSizeInBytes();
    }

    @Override
    public long getBaseAddress() {
        return baseAddress;
    }

    @Override
    public void free() {
        close();
    }

    @Override
    public boolean isAllocated() {
        return allocated.get();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BigLongArrayList)) {
            return false;
        }
        final BigLongArrayList that = (BigLongArrayList) obj;

        if (obj == this) {
            return true;
        }

        // Two lists at the same base address are treated as equal without reading their elements.
        if (baseAddress == that.baseAddress) {
            return true;
        }

        return equalsBigLongList(that);
    }

    @Override
    @SuppressWarnings("checkstyle:magicnumber")
    public int hashCode() {
        int hash = 1;
        // An unallocated list hashes as empty without touching memory; otherwise the hash is the
        // 31-based polynomial over Long.hashCode of each element.
        long size = isAllocated() ? current : 0L;
        for (long index = 0L; index < size; index++) {
            hash = 31 * hash + Long.hashCode(get(index));
        }
        return hash;
    }

    /**
     * Iterates by raw address between the base address and the end of the used elements, both
     * taken at creation. The list must therefore not be reallocated or closed while the iterator
     * is in use.
     */
    private static final class BigLongArrayListIterator implements LongIterator {

        private long current;
        private final long end;

        private BigLongArrayListIterator(BigLongArrayList list) {
            this.current = list.baseAddress;
            this.end = list.baseAddress + list.current * TYPE_SIZE;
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
            // There is no end check here; callers check hasNext first.
            final long address = current;
            current += TYPE_SIZE;
            return UNSAFE.getLong(address);
        }

        public int skip(int n) {
            final long before = current;
            // n is scaled to bytes and clamped to end, and the result is converted back to
            // elements, so skip(5) with 2 elements left returns 2.
            current = Math.min(current + n * TYPE_SIZE, end);
            return (int) ((current - before) / TYPE_SIZE);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
