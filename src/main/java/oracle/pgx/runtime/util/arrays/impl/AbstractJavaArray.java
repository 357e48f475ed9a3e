/*
 * Java-heap arrays count as always allocated and need no real locking: tryLock always returns
 * true, and lock and unlock do nothing.
 */
package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;

public abstract class AbstractJavaArray implements SynchronizedMemoryResource {

    @Override
    public final boolean tryLock() {
        return true;
    }

    @Override
    public void lock() {
        // nothing to be done
    }

    @Override
    public final void unlock() {
        // nothing to be done
    }

    @Override
    public final boolean isAllocated() {
        return true;
    }
}
