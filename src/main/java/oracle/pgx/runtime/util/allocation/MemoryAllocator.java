package oracle.pgx.runtime.util.allocation;

import oracle.pgx.config.MemoryAllocationStrategy;
import oracle.pgx.config.RuntimeConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every allocation must later be released through freeMemory with its original size, so the used
 * off-heap total stays accurate.
 */
public interface MemoryAllocator {

    Logger LOG = LoggerFactory.getLogger(MemoryAllocator.class);

    /**
     * Constructs a memory allocator based on the given configuration
     *
     * @param runtimeConfig PGX runtime configuration
     * @return constructed {@link MemoryAllocator}
     */
    static MemoryAllocator getMemoryAllocator(RuntimeConfig runtimeConfig) {
        MemoryAllocationStrategy memoryAllocationStrategy = runtimeConfig.getMemoryAllocator();
        LOG.debug("Using memory allocator: {}", memoryAllocationStrategy);
        // BASIC_ALLOCATOR is backed by Unsafe and ENTERPRISE_ALLOCATOR by the RTS bulk allocator.
        // Any other strategy value throws IllegalArgumentException naming that value.
        switch (memoryAllocationStrategy) {
        case BASIC_ALLOCATOR:
            return new OffHeapMemoryAllocator(runtimeConfig);
        case ENTERPRISE_ALLOCATOR:
            return new RtsMemoryAllocator(runtimeConfig);
        default:
            throw new IllegalArgumentException(memoryAllocationStrategy.toString());
        }
    }

    /**
     * Allocates memory with or without initialization
     *
     * @param size in bytes
     * @param initializeToZero whether this segment should be initialized to zeros
     * @return the address of the new memory chunk
     */
    long allocateMemory(long size, boolean initializeToZero);

    /**
     * Allocates memory without erasing the memory.
     * Delegates to {@link #allocateMemory(long, boolean)} with initializeToZero = false.
     *
     * @param size in bytes
     * @return the address of the new memory chunk
     */
    default long allocateMemory(long size) {
        // Memory returned here is not zeroed, so callers must write every byte before reading it.
        return allocateMemory(size, false);
    }

    /**
     * Frees memory at given address modifying used off-heap bytes
     *
     * @param size size of available used off-heap
     */
    void freeMemory(long address, long size);

    /**
     * Returns maximum off-heap size for this PGX configuration
     *
     * @return maximum off-heap size
     */
    long getMaxOffHeapSize();
}
