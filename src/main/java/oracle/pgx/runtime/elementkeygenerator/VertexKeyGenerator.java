/*
 * Supplies new vertex keys. getTypedVertexKey converts an int key to the graph's key type, so 42
 * becomes Integer 42, Long 42 or the string "42", and any other type throws.
 */
package oracle.pgx.runtime.elementkeygenerator;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;

public interface VertexKeyGenerator {
  Object getNextKey();

  static Object getTypedVertexKey(int vertexKey, IdType vertexKeyType) {
    switch (vertexKeyType) {
      case INTEGER:
        return vertexKey;
      case LONG:
        return (long) vertexKey;
      case STRING:
        return String.valueOf(vertexKey);
      default:
        throw new IllegalArgumentException(
            ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", vertexKeyType));
    }
  }
}
