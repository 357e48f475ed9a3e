/*
 * Implements a spin lock held in one atomic flag. tryLock flips the flag from false to true, lock
 * retries that and yields the thread between tries, and unlock sets it back to false.
 */
package oracle.pgx.runtime.locks;

import java.util.concurrent.atomic.AtomicBoolean;

import oracle.pgx.common.util.ErrorMessages;

public final class ExplicitSpinLock implements SpinLock {

  private final AtomicBoolean lock = new AtomicBoolean(); // false by default

  @Override
  public void lock() {
    while (!tryLock()) {
      Thread.yield();
    }
  }

  @Override
  public void unlock() {
    // Throws only when the flag is already clear; the flag records no owner, so any thread can
    // release a held lock.
    boolean wasLocked = lock.get();
    if (!wasLocked) {
      String name = Thread.currentThread().getName();
      throw new IllegalMonitorStateException(
          ErrorMessages.getMessage("THREAD_DOES_NOT_HOLD_LOCK", new Object[] {name}));
    }
    lock.set(false);
  }

  @Override
  public boolean tryLock() {
    return lock.compareAndSet(false, true);
  }
}
