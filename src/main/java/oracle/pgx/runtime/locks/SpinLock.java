/*
 * Declares a lock with blocking acquire, release, and a non-blocking try that reports success.
 */
package oracle.pgx.runtime.locks;

public interface SpinLock {
  void lock();

  void unlock();

  boolean tryLock();
}
