/*
 * Common interface of mappings between keys and dense long ids, with factories that pick the int
 * or long implementation from an IdType. Only INTEGER and LONG are handled; any other type throws
 * IllegalArgumentException.
 */
package oracle.pgx.runtime.keymapping;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public interface KeyMapping extends MemoryResource, Measurable {

  static KeyMapping createRowKeyMapping(DataStructureFactory dataStructureFactory, long size, IdType type) {
    switch (type) {
      case INTEGER:
        return new IntKeyMapping(dataStructureFactory, size);
      case LONG:
        return new LongKeyMapping(dataStructureFactory, size);
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_ROW_KEY_TYPE", type));
    }
  }

  /**
   * The builder is cast according to the type it reports, so each builder must report the type
   * that matches its own class.
   */
  static KeyMapping createRowKeyMapping(KeyMappingBuilder mappingBuilder, DataStructureFactory dataStructureFactory) {
    switch (mappingBuilder.getType()) {
      case INTEGER:
        return new IntKeyMapping(dataStructureFactory, (IntKeyMappingBuilder) mappingBuilder);
      case LONG:
        return new LongKeyMapping(dataStructureFactory, (LongKeyMappingBuilder) mappingBuilder);
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_ROW_KEY_TYPE", mappingBuilder.getType()));
    }
  }

  /**
   * IdentityKeyMapping overrides this to return true.
   */
  default boolean isIdentityKeyMapping() {
    return false;
  }

  IdType getType();

  long getKeyCount();

  long keyToId(Object key);

  Object idToKey(long id);
}
