package oracle.pgx.runtime;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.keymapping.KeyMapping;

/**
 * This interface is the internal representation of a vertex or edge table. The same interface is used for vertex and edge
 * tables because they have a similar API and both require a {@link KeyMapping} instance to map back their keys back to
 * their IDs.
 */
public interface EntityTable extends oracle.pgx.runtime.common.EntityTable, MemoryResource, Measurable {

  /**
   * Returns the dense internal id for an external key.
   */
  long keyToId(Object key);

  Object idToKey(long id);

  /**
   * Reports the type of the keys that keyToId and idToKey use.
   */
  IdType getEntityKeyType();

  KeyMapping getKeyMapping();
}
