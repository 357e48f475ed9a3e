package oracle.pgx.runtime.locks;

import java.util.concurrent.atomic.AtomicReference;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Non-reentrant spin lock that remembers its holder. Waiting threads spin with the JVM's spin-wait
 * hint, and only the holder may release the lock.
 */
public final class JvmSpinLock implements SpinLock {

  private final AtomicReference<Thread> holder = new AtomicReference<>(); // null while free

  @Override
  public void lock() {
    while (!tryLock()) {
      Thread.onSpinWait();
    }
  }

  @Override
  public void unlock() {
    Thread current = Thread.currentThread();
    // The lock is released only if the caller holds it; otherwise nothing changes and this throws.
    if (!holder.compareAndSet(current, null)) {
      throw new IllegalMonitorStateException(
          ErrorMessages.getMessage("THREAD_DOES_NOT_HOLD_LOCK", new Object[] {current.getName()}));
    }
  }

  @Override
  public boolean tryLock() {
    // A second tryLock by the holder fails, so a reentrant lock call would spin forever.
    return holder.compareAndSet(null, Thread.currentThread());
  }
}
