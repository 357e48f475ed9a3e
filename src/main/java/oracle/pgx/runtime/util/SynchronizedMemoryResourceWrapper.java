/*
 * Passes the lock, tryLock, unlock, free, close and isAllocated calls to one backing
 * SynchronizedMemoryResource fixed at construction; subclasses can override lock, free and close,
 * but not the other three.
 */
package oracle.pgx.runtime.util;

/** A simple wrapper that delegates all operations to a backing {@link SynchronizedMemoryResource}.  */
public abstract class SynchronizedMemoryResourceWrapper implements SynchronizedMemoryResource {

  private final SynchronizedMemoryResource backend;

  protected SynchronizedMemoryResourceWrapper(SynchronizedMemoryResource backend) {
    // The assert runs only when assertions are enabled.
    assert backend != null;
    this.backend = backend;
  }

  @Override
  public void lock() {
    backend.lock();
  }

  @Override
  public final boolean tryLock() {
    return backend.tryLock();
  }

  @Override
  public final void unlock() {
    backend.unlock();
  }

  @Override
  public void free() {
    backend.free();
  }

  @Override
  public void close() {
    backend.close();
  }

  @Override
  public final boolean isAllocated() {
    return backend.isAllocated();
  }
}
