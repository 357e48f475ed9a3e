package oracle.pgx.runtime.vertexkeymapping;

import oracle.pgx.common.util.MemoryResource;

/**
 * Simple preBuilt mapping interface for the purpose of conversion only
 */
public interface VertexKeyToIdConverter extends MemoryResource {
  /**
   * Get the id from a raw vertex key.
   *
   * @param key raw vertex key
   * @return id for this raw key
   */
  int keyToIntId(Object key);
}
