package oracle.pgx.common.util;

/**
 * A resource holding memory (e.g. off-heap) that must be released by {@link #close()}.
 */
public interface MemoryResource extends AutoCloseable {

  /**
   * Releases the memory of this resource.
   */
  @Override
  void close();
}
