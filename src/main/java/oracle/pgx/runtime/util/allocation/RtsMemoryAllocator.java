package oracle.pgx.runtime.util.allocation;

import com.oracle.rts.BulkAllocator;

import oracle.pgx.config.RuntimeConfig;

/**
 * Enterprise strategy backed by an RTS BulkAllocator. Each instance owns its own BulkAllocator
 * unless one is passed in.
 */
final class RtsMemoryAllocator extends AbstractMemoryAllocator {

    private final BulkAllocator bulkAllocator;

    /**
     * Create {@link MemoryAllocator} backed by Bulk Allocator
     */
    RtsMemoryAllocator(RuntimeConfig runtimeConfig) {
        this(runtimeConfig, new BulkAllocator());
    }

    RtsMemoryAllocator(RuntimeConfig runtimeConfig, BulkAllocator bulkAllocator) {
        super(runtimeConfig);
        this.bulkAllocator = bulkAllocator;
    }

    /**
     * Allocates a chunk of memory of given size.
     *
     * @param size the size of the chunk to allocate
     * @return the address of the allocated memory
     */
    @Override
    public long doAllocateMemory(long size) {
        // The returned pointer is turned into a plain long address to fit the MemoryAllocator
        // contract.
        return bulkAllocator.allocateBytes(size).toLong();
    }

    /**
     * Frees a previously allocated chunk of memory.
     *
     * @param address of the chunk to free
     */
    @Override
    public void doFreeMemory(long address) {
        // Addresses passed here must come from this allocator's own bulkAllocator.
        bulkAllocator.deallocate(address);
    }
}
