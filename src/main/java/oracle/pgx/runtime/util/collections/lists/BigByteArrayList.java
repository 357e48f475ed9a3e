/*
 * Growable byte list kept in one off-heap block, allocated through DataStructureFactory and
 * registered with an AllocationTracker. current counts the used elements, and capacity counts the
 * elements the block can hold. Growing allocates a new block, copies the old bytes over and frees
 * the old block. close and free release the block only once, guarded by an atomic flag. Element
 * access uses Unsafe, and its bounds are checked only by assertions.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.bytes.ByteCollection;
import it.unimi.dsi.fastutil.bytes.ByteIterator;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import sun.misc.Unsafe;

public final class BigByteArrayList extends AbstractBigByteList implements UnsafeResource {

    /**
     * Bytes per element; every index and capacity is multiplied by it to get byte offsets.
     */
    private final static long TYPE_SIZE = UnsafeUtils.SIZE_OF_Byte;
    private static final long DEFAULT_INIT_SIZE = 4096L;
    private static final long GROW_FACTOR = 2L;
    private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

    private final AllocationTracker allocationTracker;

    /**
     * Set once the block is allocated and cleared by the first close, so that the memory is freed
     * only once.
     */
    private final AtomicBoolean allocated;

    /* Next index where we can put stuff */
    private long current;
    /* Current capacity of elements */
    private long capacity;
    /* Inclusive address of the first element */
    private long baseAddress;
    /* Exclusive end address of the allocated memory */
    private long endAddress;

    public BigByteArrayList(DataStructureFactory dataStructureFactory) {
        this(AllocationTracker.get(), dataStructureFactory);
    }

    BigByteArrayList(long size, DataStructureFactory dataStructureFactory) {
        this(AllocationTracker.get(), size, dataStructureFactory);
    }

    BigByteArrayList(AllocationTracker allocationTracker, DataStructureFactory dataStructureFactory) {
        this(allocationTracker, DEFAULT_INIT_SIZE, dataStructureFactory);
    }

    BigByteArrayList(AllocationTracker allocationTracker, long capacity,
                     DataStructureFactory dataStructureFactory) {
        super(dataStructureFactory);
        // A negative capacity is rejected before anything is allocated; a capacity of zero is
        // allowed.
        if (capacity < 0) {
            throw new IllegalArgumentException("Initial capacity must be non-negative");
        }

        this.allocationTracker = allocationTracker;

        current = 0;
        allocated = new AtomicBoolean(false);

        allocate(capacity);
    }

    /**
     * The copy allocates the same capacity but copies only the used bytes, so bytes past current
     * are left as allocated. If the source is not allocated, the copy stays unallocated as well.
     */
    BigByteArrayList(BigByteArrayList other) {
        super(other.getDataStructureFactory());
        this.allocationTracker = other.allocationTracker;
        this.current = other.current;
        this.allocated = new AtomicBoolean(false);

        if (other.isAllocated()) {
            allocate(other.capacity);
            long size = other.current * TYPE_SIZE;
            UNSAFE.copyMemory(other.baseAddress, baseAddress, size);

        }
    }

    /**
     * Converts the element count to bytes, records the block's end address and registers the list
     * with the tracker. It does not free any earlier block, which reserveInternal does after
     * copying.
     */
    private void allocate(long capacity) {
        long realCapacity = capacity * TYPE_SIZE;
        this.baseAddress = getDataStructureFactory().allocateMemory(realCapacity, false, this);
        this.endAddress = baseAddress + realCapacity;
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
        // Returns early only when the used count already reaches newCapacity. Otherwise the block
        // is reallocated to exactly newCapacity elements: with current 10 and capacity 4096,
        // reserve(100) reallocates to 100.
        if (getUsedSpace() >= newCapacity) {
            return;
        }

        reserveInternal(newCapacity, false);
    }

    /**
     * Unregisters before allocate because allocate registers again. Copying min(old, new) bytes
     * before freeing the old block keeps the data and truncates it when the block shrinks.
     */
    private void reserveInternal(long newCapacity, boolean initialize) {
        long oldBaseAddress = baseAddress;
        long newByteSize = newCapacity * TYPE_SIZE;
        long oldByteSize = capacity * TYPE_SIZE;
        allocationTracker.unregisterResource(this);

        allocate(newCapacity);

        UnsafeUtils.copyMemory(oldBaseAddress, baseAddress, Math.min(oldByteSize, newByteSize));
        UnsafeUtils.freeMemory(oldBaseAddress, oldByteSize);
        // Zeroing happens only when the block grew, since a shrunk block has no new tail.
        if (initialize && newByteSize > oldByteSize) {
            initialize();
        }
    }

    /**
     * Runs before resize updates current, so zeroing starts at the old used count: with current 3
     * and a new capacity of 8, elements 3 to 7 are zeroed.
     */
    private void initialize() {
        long address = getAddress(getUsedSpace());
        long length = (capacity - getUsedSpace()) * TYPE_SIZE;
        UNSAFE.setMemory(address, length, (byte) 0);
    }

    @Override
    public void resize(long newSize, boolean initialize) {
        reserveInternal(newSize, initialize);
        // capacity now equals newSize, so every slot, zeroed or not, counts as used.
        current = capacity;
    }

    @Override
    public void close() {
        // compareAndSet lets only the first of several close or free calls release the memory, and
        // a zero capacity skips the free.
        if (allocated.compareAndSet(true, false)) {
            if (capacity != 0) {
                UnsafeUtils.freeMemory(baseAddress, capacity * TYPE_SIZE);
            }
            allocationTracker.unregisterResource(this);
        }
    }

    @Override
    public void set(long index, byte element) {
        // With assertions disabled, nothing checks the index and the write goes to baseAddress
        // plus the offset.
        assert index < current : index;
        assert allocated.get();
        long address = getAddress(index);
        UNSAFE.putByte(address, element);
    }

    @Override
    public byte get(long index) {
        assert index < current : index;
        assert allocated.get();
        long address = getAddress(index);
        return UNSAFE.getByte(address);
    }

    @Override
    public void swap(long a, long b) {
        assert a < current : a;
        assert b < current : b;
        long addressA = getAddress(a);
        long addressB = getAddress(b);

        byte valueA = UNSAFE.getByte(addressA);
        byte valueB = UNSAFE.getByte(addressB);

        UNSAFE.putByte(addressA, valueB);
        UNSAFE.putByte(addressB, valueA);
    }

    @Override
    public void add(byte element) {
        if (current >= capacity) {
            // The capacity doubles, with 4096 as the minimum: capacity 0 grows to 4096, and 4096
            // grows to 8192.
            reserve(Math.max(capacity * GROW_FACTOR, DEFAULT_INIT_SIZE));
        }
        set(current++, element);
    }

    @Override
    public void addAll(ByteCollection collection) {
        long collectionSize = collection.size();
        // Room for the whole collection is reserved up front, using the larger of capacity plus
        // its size and double the capacity. With capacity 4096, current 4000 and 200 new bytes,
        // the list grows to max(4296, 8192) = 8192.
        if (current + collectionSize >= capacity) {
            reserve(Math.max(capacity + collectionSize, capacity * GROW_FACTOR));
        }
        Iterator iterator = collection.iterator();

        while (iterator.hasNext()) {
            // The raw iterator yields boxed Byte objects, and the cast unboxes each one.
            byte value = (byte) iterator.next();
            set(current++, value);
        }
    }

    @Override
    public boolean contains(byte element) {
        for (long index = 0; index < size(); index++) {
            if (get(index) == element) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        // Only the count is reset, and the memory block stays allocated for reuse.
        current = 0;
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
    public ByteIterator iterator() {
        return new BigByteArrayListIterator(this);
    }

    @Override
    public long getSizeInBytes() {
        // Reports the whole allocated block, not just the used bytes.
        return endAddress - baseAddress;
    }

    @Override
    public BigByteArrayList clone() {
        return new BigByteArrayList(this);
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
        if (!(obj instanceof BigByteArrayList)) {
            return false;
        }

        BigByteArrayList that = (BigByteArrayList) obj;

        if (obj == this) {
            return true;
        }

        // Two lists with the same base address are taken as equal without comparing their bytes.
        if (baseAddress == that.baseAddress) {
            return true;
        }

        return equalsBigByteList(that);
    }

    @Override
    public int hashCode() {
        // The hash comes from the size and contents, so equal lists hash alike.
        int hash = 1;
        // An unallocated list hashes as if it were empty, giving 1.
        long size = isAllocated() ? current : 0;
        for (long index = 0; index < size; index++) {
            hash = 31 * hash + get(index);
        }
        return hash;
    }

    /**
     * Walks raw addresses fixed when the iterator is created, so elements appended later are not
     * visited.
     */
    private static final class BigByteArrayListIterator implements ByteIterator {

        private long current;
        private final long end;

        private BigByteArrayListIterator(BigByteArrayList list) {
            this.current = list.baseAddress;
            this.end = list.baseAddress + (list.current * TYPE_SIZE);
        }

        @Override
        public boolean hasNext() {
            return current < end;
        }

        @Override
        public Byte next() {
            return nextByte();
        }

        @Override
        public byte nextByte() {
            long address = current;
            current += TYPE_SIZE;
            return UNSAFE.getByte(address);
        }

        @Override
        public int skip(int n) {
            long before = current;
            // Clamps at the end address: with 3 elements remaining, skip(5) moves 3 and returns 3.
            current = Math.min(current + (n * TYPE_SIZE), end);
            return (int) ((current - before) / TYPE_SIZE);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
