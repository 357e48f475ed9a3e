package oracle.pgx.config;

/**
 * Allocator used for off-heap memory.
 */
public enum MemoryAllocationStrategy {
  BASIC_ALLOCATOR,
  /**
   * Choosing this makes RuntimeConfig.areWeEnterprise return true, whatever scheduler is set.
   */
  ENTERPRISE_ALLOCATOR
}
