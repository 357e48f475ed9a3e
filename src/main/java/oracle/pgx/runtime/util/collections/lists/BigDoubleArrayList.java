/*
 * Keeps a growable list of doubles in a single off-heap block obtained from the
 * DataStructureFactory and registered with an AllocationTracker. Growing allocates a new block,
 * copies the old bytes over and frees the old block, so addresses taken earlier become stale. An
 * atomic flag lets only one caller of close free the block. The iterator walks raw addresses from
 * the base up to the size fixed at its creation.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.doubles.DoubleCollection;
import it.unimi.dsi.fastutil.doubles.DoubleIterator;

import java.util.concurrent.atomic.AtomicBoolean;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import sun.misc.Unsafe;

/**
 * An efficient implementation of a {@link BigDoubleList}.  This implementation grows its memory
 * in a similar way to the {@link java.util.ArrayList} from the JDK.
 *
 * This implementation is thread safe for closing.
 */
public final class BigDoubleArrayList extends AbstractBigDoubleList implements UnsafeResource {
  /**
   * Size of a single element in bytes.
   */
  private static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Double;

  /**
   * Initial size of an empty list.
   */
  private static final long DEFAULT_INIT_SIZE = 4096;

  /**
   * Factor to grow the underlying array when needed.
   */
  private static final long GROW_FACTOR = 2;

  /**
   * Used for every element read and write.
   */
  private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

  private final AllocationTracker allocationTracker;
  /**
   * Set to true by allocate and cleared once by close.
   */
  private final AtomicBoolean allocated;
  private long current;
  /**
   * Counted in elements; endAddress - baseAddress holds the same amount in bytes.
   */
  private long capacity;
  private long baseAddress;
  private long endAddress;

  /**
   * Creates an empty list.
   */
  public BigDoubleArrayList(DataStructureFactory dataStructureFactory) {
    this(AllocationTracker.get(), dataStructureFactory);
  }

  /**
   * Creates an empty list with the given initial capacity.
   */
  BigDoubleArrayList(long size, DataStructureFactory dataStructureFactory) {
    this(AllocationTracker.get(), size, dataStructureFactory);
  }

  BigDoubleArrayList(AllocationTracker allocationTracker, DataStructureFactory dataStructureFactory) {
    this(allocationTracker, DEFAULT_INIT_SIZE, dataStructureFactory);
  }

  /**
   * A capacity of zero is accepted and passes a zero-byte request to the factory.
   */
  BigDoubleArrayList(AllocationTracker allocationTracker, long capacity, DataStructureFactory dataStructureFactory) {
    super(dataStructureFactory);
    if (capacity < 0L) {
      throw new IllegalArgumentException("Initial capacity must be non-negative");
    }
    this.allocationTracker = allocationTracker;
    this.current = 0L;
    this.allocated = new AtomicBoolean(false);
    allocate(capacity);
  }

  /**
   * Allocates the other list's full capacity but copies only its first current elements. If the
   * other list is closed, this one stays unallocated with a base address of 0.
   */
  BigDoubleArrayList(BigDoubleArrayList other) {
    super(other.getDataStructureFactory());
    allocationTracker = other.allocationTracker;
    current = other.current;
    allocated = new AtomicBoolean(false);
    if (other.isAllocated()) {
      allocate(other.capacity);
      long size = other.current * TYPE_SIZE;
      UNSAFE.copyMemory(other.baseAddress, baseAddress, size);
    }
  }

  /**
   * Registers with the tracker on every call, which is why reserveInternal unregisters first.
   */
  private void allocate(long capacity) {
    long realCapacity = capacity * TYPE_SIZE;
    this.baseAddress = getDataStructureFactory().allocateMemory(realCapacity, false, this);
    this.endAddress = baseAddress + realCapacity;
    this.capacity = capacity;
    allocationTracker.registerResource(this);
    allocated.set(true);
  }

  /**
   * Transforms an index in the list (e.g. 1024) to the absolute address of that element.
   *
   * @param index index in the list
   *
   * @return absolute address of the element
   */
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
    // Does nothing only when the size already reaches newCapacity. Otherwise it reallocates to
    // exactly newCapacity, even when that is below the present capacity.
    if (getUsedSpace() >= newCapacity) {
      return;
    }
    reserveInternal(newCapacity, false);
  }

  private void reserveInternal(long newCapacity, boolean initialize) {
    long oldBaseAddress = baseAddress;

    long newByteSize = newCapacity * TYPE_SIZE;
    long oldByteSize = capacity * TYPE_SIZE;
    allocationTracker.unregisterResource(this);
    allocate(newCapacity);
    // Copies the smaller of the two byte sizes, so a shrink truncates and a grow keeps every old
    // byte.
    UnsafeUtils.copyMemory(oldBaseAddress, baseAddress, Math.min(oldByteSize, newByteSize));
    UnsafeUtils.freeMemory(oldBaseAddress, oldByteSize);
    // Zero-filling runs only when the block grew.
    if (initialize && newByteSize > oldByteSize) {
      initialize();
    }
  }

  /**
   * Zeroes from the current size to capacity, which covers more than the newly grown part.
   */
  private void initialize() {
    long address = getAddress(getUsedSpace());
    long length = (capacity - getUsedSpace()) * TYPE_SIZE;
    UNSAFE.setMemory(address, length, (byte) 0);
  }

  @Override
  public void resize(long newSize, boolean initialize) {
    reserveInternal(newSize, initialize);
    // Capacity equals newSize after reserveInternal, so the size becomes newSize.
    current = capacity;
  }

  @Override
  public void close() {
    // The compare-and-set lets only one of several concurrent or repeated calls free and
    // unregister.
    if (allocated.compareAndSet(true, false)) {
      if (capacity != 0) {
        UnsafeUtils.freeMemory(baseAddress, capacity * TYPE_SIZE);
      }
      allocationTracker.unregisterResource(this);
    }
  }

  @Override
  public void set(long index, double element) {
    assert index < current : index;
    assert allocated.get();
    long address = getAddress(index);
    UNSAFE.putDouble(address, element);
  }

  @Override
  public double get(long index) {
    assert index < current : index;
    assert allocated.get();
    long address = getAddress(index);
    return UNSAFE.getDouble(address);
  }

  @Override
  public void swap(long a, long b) {
    assert a < current : a;
    assert b < current : b;
    long addressA = getAddress(a);
    long addressB = getAddress(b);
    double valueA = UNSAFE.getDouble(addressA);
    double valueB = UNSAFE.getDouble(addressB);
    UNSAFE.putDouble(addressA, valueB);
    UNSAFE.putDouble(addressB, valueA);
  }

  @Override
  public void add(final double element) {
    if (current >= capacity) {
      // Doubles the capacity, with a floor of DEFAULT_INIT_SIZE: a capacity of 0 grows to 4096,
      // and 4096 grows to 8192.
      reserve(Math.max(capacity * GROW_FACTOR, DEFAULT_INIT_SIZE));
    }
    set(current++, element);
  }

  @Override
  public void addAll(final DoubleCollection collection) {
    final long collectionSize = collection.size();
    // Reserves once for the whole collection. With capacity 4096, current 4000 and 200 new values,
    // this calls reserve(max(4296, 8192)) = 8192.
    if (current + collectionSize >= capacity) {
      reserve(Math.max(capacity + collectionSize, capacity * GROW_FACTOR));
    }
    for (double value : collection) {
      set(current++, value);
    }
  }

  @Override
  public boolean contains(double element) {
    // Compares with ==, so NaN is never found and 0.0 matches -0.0.
    for (long index = 0; index < size(); ++index) {
      if (get(index) == element) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void clear() {
    // Keeps the allocated block for reuse.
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
  public DoubleIterator iterator() {
    return new BigDoubleArrayListIterator(this);
  }

  @Override
  public long getSizeInBytes() {
    // Capacity in bytes, not the bytes in use.
    return endAddress - baseAddress;
  }

  @Override
  public BigDoubleArrayList clone() {
    return new BigDoubleArrayList(this);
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
    if (!(obj instanceof BigDoubleArrayList)) {
      return false;
    }
    BigDoubleArrayList that = (BigDoubleArrayList) obj;
    // identity
    if (obj == this) {
      return true;
    }
    // references are the same, the underlying memory region is the same then
    if (baseAddress == that.baseAddress) {
      return true;
    }
    // compare element by element
    return equalsBigDoubleList(that);
  }

  @Override
  public int hashCode() {
    // element-based, so lists that are equal element by element hash alike
    int hash = 1;
    // A closed list hashes like an empty one, and its freed memory is never read.
    long size = isAllocated() ? current : 0;
    for (long index = 0; index < size; index++) {
      hash = 31 * hash + Double.hashCode(get(index));
    }
    return hash;
  }

  /**
   * Fast Iterator using Unsafe and a single address.
   */
  private static final class BigDoubleArrayListIterator implements DoubleIterator {
    private long current;
    private final long end;

    private BigDoubleArrayListIterator(BigDoubleArrayList list) {
      // Both bounds are byte addresses; the end is fixed from the size when the iterator is
      // created.
      this.current = list.baseAddress;
      this.end = list.baseAddress + list.current * TYPE_SIZE;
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
      long address = current;
      current += TYPE_SIZE;
      return UNSAFE.getDouble(address);
    }

    public int skip(int n) {
      long before = this.current;
      // The step is scaled to bytes and clamped at end. Three elements from the last one of five
      // advance by only two, and two is returned.
      this.current = Math.min(this.current + n * TYPE_SIZE, end);
      return (int) ((this.current - before) / TYPE_SIZE);
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
