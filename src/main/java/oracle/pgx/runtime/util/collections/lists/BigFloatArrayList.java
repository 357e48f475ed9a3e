/*
 * Stores a growable sequence of floats in one contiguous block of native memory from the
 * DataStructureFactory, and reads and writes each element through Unsafe at baseAddress plus index
 * times TYPE_SIZE. The element count current is kept apart from the slot count capacity: add and
 * addAll grow the block by reallocating and copying, while clear only resets the count. Each
 * allocation registers the list with the AllocationTracker and sets the allocated flag. close, or
 * free, releases the block once and unregisters the list.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.floats.FloatCollection;
import it.unimi.dsi.fastutil.floats.FloatIterator;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import sun.misc.Unsafe;

public final class BigFloatArrayList extends AbstractBigFloatList implements UnsafeResource {
  private static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Float;
  private static final long DEFAULT_INIT_SIZE = 4096L;
  private static final long GROW_FACTOR = 2;
  private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

  private final AllocationTracker allocationTracker;
  /**
   * Set to true by every allocate and back to false in close, where compareAndSet lets only one
   * caller free the memory, so a second close is a no-op.
   */
  private final AtomicBoolean allocated;
  private long current;
  private long capacity;
  private long baseAddress;
  /**
   * Points one byte past the block, so endAddress minus baseAddress is the capacity in bytes that
   * getSizeInBytes reports.
   */
  private long endAddress;

  public BigFloatArrayList(final DataStructureFactory dataStructureFactory) {
    this(AllocationTracker.get(), dataStructureFactory);
  }

  BigFloatArrayList(final long size, final DataStructureFactory dataStructureFactory) {
    this(AllocationTracker.get(), size, dataStructureFactory);
  }

  BigFloatArrayList(AllocationTracker allocationTracker, final DataStructureFactory dataStructureFactory) {
    this(allocationTracker, DEFAULT_INIT_SIZE, dataStructureFactory);
  }

  BigFloatArrayList(AllocationTracker allocationTracker, final long capacity, final DataStructureFactory dataStructureFactory) {
    super(dataStructureFactory);
    // Zero is accepted: the block then has no bytes, and close skips freeing it.
    if (capacity < 0) {
      throw new IllegalArgumentException("Initial capacity must be non-negative");
    }

    this.allocationTracker = allocationTracker;
    this.current = 0L;
    this.allocated = new AtomicBoolean(false);

    allocate(capacity);
  }

  /**
   * Takes the same tracker and capacity as the source but copies only its first current elements;
   * when the source is not allocated, the copy takes its count but no memory and reports
   * isAllocated false.
   */
  BigFloatArrayList(BigFloatArrayList other) {
    super(other.getDataStructureFactory());

    this.allocationTracker = other.allocationTracker;
    this.current = other.current;
    this.allocated = new AtomicBoolean(false);

    if (other.isAllocated()) {
      allocate(other.capacity);
      long size = other.current * TYPE_SIZE;
      UNSAFE.copyMemory(other.baseAddress, this.baseAddress, size);
    }
  }

  /**
   * Converts the slot count to bytes, takes the block from the factory and registers the list with
   * the tracker; a caller replacing an existing block must unregister first, as reserveInternal
   * does.
   */
  private void allocate(long capacity) {
    final long realCapacity = capacity * TYPE_SIZE;
    this.baseAddress = getDataStructureFactory().allocateMemory(realCapacity, false, this);
    this.endAddress = baseAddress + realCapacity;
    this.capacity = capacity;

    allocationTracker.registerResource(this);
    allocated.set(true);
  }

  private long getAddress(final long index) {
    return baseAddress + getOffset(index);
  }

  private static long getOffset(final long index) {
    return index * TYPE_SIZE;
  }

  private long getUsedSpace() {
    return current;
  }

  @Override
  public void reserve(final long newCapacity) {
    // Compares against the element count rather than the capacity, so any newCapacity above the
    // count reallocates, including one below the present capacity.
    if (getUsedSpace() >= newCapacity) {
      return;
    }

    reserveInternal(newCapacity, false);
  }

  /**
   * The steps run in this order because allocate overwrites baseAddress and registers again: the
   * old address is saved first, the list is unregistered first, and the old block is freed only
   * after min(old, new) bytes are copied, so a smaller capacity drops the tail.
   */
  private void reserveInternal(final long newCapacity, final boolean initialize) {
    final long oldBaseAddress = baseAddress;
    final long newByteSize = newCapacity * TYPE_SIZE;
    final long oldByteSize = capacity * TYPE_SIZE;

    allocationTracker.unregisterResource(this);
    allocate(newCapacity);

    UnsafeUtils.copyMemory(oldBaseAddress, baseAddress, Math.min(oldByteSize, newByteSize));
    UnsafeUtils.freeMemory(oldBaseAddress, oldByteSize);

    // Only growth leaves fresh bytes; initialize clears from the element count to the new
    // capacity, using the count as it stood before resize changes it.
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
  public void resize(final long newSize, final boolean initialize) {
    // Afterwards the count equals the new capacity, so every slot below newSize is addressable;
    // e.g. resize(10, true) on a list holding 3 elements zeroes slots 3 to 9.
    reserveInternal(newSize, initialize);
    current = capacity;
  }

  @Override
  public void close() {
    if (allocated.compareAndSet(true, false)) {
      if (capacity != 0) {
        UnsafeUtils.freeMemory(this.baseAddress, this.capacity * TYPE_SIZE);
      }

      allocationTracker.unregisterResource(this);
    }
  }

  @Override
  public void set(final long index, final float element) {
    assert index < current : index;
    assert allocated.get();

    final long address = getAddress(index);
    UNSAFE.putFloat(address, element);
  }

  @Override
  public float get(final long index) {
    assert index < current : index;
    assert allocated.get();

    final long address = getAddress(index);
    return UNSAFE.getFloat(address);
  }

  @Override
  public void swap(final long a, final long b) {
    assert a < current : a;
    assert b < current : b;

    final long addressA = getAddress(a);
    final long addressB = getAddress(b);

    final float valueA = UNSAFE.getFloat(addressA);
    final float valueB = UNSAFE.getFloat(addressB);

    UNSAFE.putFloat(addressA, valueB);
    UNSAFE.putFloat(addressB, valueA);
  }

  @Override
  public void add(final float element) {
    if (current >= capacity) {
      // Doubles the capacity with DEFAULT_INIT_SIZE as the floor: capacity 0 becomes 4096, and
      // 4096 becomes 8192.
      reserve(Math.max(capacity * GROW_FACTOR, DEFAULT_INIT_SIZE));
    }

    set(current++, element);
  }

  @Override
  public void addAll(final FloatCollection collection) {
    final long collectionSize = collection.size();

    // Grows once before copying: with capacity 4096, count 4000 and 200 new elements, 4200 >=
    // 4096, so it reserves max(4296, 8192) = 8192 slots.
    if ((current + collectionSize) >= capacity) {
      reserve(Math.max(capacity + collectionSize, capacity * GROW_FACTOR));
    }

    Iterator<Float> iterator = collection.iterator();
    while (iterator.hasNext()) {
      float value = iterator.next();
      set(current++, value);
    }
  }

  @Override
  public boolean contains(final float element) {
    // Linear scan with ==, so a NaN element is never found and 0.0f matches -0.0f.
    for (long index = 0; index < size(); index++) {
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
  public FloatIterator iterator() {
    return new BigFloatArrayListIterator(this);
  }

  /**
   * Walks raw addresses from baseAddress to the end of the used elements; both are fixed when the
   * iterator is created, so it sees the block and count of that moment.
   */
  private static final class BigFloatArrayListIterator implements FloatIterator {
    private long current;
    private final long end;

    private BigFloatArrayListIterator(final BigFloatArrayList list) {
      this.current = list.baseAddress;
      this.end = list.baseAddress + (list.current * TYPE_SIZE);
    }

    @Override
    public boolean hasNext() {
      return (current < end);
    }

    @Override
    public Float next() {
      return nextFloat();
    }

    @Override
    public float nextFloat() {
      final long address = current;
      current += TYPE_SIZE;
      return UNSAFE.getFloat(address);
    }

    public int skip(int n) {
      final long before = current;
      // Clamps at end and returns the number of elements actually skipped, converted from bytes
      // back to elements.
      current = Math.min(current + (n * TYPE_SIZE), end);
      return (int) ((current - before) / TYPE_SIZE);
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public long getSizeInBytes() {
    return (endAddress - baseAddress);
  }

  @Override
  public BigFloatArrayList clone() {
    return new BigFloatArrayList(this);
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
    if (!(obj instanceof BigFloatArrayList)) {
      return false;
    }
    final BigFloatArrayList that = (BigFloatArrayList) obj;

    if (obj == this) {
      return true;
    }

    // there can be only one list with this base address
    if (baseAddress == that.baseAddress) {
      return true;
    }

    return equalsBigFloatList(that);
  }

  @Override
  public int hashCode() {
    // element-based, so lists that are equal element by element hash alike
    int hash = 1;
    // A list that is no longer allocated hashes like an empty one, giving 1, without reading its
    // memory.
    long size = isAllocated() ? current : 0;
    for (long index = 0; index < size; index++) {
      hash = 31 * hash + Float.hashCode(get(index));
    }
    return hash;
  }
}
