/*
 * Stores booleans in native memory of length * DATA_TYPE_SIZE bytes obtained from UnsafeUtils,
 * reading and writing them through the factory's UNSAFE at absolute addresses. Elements can be
 * reached by index or by address, and getAddressOf, getIndexOf and getIncrement convert between
 * the two. clone allocates through the same factory, and doFree releases the memory and
 * unregisters this array from the factory's allocation tracker. The bounds and isAllocated checks
 * are assertions, so they run only when assertions are enabled.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.Initialize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnsafeBooleanArray extends AbstractSynchronizedMemoryResource
    implements UnsafeArray, BooleanArray {

  private static final Logger LOG = LoggerFactory.getLogger(UnsafeBooleanArray.class);

  private static final long DATA_TYPE_SIZE = UnsafeUtils.SIZE_OF_Boolean;

  private static final int ARRAY_OFFSET = UnsafeDataStructureFactory.BOOLEAN_ARRAY_OFFSET;

  /**
   * Used by clone to allocate the copy and by doFree to reach the allocation tracker.
   */
  private final UnsafeDataStructureFactory unsafeArrayFactory;

  private final long arrayAddress;

  private final long length;

  /**
   * With NO_INIT the elements start with whatever the allocated memory holds; only ZERO_INIT
   * clears them.
   */
  UnsafeBooleanArray(long size, Initialize initialize, UnsafeDataStructureFactory unsafeArrayFactory) {
    this.unsafeArrayFactory = unsafeArrayFactory;
    this.length = size;
    // allocate reads length, so length must be assigned before this call.
    this.arrayAddress = allocate();
    if (initialize == Initialize.ZERO_INIT) {
      UnsafeDataStructureFactory.UNSAFE.setMemory(arrayAddress, size * DATA_TYPE_SIZE, (byte) 0);
    }
  }

  UnsafeBooleanArray(boolean[] array, UnsafeDataStructureFactory unsafeArrayFactory) {
    this.unsafeArrayFactory = unsafeArrayFactory;
    this.length = array.length;
    this.arrayAddress = allocate();
    // Copies the heap array's elements, starting ARRAY_OFFSET bytes into the boolean[] object, so
    // later changes to the source are not seen here.
    UnsafeDataStructureFactory.UNSAFE.copyMemory(array, ARRAY_OFFSET, null, arrayAddress, length * DATA_TYPE_SIZE);
  }

  private long allocate() {
    long arrayAddress = UnsafeUtils.allocateMemory(length * DATA_TYPE_SIZE);
    LOG.trace("Allocated " + getAllocatedBytes() + " bytes (" + length + " booleans) @" + arrayAddress);
    return arrayAddress;
  }

  @Override
  public long getBaseAddress() {
    return arrayAddress;
  }

  @Override
  public boolean get(long idx) {
    assert isAllocated();
    assert 0 <= idx && idx < length : idx;
    // Element idx lives at arrayAddress + idx * DATA_TYPE_SIZE, e.g. idx 5 is 5 * DATA_TYPE_SIZE
    // bytes past the base.
    return UnsafeDataStructureFactory.UNSAFE.getBoolean(null, arrayAddress + idx * DATA_TYPE_SIZE);
  }

  @Override
  public void set(long idx, boolean value) {
    assert isAllocated();
    assert 0 <= idx && idx < length : idx;
    UnsafeDataStructureFactory.UNSAFE.putBoolean(null, arrayAddress + idx * DATA_TYPE_SIZE, value);
  }

  @Override
  public long length() {
    return length;
  }

  @Override
  public Class<?> getElementType() {
    return ELEMENT_TYPE;
  }

  /**
   * Fills the half-open range [fromPos, toPos), e.g. fill(true, 2, 5) sets indices 2, 3 and 4;
   * equal bounds write nothing.
   */
  public void fill(boolean val, long fromPos, long toPos) {
    assert isAllocated() : isAllocated();
    assert 0 <= fromPos && toPos <= length : fromPos + ", " + toPos;
    for (long i = fromPos; i < toPos; i++) {
      UnsafeDataStructureFactory.UNSAFE.putBoolean(null, arrayAddress + i * DATA_TYPE_SIZE, val);
    }
  }

  @Override
  public UnsafeBooleanArray clone() {
    assert isAllocated();
    // NO_INIT is enough because copyMemory then overwrites every byte of the copy.
    UnsafeBooleanArray clone = unsafeArrayFactory.allocateBooleanArray(length, Initialize.NO_INIT);
    UnsafeDataStructureFactory.UNSAFE.copyMemory(arrayAddress, clone.arrayAddress, length * DATA_TYPE_SIZE);
    return clone;
  }

  @Override
  protected void doFree() {
    // The trace line after the free reads only the stored address and length, not the freed
    // memory.
    UnsafeUtils.freeMemory(arrayAddress, getAllocatedBytes());
    unsafeArrayFactory.getAllocationTracker().unregisterResource(this);
    LOG.trace("Freed " + getAllocatedBytes() + " bytes @" + arrayAddress);
  }

  @Override
  public long getAllocatedBytes() {
    return length * DATA_TYPE_SIZE;
  }

  /**
   * idx may equal length, giving the address just past the last element, usable as an exclusive
   * end; unlike get, allocation is not asserted.
   */
  @Override
  public long getAddressOf(long idx) {
    assert 0 <= idx && idx <= length : idx;
    return arrayAddress + idx * DATA_TYPE_SIZE;
  }

  @Override
  public boolean getValueAt(long address) {
    assert isAllocated();
    // The address must lie inside the allocated block; the end address itself is rejected here.
    assert arrayAddress <= address && address < arrayAddress + length *
        DATA_TYPE_SIZE : arrayAddress + ", " + address;
    return UnsafeDataStructureFactory.UNSAFE.getBoolean(null, address);
  }

  @Override
  public void setValueAt(long address, boolean value) {
    assert isAllocated();
    assert arrayAddress <= address && address < arrayAddress + length *
        DATA_TYPE_SIZE : arrayAddress + ", " + address;
    UnsafeDataStructureFactory.UNSAFE.putBoolean(null, address, value);
  }

  @Override
  public long getIncrement() {
    return DATA_TYPE_SIZE;
  }

  @Override
  public long getIndexOf(long address) {
    assert arrayAddress <= address && address <= arrayAddress + length *
        DATA_TYPE_SIZE : arrayAddress + ", " + address;
    // Inverts getAddressOf, e.g. arrayAddress + 3 * DATA_TYPE_SIZE gives 3; the end address is
    // accepted and gives length.
    return (address - arrayAddress) / DATA_TYPE_SIZE;
  }
}
