package oracle.pgx.runtime.util;

public interface UnsafeResource {
  /**
   * Zero means an empty allocation, which the tracker neither counts nor stores.
   */
  long getAllocatedBytes();

  /**
   * @return baseAddress for allocation tracker
   */
  long getBaseAddress();

  /**
   * Deallocate off-heap memory.
   */
  void free();

  boolean isAllocated();
}
