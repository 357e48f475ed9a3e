/*
 * Stores bytes in native memory of length * DATA_TYPE_SIZE bytes obtained from UnsafeUtils,
 * reading and writing them through the factory's UNSAFE at absolute addresses. Elements can be
 * reached by index or by address, and getAddressOf, getIndexOf and getIncrement convert between
 * the two. clone allocates through the same factory, and doFree releases the memory and
 * unregisters this array from the allocation tracker. The bounds and isAllocated checks are
 * assertions, active only when assertions are enabled.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ByteArray;
import oracle.pgx.runtime.util.arrays.Initialize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UnsafeByteArray extends AbstractSynchronizedMemoryResource
    implements UnsafeArray, ByteArray {

  private static final Logger LOG = LoggerFactory.getLogger(UnsafeByteArray.class);

  private static final long DATA_TYPE_SIZE = UnsafeUtils.SIZE_OF_Byte;

  private static final int ARRAY_OFFSET = UnsafeDataStructureFactory.BYTE_ARRAY_OFFSET;

  private final long arrayAddress;

  private final long length;

  /**
   * Used by clone to allocate copies, by doFree to reach the allocation tracker, and handed out by
   * getDataStructureFactory.
   */
  private final UnsafeDataStructureFactory unsafeDataStructureFactory;

  /**
   * With NO_INIT the elements start with whatever the allocated memory holds; only ZERO_INIT
   * clears them.
   */
  UnsafeByteArray(long size, Initialize initialize, UnsafeDataStructureFactory unsafeDataStructureFactory) {
    this.length = size;
    this.unsafeDataStructureFactory = unsafeDataStructureFactory;
    // allocate reads length, so length must be assigned before this call.
    this.arrayAddress = allocate();
    if (initialize == Initialize.ZERO_INIT) {
      UnsafeDataStructureFactory.UNSAFE.setMemory(arrayAddress, size * DATA_TYPE_SIZE, (byte) 0);
    }
  }

  UnsafeByteArray(byte[] array, UnsafeDataStructureFactory unsafeDataStructureFactory) {
    this.length = array.length;
    this.unsafeDataStructureFactory = unsafeDataStructureFactory;
    this.arrayAddress = allocate();
    // Copies the heap array's elements, starting ARRAY_OFFSET bytes into the byte[] object, so
    // later changes to the source are not seen here.
    UnsafeDataStructureFactory.UNSAFE.copyMemory(array, ARRAY_OFFSET, null, arrayAddress, length * DATA_TYPE_SIZE);
  }

  private long allocate() {
    long arrayAddress = UnsafeUtils.allocateMemory(length * DATA_TYPE_SIZE);
    // Logs the element count as the byte count next to the base address.
    LOG.trace("Allocated {} bytes @{}", length, arrayAddress);
    return arrayAddress;
  }

  @Override
  public long getBaseAddress() {
    return arrayAddress;
  }

  @Override
  public byte get(long idx) {
    assert isAllocated();
    assert 0 <= idx && idx < length : idx;
    // Element idx lives at arrayAddress + idx * DATA_TYPE_SIZE, e.g. idx 5 is 5 * DATA_TYPE_SIZE
    // bytes past the base.
    return UnsafeDataStructureFactory.UNSAFE.getByte(null, arrayAddress + idx * DATA_TYPE_SIZE);
  }

  @Override
  public void set(long idx, byte value) {
    assert isAllocated();
    assert 0 <= idx && idx < length : idx;
    UnsafeDataStructureFactory.UNSAFE.putByte(null, arrayAddress + idx * DATA_TYPE_SIZE, value);
  }

  @Override
  public long length() {
    return length;
  }

  /**
   * Fills the half-open range [fromPos, toPos), e.g. fill(7, 0, 3) sets indices 0, 1 and 2; equal
   * bounds write nothing.
   */
  public void fill(byte val, long fromPos, long toPos) {
    assert isAllocated() : isAllocated();
    assert 0 <= fromPos && toPos <= length : fromPos + ", " + toPos;
    for (long i = fromPos; i < toPos; i++) {
      UnsafeDataStructureFactory.UNSAFE.putByte(null, arrayAddress + i * DATA_TYPE_SIZE, val);
    }
  }

  @Override
  public UnsafeByteArray clone() {
    assert isAllocated();
    // NO_INIT is enough because copyMemory then overwrites every byte of the copy.
    UnsafeByteArray clone = unsafeDataStructureFactory.allocateByteArray(length, Initialize.NO_INIT);
    UnsafeDataStructureFactory.UNSAFE.copyMemory(arrayAddress, clone.arrayAddress, length * DATA_TYPE_SIZE);
    return clone;
  }

  @Override
  protected void doFree() {
    UnsafeUtils.freeMemory(arrayAddress, getAllocatedBytes());
    unsafeDataStructureFactory.getAllocationTracker().unregisterResource(this);
    // The trace line after the free reads only the stored address and length, not the freed
    // memory.
    LOG.trace("Freed {} bytes @{}", length, arrayAddress);
  }

  @Override
  public long getAllocatedBytes() {
    return length * DATA_TYPE_SIZE;
  }

  @Override
  public boolean compareAndSet(long idx, byte oldVal, byte newVal) {
    return UnsafeUtils.compareAndSet(null, getAddressOf(idx), (short) oldVal, (short) newVal);
  }

  @Override
  public long getAddressOf(long idx) {
    // idx may equal length, giving the address just past the last element, usable as an exclusive
    // end; unlike get, allocation is not asserted.
    assert 0 <= idx && idx <= length : idx;
    return arrayAddress + idx * DATA_TYPE_SIZE;
  }

  @Override
  public byte getValueAt(long address) {
    assert isAllocated();
    // The address must lie inside the allocated block; the end address itself is rejected here.
    assert arrayAddress <= address && address < arrayAddress + length
        * DATA_TYPE_SIZE : arrayAddress + ", " + address;
    return UnsafeDataStructureFactory.UNSAFE.getByte(null, address);
  }

  @Override
  public void setValueAt(long address, byte value) {
    assert isAllocated();
    assert arrayAddress <= address && address < arrayAddress + length
        * DATA_TYPE_SIZE : arrayAddress + ", " + address;
    UnsafeDataStructureFactory.UNSAFE.putByte(null, address, value);
  }

  @Override
  public long getIncrement() {
    return DATA_TYPE_SIZE;
  }

  @Override
  public long getIndexOf(long address) {
    assert arrayAddress <= address && address <= arrayAddress + length
        * DATA_TYPE_SIZE : arrayAddress + ", " + address;
    // Inverts getAddressOf, e.g. arrayAddress + 3 * DATA_TYPE_SIZE gives 3; the end address is
    // accepted and gives length.
    return (address - arrayAddress) / DATA_TYPE_SIZE;
  }

  /**
   * Returns the factory this array was built with, the same one clone and doFree use.
   */
  public UnsafeDataStructureFactory getDataStructureFactory() {
    return unsafeDataStructureFactory;
  }
}
