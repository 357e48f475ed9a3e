package oracle.pgx.runtime.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Abstract base class for all {@link SynchronizedMemoryResource}.
 *
 * Together with synchronization, this class provides an extra attribute to track allocation of the
 * resource. The main use case for this flag is to make decisions regarding the behavior of the
 * {@link #close()} method in AutoCloseable try-with-resources blocks.
 *
 */
public abstract class AbstractSynchronizedMemoryResource implements SynchronizedMemoryResource {
    private final Lock lock;
    /**
     * Starts true and turns false only after doFree() returns normally, so a doFree() that throws
     * leaves the resource still allocated.
     */
    private boolean allocated;

    protected AbstractSynchronizedMemoryResource() {
        this.allocated = true;
        this.lock = new ReentrantLock();
    }

    protected abstract void doFree();

    @Override
    public final void lock() {
        this.lock.lock();
    }

    @Override
    public final boolean tryLock() {
        return this.lock.tryLock();
    }

    @Override
    public final void unlock() {
        this.lock.unlock();
    }

    @Override
    public final boolean isAllocated() {
        return this.allocated;
    }

    @Override
    public final void close() {
        lock();
        try {
            if (isAllocated()) {
                free();
            }
        } finally {
            unlock();
        }
    }

    @Override
    public void free() {
        lock();
        try {
            if (!isAllocated()) {
                throw new IllegalStateException("trying to free deallocated memory");
            }
            doFree();
            this.allocated = false;
        } finally {
            unlock();
        }
    }

}
