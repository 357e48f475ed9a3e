package oracle.pgx.runtime.util.arrays;

/**
 * This enum controls initialization when allocating a new chunk memory. Supported are ZERO_INIT where
 * all bytes in the given memory chunk are initialized as 0 and NO_INIT which leaves the memory chunk uninitialized.
 * Since we can potentially allocate enormous chunks, initializing a chunk with zero bytes can be avoided if it is clear
 * that the memory will get filled and that no destructor will be called before the memory is actually filled.
 */
public enum Initialize {
    /**
     * ZERO_INIT clears every byte of the chunk; NO_INIT leaves whatever was there, so each slot
     * must be written before it is read.
     */
    ZERO_INIT, NO_INIT
}
