/*
 * Contract for the growing side of a key mapping, with a factory that chooses the int or long
 * builder from an IdType; unsupported types throw IllegalStateException here.
 */
package oracle.pgx.runtime.keymapping;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public interface KeyMappingBuilder extends MemoryResource {

  /**
   * Default initial capacity, 1 << 20 = 1048576 keys; IntKeyMappingBuilder also uses it as the
   * size below which its map is trimmed.
   */
  long DEFAULT_INIT_SIZE = 1L << 20;

  static KeyMappingBuilder createKeyMappingBuilder(DataStructureFactory arrayfactory, IdType type) {
    return createKeyMappingBuilder(arrayfactory, type, DEFAULT_INIT_SIZE);
  }

  static KeyMappingBuilder createKeyMappingBuilder(DataStructureFactory arrayFactory, IdType type, long initSize) {
    switch (type) {
      case INTEGER:
        return new IntKeyMappingBuilder(arrayFactory, initSize);
      case LONG:
        return new LongKeyMappingBuilder(arrayFactory, initSize);
      default:
        throw new IllegalStateException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", type));
    }
  }

  IdType getType();

  long getKeyCount();

  void add(Object key);

  long keyToId(Object key);

  void putKeyToId(Object key, long id);

  long getSize();

  long addKey(Object key);

  long addKeyWithoutCheck(Object key);

  void clear();
}
