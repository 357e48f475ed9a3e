/*
 * Keeps a running byte count and, for each registered UnsafeResource, the stack trace where it was
 * registered, so that off-heap memory still held can be reported and freed. registerResource adds
 * to the count and stores the trace, unregisterResource removes both, and cleanup frees what is
 * still allocated and throws an AssertionError if anything stays allocated afterwards. The map
 * compares keys by identity and is wrapped as a synchronized map; multi-step reads such as copying
 * or counting take the map's own lock.
 */
package oracle.pgx.runtime.util;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenCustomHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgx.runtime.scalar.GmAtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allocation tracker for {@link UnsafeResource}s
 */
public final class UnsafeAllocationTracker extends AllocationTracker {

  /**
   * Identity hashing and == comparison keep two resources apart even when their own equals would
   * call them equal, and never call the resource's hashCode.
   */
  private static final class UnsafeResourceHashingStrategy implements Hash.Strategy<UnsafeResource> {
    @Override
    public int hashCode(UnsafeResource resource) {
      return System.identityHashCode(resource);
    }

    @Override
    public boolean equals(UnsafeResource resource, UnsafeResource k1) {
      return resource == k1;
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(UnsafeAllocationTracker.class);

  private final Map<UnsafeResource, StackTraceElement[]> allocationPoints;
  /**
   * Raised in registerResource, lowered in unregisterResource and in cleanup.
   */
  private final GmAtomicLong allocatedBytes;

  public UnsafeAllocationTracker() {
    allocatedBytes = new GmAtomicLong(0L);

    UnsafeResourceHashingStrategy hashingStrategy = new UnsafeResourceHashingStrategy();
    Map<UnsafeResource, StackTraceElement[]> map = new Object2ObjectOpenCustomHashMap<>(hashingStrategy);
    // The wrapper makes single put, remove and contains calls thread safe; iterating still needs a
    // synchronized block on the map, as cleanup and the counting methods use.
    allocationPoints = Collections.synchronizedMap(map);
  }

  private Set<UnsafeResource> getAllocatedResources() {
    return allocationPoints.keySet();
  }

  @Override
  public void close() throws Exception {
    cleanup();

  }

  /**
   * Forces deallocation of all allocated {@link UnsafeResource}s. Will throw an {@link AssertionError} if allocated,
   * non-freed, {@link UnsafeResource}s remain.
   *
   * @return number of freed resources
   */
  public int cleanup() {
    // Counts only resources this call actually frees.
    int count = 0;
    // Iterates a copy, so the loop does not depend on entries being removed from allocationPoints
    // while resources are freed. The copy is a list: the keys are distinct by identity, and resources
    // that compare equal must not collapse into one.
    List<UnsafeResource> resources;
    synchronized (allocationPoints) {
      resources = new ArrayList<>(getAllocatedResources());
    }

    for (UnsafeResource resource : resources) {
      // Entries already freed but never unregistered are skipped, so their bytes are not
      // subtracted here.
      if (resource.isAllocated()) {
        allocatedBytes.addAndGet(-1L * resource.getAllocatedBytes());
        resource.free();
        count++;
      }
    }

    // Checked again after freeing, so a resource still allocated after free makes cleanup log the
    // map and fail; the message reports the whole map size, which also counts freed entries left
    // in it.
    if (hasAllocatedResources()) {
      printAllocatedResources(allocationPoints);
      throw new AssertionError("Allocated resources after cleanup: " + allocationPoints.size());
    }

    return count;
  }

  private boolean hasAllocatedResources() {
    synchronized (allocationPoints) {
      // Held because streaming over the key set iterates the map.
      return allocationPoints.keySet().stream().filter(UnsafeResource::isAllocated).findAny().isPresent();
    }
  }

  /**
   * Get count of allocated (but not freed) resources
   *
   * @return number of allocated resources
   */
  public int getNumberOfAllocatedResources() {
    int count = 0;
    synchronized (allocationPoints) {
      for (UnsafeResource resource : getAllocatedResources()) {
        if (resource.isAllocated()) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * @return currently allocated bytes
   */
  public long getAllocatedBytes() {
    return allocatedBytes.get();
  }

  /**
   * The running total comes from registration and unregistration, so it can differ from the
   * per-entry sums logged just before it.
   */
  public void printAllocatedResources() {
    printAllocatedResources(allocationPoints);
    LOG.debug("=== Total allocated bytes: {}", allocatedBytes);
  }

  /**
   * Print info about all allocated {@link UnsafeResource}s
   */
  public void printAllocatedResources(Map<UnsafeResource, StackTraceElement[]> allocationPoints) {
    Set<UnsafeResource> allocatedResources = allocationPoints.keySet();

    // Entries are split into still allocated and already freed, with bytes and counts summed for
    // each group.
    long allocatedBytesCount = 0;
    long deallocatedBytesCount = 0;
    long allocatedElements = 0;
    long deallocatedElements = 0;
    for (UnsafeResource resource : allocatedResources) {
      if (resource.isAllocated()) {
        LOG.debug("=== still alloc: {} ({} bytes @ {})", resource.getClass().getCanonicalName(),
            resource.getAllocatedBytes(), resource.getBaseAddress());
        allocatedBytesCount += resource.getAllocatedBytes();
        allocatedElements++;
      } else {
        LOG.debug("=== already dealloc: {} ({} bytes @ {})", resource.getClass().getCanonicalName(),
            resource.getAllocatedBytes(), resource.getBaseAddress());
        deallocatedBytesCount += resource.getAllocatedBytes();
        deallocatedElements++;
      }

      LOG.debug("=== Allocation stack trace:");
      for (StackTraceElement stackTraceElement : allocationPoints.get(resource)) {
        LOG.debug(stackTraceElement.toString());
      }
    }
    LOG.debug("=== Allocation Info Snapshot Size: {} (alloc: {}, dealloc: {})", allocationPoints.size(),
        allocatedElements, deallocatedElements);
    LOG.debug("=== Allocated Bytes: {}, Deallocated Bytes: {}", allocatedBytesCount, deallocatedBytesCount);
  }

  @Override
  public void registerResource(UnsafeResource resource) {
    // Zero-byte resources are neither counted nor traced, and unregisterResource skips them by the
    // same test so the totals stay balanced.
    if (resource.getAllocatedBytes() == 0) {
      // Can happen when allocating an empty array
      return;
    }

    allocatedBytes.addAndGet(resource.getAllocatedBytes());
    storeStackTrace(resource);
  }

  private void storeStackTrace(UnsafeResource resource) {
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    // Skips the first two frames, Thread.getStackTrace and storeStackTrace, so the stored trace
    // begins at registerResource.
    allocationPoints.put(resource, Arrays.copyOfRange(stackTrace, 2, stackTrace.length));
  }

  @Override
  public void unregisterResource(UnsafeResource resource) {
    if (resource.getAllocatedBytes() == 0) {
      // Empty resources are never registered
      return;
    }

    // A resource that is not in the map, such as one unregistered a second time, leaves the byte
    // count unchanged.
    if (!getAllocatedResources().contains(resource)) {
      return;
    }

    assert getAllocatedResources().contains(resource);
    allocationPoints.remove(resource);

    allocatedBytes.addAndGet(-1L * resource.getAllocatedBytes());
  }
}
