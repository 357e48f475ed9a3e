/*
 * Sets the contract for builders that hand out ids for vertex keys while a graph is loaded, and
 * picks the builder by IdType. INTEGER and LONG get their own builders, and any other type gets
 * the string builder.
 */
package oracle.pgx.runtime.vertexkeymapping;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Base interface for all vertex key mapping builders
 */
public interface VertexKeyMappingBuilder extends MemoryResource, VertexKeyToIdConverter {

  /**
   * Default initial size of the mapping
   */
  int DEFAULT_INIT_SIZE = 1 << 20;

  /**
   * Reserves DEFAULT_INIT_SIZE, which is 1048576 ids.
   */
  static VertexKeyMappingBuilder createVertexKeyMappingBuilder(DataStructureFactory arrayFactory, IdType type) {
    return createVertexKeyMappingBuilder(arrayFactory, type, DEFAULT_INIT_SIZE);
  }

  static VertexKeyMappingBuilder createVertexKeyMappingBuilder(DataStructureFactory arrayFactory, IdType type, int initSize) {
    switch (type) {
      case INTEGER:
        return new IntVertexKeyMappingBuilder(arrayFactory, initSize);
      case LONG:
        return new LongVertexKeyMappingBuilder(arrayFactory, initSize);
      default:
        // Unlike the mapping factories, this branch never throws: any IdType other than INTEGER or
        // LONG yields a string builder.
        return new StringVertexKeyMappingBuilder(initSize);
    }
  }

  @Override
  default void close() {
  }

  IdType getType();

  int getKeyCount();

  void add(Object key);

  void putKeyToId(Object key, int id);

  int getSize();

  int addNodeKey(Object key);

  int addNodeKeyWithoutCheck(Object key);

  void clear();
}
