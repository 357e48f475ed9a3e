/*
 * Sets the contract for vertex key mappings and holds static factories that pick the
 * implementation by IdType. The first three factories make an empty mapping of a given size, copy
 * an existing mapping, or turn a builder into a mapping. The last two wrap a given LongArray or
 * IntArray. Long-id methods of KeyMapping are default methods that narrow to or widen from the int
 * methods each implementation provides.
 */
package oracle.pgx.runtime.vertexkeymapping;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.keymapping.KeyMapping;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Base interface for all vertex key mapping
 */
public interface VertexKeyMapping extends KeyMapping, Cloneable, VertexKeyToIdConverter {

  /**
   * The size becomes the number of id slots of the new mapping.
   */
  static VertexKeyMapping createVertexKeyMapping(DataStructureFactory dataStructureFactory, int size, IdType type) {
    switch (type) {
      case INTEGER:
        return new IntVertexKeyMappingImpl(dataStructureFactory, size);
      case LONG:
        return new LongVertexKeyMapping(dataStructureFactory, size);
      case STRING:
        return new StringVertexKeyMapping(dataStructureFactory, size);
      default:
        // Any IdType other than INTEGER, LONG and STRING ends here.
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", type));
    }
  }

  static VertexKeyMapping createVertexKeyMapping(DataStructureFactory dataStructureFactory, VertexKeyMapping nodeVertexKeyMapping) {
    switch (nodeVertexKeyMapping.getType()) {
      case INTEGER:
        // The casts assume getType matches the concrete class; a mismatch throws
        // ClassCastException.
        return new IntVertexKeyMappingImpl(dataStructureFactory, (IntVertexKeyMappingImpl) nodeVertexKeyMapping);
      case LONG:
        return new LongVertexKeyMapping(dataStructureFactory, (LongVertexKeyMapping) nodeVertexKeyMapping);
      case STRING:
        return new StringVertexKeyMapping(dataStructureFactory, (StringVertexKeyMapping) nodeVertexKeyMapping);
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", nodeVertexKeyMapping.getType()));
    }
  }

  static VertexKeyMapping createVertexKeyMapping(VertexKeyMappingBuilder mappingBuilder, DataStructureFactory dataStructureFactory) {
    switch (mappingBuilder.getType()) {
      case INTEGER:
        // As above, the builder's getType must match its class for the cast to succeed.
        return new IntVertexKeyMappingImpl(dataStructureFactory, (IntVertexKeyMappingBuilder) mappingBuilder);
      case LONG:
        return new LongVertexKeyMapping(dataStructureFactory, (LongVertexKeyMappingBuilder) mappingBuilder);
      case STRING:
        return new StringVertexKeyMapping(dataStructureFactory, (StringVertexKeyMappingBuilder) mappingBuilder);
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", mappingBuilder.getType()));
    }
  }

  /**
   * The createKeyToId flag is passed to the LongVertexKeyMapping constructor unchanged.
   */
  static LongVertexKeyMapping createVertexKeyMapping(LongArray idToKey, boolean createKeyToId, DataStructureFactory dataStructureFactory) {
    return new LongVertexKeyMapping(dataStructureFactory, idToKey, createKeyToId);
  }

  static IntVertexKeyMappingImpl createVertexKeyMapping(IntArray idToKey, boolean createKeyToId, DataStructureFactory dataStructureFactory) {
    return new IntVertexKeyMappingImpl(dataStructureFactory, idToKey, createKeyToId);
  }

  @Override
  default void close() {
  }

  /**
   * newSize sets the id capacity of the copy, so it may be smaller or larger than this mapping.
   */
  VertexKeyMapping copyRange(DataStructureFactory dataStructureFactory, int newSize);

  @Override
  default long getKeyCount() {
    return getKeyCountInt();
  }

  int getKeyCountInt();

  @Override
  default Object idToKey(long id) {
    // The cast keeps only the low 32 bits, so 4294967301L (2^32 + 5) becomes id 5.
    return idToKey((int) id);
  }

  Object idToKey(int id);

  void addMapping(Object key, int id);

  @Override
  default long keyToId(Object key) {
    // Widens the int result, so the -1 that StringVertexKeyMapping returns for a missing key stays
    // -1.
    return keyToIntId(key);
  }

  @Override
  int keyToIntId(Object key);

  VertexKeyMapping clone();

  @Override
  default boolean isIdentityKeyMapping() {
    // Ids here are assigned by the mapping rather than equal to the keys themselves.
    return false;
  }
}
