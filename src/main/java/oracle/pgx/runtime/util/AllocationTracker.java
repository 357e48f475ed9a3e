/*
 * Holds a single process-wide tracker, chosen once during class initialization: when StaticConfig
 * reports release mode, a tracker whose register, unregister and close do nothing, otherwise an
 * UnsafeAllocationTracker. Callers obtain it through get() and report resources through
 * registerResource and unregisterResource.
 */
package oracle.pgx.runtime.util;

import oracle.pgx.config.StaticConfig;

/**
 * Tracks allocations of {@link UnsafeResource} instances. In release mode, a tracker that does
 * nothing is used.
 *
 */
public abstract class AllocationTracker implements AutoCloseable {
    /**
     * Built in the static initializer, so StaticConfig is read only once and every get() returns
     * this same tracker.
     */
    private static final AllocationTracker INSTANCE = createInstance();

    protected AllocationTracker() {}

    public static AllocationTracker get() {
        return INSTANCE;
    }

    private static AllocationTracker createInstance() {
        if (StaticConfig.get().isRelease()) {
            return new ReleaseAllocationTracker();
        } else {
            return new UnsafeAllocationTracker();
        }
    }

    public abstract void registerResource(UnsafeResource resource);

    public abstract void unregisterResource(UnsafeResource resource);

    private static final class ReleaseAllocationTracker extends AllocationTracker {

        @Override
        public void close() throws Exception {
            // do nothing
        }

        @Override
        public void registerResource(UnsafeResource resource) {
            // do nothing
        }

        @Override
        public void unregisterResource(UnsafeResource resource) {
            // do nothing
        }
    }
}
