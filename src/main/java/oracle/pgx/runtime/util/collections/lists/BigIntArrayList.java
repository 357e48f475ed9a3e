/*
 * A growable list of ints held in one off-heap block from the DataStructureFactory and read and
 * written through Unsafe. current counts the elements in use and capacity counts the slots
 * allocated, while baseAddress and endAddress bound the block in bytes. allocate obtains a block,
 * registers the list with the AllocationTracker and marks it allocated; reserveInternal moves the
 * contents to a new block and frees the old one; close frees the block and unregisters at most
 * once. The iterator walks raw addresses captured when it is created.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.concurrent.atomic.AtomicBoolean;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import sun.misc.Unsafe;

/**
 * An array-backed list of ints.
 */
public final class BigIntArrayList extends AbstractBigIntList implements UnsafeResource {

    private static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Int;
    private static final long DEFAULT_INIT_SIZE = 4096;
    private static final long GROW_FACTOR = 2;
    private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

    private final AllocationTracker allocationTracker;
    /**
     * compareAndSet on this flag in close lets close and free both be called while the block is
     * freed and unregistered only once.
     */
    private final AtomicBoolean allocated;
    private long current;
    private long capacity;

    private long baseAddress;
    private long endAddress;

    /**
     * Constructs a new BigIntArrayList.
     *
     * @param dataStructureFactory The factory used to create allocations.
     */
    public BigIntArrayList(DataStructureFactory dataStructureFactory) {
        this(AllocationTracker.get(), dataStructureFactory);
    }

    BigIntArrayList(long size, DataStructureFactory dataStructureFactory) {
        this(AllocationTracker.get(), size, dataStructureFactory);
    }

    BigIntArrayList(AllocationTracker allocationTracker, DataStructureFactory dataStructureFactory) {
        this(allocationTracker, DEFAULT_INIT_SIZE, dataStructureFactory);
    }

    BigIntArrayList(AllocationTracker allocationTracker, long capacity, DataStructureFactory dataStructureFactory) {
        super(dataStructureFactory);
        if (capacity < 0) {
            throw new IllegalArgumentException("Initial capacity must be non-negative");
        }
        this.allocationTracker = allocationTracker;
        current = 0;
        allocated = new AtomicBoolean(false);
        allocate(capacity);
    }

    BigIntArrayList(BigIntArrayList other) {
        super(other.getDataStructureFactory());
        this.allocationTracker = other.allocationTracker;
        this.current = other.current;
        // If other holds no memory, the copy gets none either and stays unallocated, although
        // current is still copied; otherwise only the first current ints are copied into a block
        // of the same capacity.
        allocated = new AtomicBoolean(false);
        if (other.isAllocated()) {
            allocate(other.capacity);
            long size = other.current * TYPE_SIZE;
            UNSAFE.copyMemory(other.baseAddress, baseAddress, size);
        }
    }

    /**
     * A new block is obtained without freeing the previous one, so any caller that replaces a
     * block must save and free the old address itself, as reserveInternal does.
     */
    private void allocate(long capacity) {
        long realCapacity = capacity * TYPE_SIZE;
        baseAddress = getDataStructureFactory().allocateMemory(realCapacity, false, this);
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
        // The early return compares against the elements in use, not the capacity, so the in-use
        // elements are never cut off by a smaller request.
        if (getUsedSpace() >= newCapacity) {
            return;
        }
        reserveInternal(newCapacity, false);
    }

    private void reserveInternal(long newCapacity, boolean initialize) {
        // The old address is saved first because allocate overwrites baseAddress. The list is
        // unregistered before allocate registers it again, then min(old, new) bytes are copied and
        // the old block is freed.
        long oldBaseAddress = baseAddress;
        long newByteSize = newCapacity * TYPE_SIZE;
        long oldByteSize = capacity * TYPE_SIZE;
        allocationTracker.unregisterResource(this);
        allocate(newCapacity);
        UnsafeUtils.copyMemory(oldBaseAddress, baseAddress, Math.min(oldByteSize, newByteSize));
        UnsafeUtils.freeMemory(oldBaseAddress, oldByteSize);
        // Zeroing happens only when the block grew, and covers the slots from current up to the
        // new capacity.
        if (initialize && newByteSize > oldByteSize) {
            initialize();
        }
    }

    private void initialize() {
        long address = getAddress(getUsedSpace());
        long length = (capacity - getUsedSpace()) * TYPE_SIZE;
        UNSAFE.setMemory(address, length, (byte) 0);
    }

    @Override
    public void resize(long newSize, boolean initialize) {
        // After resizing, every slot counts as in use. For example, with capacity 4 and 3
        // elements, resize(8, true) zeroes slots 3 to 7 and the size becomes 8.
        reserveInternal(newSize, initialize);
        current = capacity;
    }

    @Override
    public void close() {
        if (allocated.compareAndSet(true, false)) {
            // A zero-capacity list still went through allocate, so it is unregistered even though
            // there is nothing to free.
            if (capacity != 0) {
                UnsafeUtils.freeMemory(baseAddress, capacity * TYPE_SIZE);
            }
            allocationTracker.unregisterResource(this);
        }
    }

    @Override
    public void set(long index, int element) {
        assert index < current : index;
        assert allocated.get();
        long address = getAddress(index);
        UNSAFE.putInt(address, element);
    }

    @Override
    public int get(long index) {
        assert index < current : index;
        assert allocated.get();
        long address = getAddress(index);
        return UNSAFE.getInt(address);
    }

    @Override
    public void swap(long a, long b) {
        assert a < current : a;
        assert b < current : b;
        long addressA = getAddress(a);
        long addressB = getAddress(b);
        int valueA = UNSAFE.getInt(addressA);
        int valueB = UNSAFE.getInt(addressB);
        UNSAFE.putInt(addressA, valueB);
        UNSAFE.putInt(addressB, valueA);
    }

    @Override
    public void add(int element) {
        // Capacity doubles, and the maximum with DEFAULT_INIT_SIZE covers capacity 0, where
        // doubling would stay 0; for example, 0 grows to 4096 and 4096 grows to 8192.
        if (current >= capacity) {
            reserve(Math.max(capacity * GROW_FACTOR, DEFAULT_INIT_SIZE));
        }
        set(current++, element);
    }

    @Override
    public void addAll(IntCollection collection) {
        long collectionSize = collection.size();
        // One reservation covers the whole collection. With capacity 4096, 4000 used and 200
        // incoming, it grows to max(4296, 8192) = 8192.
        if (current + collectionSize >= capacity) {
            reserve(Math.max(capacity + collectionSize, capacity * GROW_FACTOR));
        }
        for (int value : collection) {
            set(current++, value);
        }
    }

    @Override
    public boolean contains(int element) {
        // This is a linear scan of the elements in use, stopping at the first match.
        for (long index = 0; index < size(); ++index) {
            if (get(index) == element) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        // Memory is kept, so later adds reuse the same block without reallocating.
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
    public IntIterator intIterator() {
        return new BigIntArrayListIterator(this);
    }

    @Override
    public long getSizeInBytes() {
        // This reports the allocated bytes, capacity times TYPE_SIZE, not the bytes in use.
        return endAddress - baseAddress;
    }

    @Override
    public BigIntArrayList clone() {
        return new BigIntArrayList(this);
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
        if (!(obj instanceof BigIntArrayList)) {
            return false;
        }
        BigIntArrayList that = (BigIntArrayList) obj;
        if (obj == this) {
            return true;
        }
        // Two lists with the same base address read the same memory, so they are equal without
        // comparing elements.
        if (this.baseAddress == that.baseAddress) {
            return true;
        }
        return equalsBigIntList(that);
    }

    @Override
    public int hashCode() {
        // Derived from the elements in use, so lists with equal contents give equal values.
        int hash = 1;
        // A closed list hashes as an empty one, giving 1, and is never read.
        long size = isAllocated() ? current : 0;
        for (long index = 0; index < size; ++index) {
            // For example, the elements [1, 2] give 31 * (31 * 1 + 1) + 2 = 994.
            hash = 31 * hash + get(index);
        }
        return hash;
    }

    @Override
    public IntIterator iterator() {
        return intIterator();
    }

    /**
     * Iterator over the elements of a BigIntArrayList.
     */
    private static final class BigIntArrayListIterator implements IntIterator {

        private long current;
        private final long end;

        private BigIntArrayListIterator(BigIntArrayList list) {
            // Start and end are fixed when the iterator is created, so elements appended
            // afterwards are not visited.
            current = list.baseAddress;
            end = list.baseAddress + list.current * TYPE_SIZE;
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
            // No bounds check is made here, so callers must check hasNext first.
            long address = current;
            current += TYPE_SIZE;
            return UNSAFE.getInt(address);
        }

        public int skip(int n) {
            long before = current;
            // The result is clamped at end and returns how many elements were actually skipped;
            // with 5 remaining, skip(8) returns 5.
            current = Math.min(current + n * TYPE_SIZE, end);
            return (int) ((current - before) / TYPE_SIZE);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
