package oracle.pgx.runtime.util.allocation;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.util.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * Basic strategy that takes raw memory from sun.misc.Unsafe. The base class handles the limit and
 * accounting.
 */
final class OffHeapMemoryAllocator extends AbstractMemoryAllocator {

    private final Unsafe unsafe;

    OffHeapMemoryAllocator(RuntimeConfig runtimeConfig) {
        // The second constructor accepts the Unsafe instance, so a different one can be supplied.
        this(runtimeConfig, UnsafeUtils.getUnsafe());
    }

    /**
     * Create {@link MemoryAllocator} backed by Unsafe
     */
    OffHeapMemoryAllocator(RuntimeConfig runtimeConfig, Unsafe unsafe) {
        super(runtimeConfig);
        this.unsafe = unsafe;
    }

    /**
     * Allocates a chunk of memory of given size.
     * The contents of the allocated memory is undefined.
     *
     * @param size the size of the chunk to allocate
     * @return the address of the allocated memory
     */
    @Override
    public long doAllocateMemory(long size) {
        return unsafe.allocateMemory(size);
    }

    /**
     * Frees a previously allocated chunk of memory.
     *
     * @param address of the chunk to free
     */
    @Override
    public void doFreeMemory(long address) {
        // Only addresses returned by doAllocateMemory on this allocator may be passed here, since
        // Unsafe does not validate them.
        unsafe.freeMemory(address);
    }
}
