package oracle.pgx.runtime.locks;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Spin lock backed by the JVM's own lock. Unlike {@link ExplicitSpinLock}, only the thread that
 * holds the lock may release it.
 */
public final class JvmSpinLock implements SpinLock {

  private final ReentrantLock lock = new ReentrantLock();

  @Override
  public void lock() {
    lock.lock();
  }

  @Override
  public void unlock() {
    lock.unlock();
  }

  @Override
  public boolean tryLock() {
    return lock.tryLock();
  }
}
