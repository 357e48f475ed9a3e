package oracle.pgx.runtime.util;

/**
 * A simple alternative to the classical Java {@link java.util.concurrent.locks.Lock}.
 */
public interface SimpleLock {
  void lock();

  boolean tryLock();

  /**
   * Releases a lock taken by lock or by a successful tryLock.
   */
  void unlock();
}
