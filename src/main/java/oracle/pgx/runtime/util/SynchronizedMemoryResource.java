package oracle.pgx.runtime.util;

import oracle.pgx.common.util.MemoryResource;

/**
 * A thread safe {@link MemoryResource}.
 */
public interface SynchronizedMemoryResource extends MemoryResource, SimpleLock {

  /**
   * Frees the resources associated with this class.
   */
  void free();

  /**
   * @return the current state of the memory in the underlying object.
   */
  boolean isAllocated();
}
