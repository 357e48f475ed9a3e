/*
 * Wraps another DataStructureFactory and passes every allocation, clone and conversion through to
 * it. Each array it returns is recorded in one concurrent queue, and each UnsafeResource handed to
 * allocateMemory in a second one. close() later walks both queues: it closes the arrays first,
 * then frees the resources that still report themselves allocated, and empties both queues as it
 * goes. The wrapper adds nothing to what the base factory creates; its state is the two queues and
 * the base factory.
 */
package oracle.pgx.runtime.util.arrays;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.UnsafeResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A special {@code DataStructureFactory} that forwards allocation requests to a delegate but keeps track of all
 * allocated {@code ArrayInterface}s in order to be able to free them all at once.
 */
public class UnsafeAllocationWrapper implements DataStructureFactory, MemoryResource {

  /**
   * Receives one error entry for each array or resource whose close or free throws, and a
   * trace-level count at the end of each close() phase.
   */
  private static final Logger LOG = LoggerFactory.getLogger(UnsafeAllocationWrapper.class);

  /**
   * Every array returned by the allocate, clone and convert methods is appended here. A
   * ConcurrentLinkedQueue lets several threads allocate through one wrapper without locking, and
   * still lets close() remove entries through its iterator.
   */
  private final Collection<ArrayInterface> allocatedArrays = new ConcurrentLinkedQueue<>();
  /**
   * Filled only by allocateMemory, never by the array methods, so it holds only resources passed
   * to that method.
   */
  private final Collection<UnsafeResource> allocatedResources = new ConcurrentLinkedQueue<>();

  /**
   * Assigned only in the constructor. Each allocation is delegated to it, and only its result is
   * tracked here.
   */
  private DataStructureFactory baseFactory;

  /**
   * The base factory is stored without a null check. A null value shows up as a
   * NullPointerException on the first allocation, not here.
   */
  public UnsafeAllocationWrapper(DataStructureFactory baseFactory) {
    this.baseFactory = baseFactory;
  }

  /**
   * Works in two phases in fixed order: all tracked arrays are closed, then the tracked resources
   * are freed. A failure in one entry is logged and does not stop the rest. Entries are removed as
   * they are handled, so the wrapper can keep allocating afterwards, and a second close() only
   * handles what was added since.
   */
  @Override
  public void close() {
    Iterator<ArrayInterface> iterator = allocatedArrays.iterator();
    int freed = 0;
    while (iterator.hasNext()) {
      ArrayInterface arrayInterface = iterator.next();
      // Throwable is caught, not just Exception, so an Error from one array's close() is logged
      // instead of skipping the remaining arrays and every resource.
      try {
        arrayInterface.close();
      } catch (Throwable t) {
        LOG.error("could not close array", t);
      }
      // The entry is removed and counted whether or not close() threw. With three arrays where one
      // throws, all three are removed and the trace reads freed 3 arrays.
      iterator.remove();
      freed++;
    }
    LOG.trace("freed {} arrays", freed);

    freed = 0;
    Iterator<UnsafeResource> unsafeIterator = allocatedResources.iterator();
    while (unsafeIterator.hasNext()) {
      UnsafeResource unsafeResource = unsafeIterator.next();
      try {
        // free() is called only while isAllocated() returns true, so a resource that reports
        // itself already released is not freed again. Such an entry is still removed from the
        // queue and counted.
        if (unsafeResource.isAllocated()) {
          unsafeResource.free();
        }
      } catch (Throwable t) {
        LOG.error("could not free resource", t);
      }
      unsafeIterator.remove();
      freed++;
    }
    LOG.trace("freed {} resources", freed);
  }

  /**
   * Records the array and returns the same instance, so callers get exactly what the base factory
   * produced. There is no duplicate check, so an instance registered twice is closed twice by
   * close(). A null result would make add throw NullPointerException, because
   * ConcurrentLinkedQueue rejects null.
   */
  private <E extends ArrayInterface> E registerArray(E newArray) {
    allocatedArrays.add(newArray);
    return newArray;
  }

  /**
   * Each allocation below follows one pattern: delegate with unchanged arguments, then register
   * the result. If the base factory throws, nothing is registered.
   */
  @Override
  public ShortArray allocateShortArray(long length) {
    return registerArray(baseFactory.allocateShortArray(length));
  }

  @Override
  public ShortArray allocateShortArray(long length, Initialize initialize) {
    return registerArray(baseFactory.allocateShortArray(length, initialize));
  }

  @Override
  public NullableShortArray allocateNullableShortArray(long length) {
    return registerArray(baseFactory.allocateNullableShortArray(length));
  }

  @Override
  public NullableShortArray allocateNullableShortArray(long length, Initialize initialize) {
    return registerArray(baseFactory.allocateNullableShortArray(length, initialize));
  }

  @Override
  public IntArray allocateIntArray(long length) {
    return registerArray(baseFactory.allocateIntArray(length));
  }

  @Override
  public IntArray allocateIntArray(long length, Initialize initialize) {
    return registerArray(baseFactory.allocateIntArray(length, initialize));
  }

  @Override
  public NullableIntArray allocateNullableIntArray(long length) {
    return registerArray(baseFactory.allocateNullableIntArray(length));
  }

  @Override
  public NullableIntArray allocateNullableIntArray(long length, Initialize initialize) {
    return registerArray(baseFactory.allocateNullableIntArray(length, initialize));
  }

  @Override
  public DoubleArray allocateDoubleArray(long length) {
    return registerArray(baseFactory.allocateDoubleArray(length));
  }

  @Override
  public DoubleArray allocateDoubleArray(long length, Initialize initialize) {
    return registerArray(baseFactory.allocateDoubleArray(length, initialize));
  }

  @Override
  public NullableDoubleArray allocateNullableDoubleArray(long length) {
    return registerArray(baseFactory.allocateNullableDoubleArray(length));
  }

  @Override
  public NullableDoubleArray allocateNullableDoubleArray(long length, Initialize initialize) {
    return registerArray(baseFactory.allocateNullableDoubleArray(length, initialize));
  }

  @Override
  public FloatArray allocateFloatArray(long length) {
    return registerArray(baseFactory.allocateFloatArray(length));
  }

  @Override
  public FloatArray allocateFloatArray(long length, Initialize initialize) {
    return registerArray(baseFactory.allocateFloatArray(length, initialize));
  }

  @Override
  public NullableFloatArray allocateNullableFloatArray(long length) {
    return registerArray(baseFactory.allocateNullableFloatArray(length));
  }

  @Override
  public NullableFloatArray allocateNullableFloatArray(long length, Initialize initialize) {
    return registerArray(baseFactory.allocateNullableFloatArray(length, initialize));
  }

  @Override
  public LongArray allocateLongArray(long length) {
    return registerArray(baseFactory.allocateLongArray(length));
  }

  @Override
  public LongArray allocateLongArray(long length, Initialize initialize) {
    return registerArray(baseFactory.allocateLongArray(length, initialize));
  }

  @Override
  public NullableLongArray allocateNullableLongArray(long length) {
    return registerArray(baseFactory.allocateNullableLongArray(length));
  }

  @Override
  public NullableLongArray allocateNullableLongArray(long length, Initialize initialize) {
    return registerArray(baseFactory.allocateNullableLongArray(length, initialize));
  }

  @Override
  public BooleanArray allocateBooleanArray(long length) {
    return registerArray(baseFactory.allocateBooleanArray(length));
  }

  @Override
  public BooleanArray allocateBooleanArray(long length, Initialize initialize) {
    return registerArray(baseFactory.allocateBooleanArray(length, initialize));
  }

  @Override
  public NullableBooleanArray allocateNullableBooleanArray(long length) {
    return registerArray(baseFactory.allocateNullableBooleanArray(length));
  }

  @Override
  public NullableBooleanArray allocateNullableBooleanArray(long length, Initialize initialize) {
    return registerArray(baseFactory.allocateNullableBooleanArray(length, initialize));
  }

  @Override
  public ByteArray allocateByteArray(long length) {
    return registerArray(baseFactory.allocateByteArray(length));
  }

  @Override
  public ByteArray allocateByteArray(long length, Initialize initialize) {
    return registerArray(baseFactory.allocateByteArray(length, initialize));
  }

  @Override
  public NullableByteArray allocateNullableByteArray(long length) {
    return registerArray(baseFactory.allocateNullableByteArray(length));
  }

  @Override
  public NullableByteArray allocateNullableByteArray(long length, Initialize initialize) {
    return registerArray(baseFactory.allocateNullableByteArray(length, initialize));
  }

  /**
   * typeSize is passed through as given; the wrapper neither checks it nor uses it.
   */
  @Override
  public MultiByteArray allocateMultiByteArray(long length, int typeSize) {
    return registerArray(baseFactory.allocateMultiByteArray(length, typeSize));
  }

  @Override
  public MultiByteArray allocateMultiByteArray(long length, int typeSize, Initialize initialize) {
    return registerArray(baseFactory.allocateMultiByteArray(length, typeSize, initialize));
  }

  @Override
  public NullableMultiByteArray allocateNullableMultiByteArray(long length, int typeSize) {
    return registerArray(baseFactory.allocateNullableMultiByteArray(length, typeSize));
  }

  @Override
  public NullableMultiByteArray allocateNullableMultiByteArray(long length, int typeSize, Initialize initialize) {
    return registerArray(baseFactory.allocateNullableMultiByteArray(length, typeSize, initialize));
  }

  /**
   * Only the new copy is registered. The source array passed in is not tracked by this call and
   * stays with its owner.
   */
  @Override
  public ShortArray cloneShortArray(ShortArray array) {
    return registerArray(baseFactory.cloneShortArray(array));
  }

  @Override
  public ShortArray cloneShortArrayParallel(ShortArray array) {
    return registerArray(baseFactory.cloneShortArrayParallel(array));
  }

  @Override
  public IntArray cloneIntArray(IntArray array) {
    return registerArray(baseFactory.cloneIntArray(array));
  }

  @Override
  public IntArray cloneIntArrayParallel(IntArray array) {
    return registerArray(baseFactory.cloneIntArrayParallel(array));
  }

  @Override
  public DoubleArray cloneDoubleArray(DoubleArray array) {
    return registerArray(baseFactory.cloneDoubleArray(array));
  }

  @Override
  public DoubleArray cloneDoubleArrayParallel(DoubleArray array) {
    return registerArray(baseFactory.cloneDoubleArrayParallel(array));
  }

  @Override
  public FloatArray cloneFloatArray(FloatArray array) {
    return registerArray(baseFactory.cloneFloatArray(array));
  }

  @Override
  public FloatArray cloneFloatArrayParallel(FloatArray array) {
    return registerArray(baseFactory.cloneFloatArrayParallel(array));
  }

  @Override
  public LongArray cloneLongArray(LongArray array) {
    return registerArray(baseFactory.cloneLongArray(array));
  }

  @Override
  public LongArray cloneLongArrayParallel(LongArray array) {
    return registerArray(baseFactory.cloneLongArrayParallel(array));
  }

  @Override
  public BooleanArray cloneBooleanArray(BooleanArray array) {
    return registerArray(baseFactory.cloneBooleanArray(array));
  }

  @Override
  public BooleanArray cloneBooleanArrayParallel(BooleanArray array) {
    return registerArray(baseFactory.cloneBooleanArrayParallel(array));
  }

  @Override
  public ByteArray cloneByteArray(ByteArray array) {
    return registerArray(baseFactory.cloneByteArray(array));
  }

  @Override
  public ByteArray cloneByteArrayParallel(ByteArray array) {
    return registerArray(baseFactory.cloneByteArrayParallel(array));
  }

  /**
   * The Java array itself is not tracked, only the ArrayInterface that the base factory builds
   * from it.
   */
  @Override
  public ShortArray convert(short[] array) {
    return registerArray(baseFactory.convert(array));
  }

  @Override
  public IntArray convert(int[] array) {
    return registerArray(baseFactory.convert(array));
  }

  @Override
  public DoubleArray convert(double[] array) {
    return registerArray(baseFactory.convert(array));
  }

  @Override
  public FloatArray convert(float[] array) {
    return registerArray(baseFactory.convert(array));
  }

  @Override
  public LongArray convert(long[] array) {
    return registerArray(baseFactory.convert(array));
  }

  @Override
  public BooleanArray convert(boolean[] array) {
    return registerArray(baseFactory.convert(array));
  }

  @Override
  public ByteArray convert(byte[] array) {
    return registerArray(baseFactory.convert(array));
  }

  @Override
  public <E> GenericArray<E> allocateGenericArray(long length, Class<E> type) {
    return registerArray(baseFactory.allocateGenericArray(length, type));
  }

  @Override
  public <E> GenericArray<E> allocateGenericArray(long length, Class<E> type, Initialize initialize) {
    return registerArray(baseFactory.allocateGenericArray(length, type, initialize));
  }

  @Override
  public <E> GenericArray<E> convert(E[] array) {
    return registerArray(baseFactory.convert(array));
  }

  /**
   * Unlike the array methods, this records the caller's resource object rather than a returned
   * value. The address is returned from the base factory unchanged.
   */
  @Override
  public long allocateMemory(long bytes, boolean initialize, UnsafeResource unsafeResource) {
    // This check runs only with Java assertions enabled. Without them, a null resource reaches the
    // queue, whose add throws NullPointerException.
    assert unsafeResource != null;
    // Registration comes before delegation, so the resource stays queued even if the base
    // allocateMemory throws. close() then frees it only if it reports itself allocated.
    allocatedResources.add(unsafeResource);
    return baseFactory.allocateMemory(bytes, initialize, unsafeResource);
  }

}
