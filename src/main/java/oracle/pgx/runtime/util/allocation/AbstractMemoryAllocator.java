package oracle.pgx.runtime.util.allocation;

import oracle.pgx.common.MemoryUnit;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.util.UnsafeUtils;

/**
 * Shared accounting for off-heap allocators. Subclasses supply only the raw allocate and free,
 * while this class keeps the used off-heap total in UnsafeUtils up to date.
 */
public abstract class AbstractMemoryAllocator implements MemoryAllocator {

    private final long maxOffHeapSize;

    public AbstractMemoryAllocator(RuntimeConfig runtimeConfig) {
        this.maxOffHeapSize = runtimeConfig.getMaxOffHeapSize().intValue();
    }

    protected abstract long doAllocateMemory(long size);

    protected abstract void doFreeMemory(long address);

    /**
     * Frees memory from given address wile reducing off-heap space by
     * indicated bytes
     *
     * @param address will be freed
     * @param size bytes of off-heap size
     */
    @Override
    public void freeMemory(long address, long size) {
        // The size is not looked up from the address, so callers must pass the same size they
        // allocated or the used total drifts.
        doFreeMemory(address);
        decreaseUsedOffHeapSpace(size);
    }

    /**
     * Allocates memory and eventually initializes the memory to 0.
     */
    @Override
    public final long allocateMemory(long size, boolean initializeToZero) {
        LOG.trace("Allocating {} bytes (init-to-0: {})", size, initializeToZero);
        // Space is counted against maxOffHeapSize before any memory is taken, so the limit is
        // applied ahead of the native allocation.
        increaseUsedOffHeapSpace(size);
        return allocateAndInitialize(size, initializeToZero);
    }

    private long allocateAndInitialize(long bytes, boolean initializeToZero) {
        long address = doAllocateMemory(bytes);
        if (initializeToZero) {
            // Zeroing covers the full requested size in one-byte units.
            UnsafeUtils.initializeMemory(address, bytes, UnsafeUtils.SIZE_OF_Byte);
        }
        return address;
    }

    /**
     * Reduces used off-heap space by
     * indicated bytes
     *
     * @param bytes of off-heap size to reduce by
     */
    private void decreaseUsedOffHeapSpace(long bytes) {
        long totalBytes = UnsafeUtils.decreaseUsedOffHeapSpace(bytes);
        logChange("Freed", bytes, totalBytes);
    }

    /**
     * Increase used off-heap space by indicated bytes
     */
    private void increaseUsedOffHeapSpace(long bytes) {
        long newBytes = UnsafeUtils.increaseUsedOffHeapSpace(bytes, maxOffHeapSize);
        logChange("Allocated", bytes, newBytes);
    }

    private void logChange(String verb, long change, long total) {
        // Unit conversions run only when trace logging is on, keeping the allocation path cheap
        // otherwise.
        if (LOG.isTraceEnabled()) {
            final long changeMbs = MemoryUnit.BYTE.toMegabytes(change);
            final long totalMbs = MemoryUnit.BYTE.toMegabytes(total);
            // Example: a total of 3072 MBs gives 3.0 GBs.
            final double totalGbs = totalMbs / 1024.0;
            LOG.trace("{} {} bytes ({} MBs). Total off-heap size: {} MBs ({} GBs)", verb, change, changeMbs, totalMbs,
                    totalGbs);
        }
    }

    /**
     * Returns maximum off-heap size for this PGX configuration
     *
     * @return maximum off-heap size
     */
    @Override
    public long getMaxOffHeapSize() {
        return this.maxOffHeapSize;
    }
}
