/*
 * Translates between a GmGraph's int vertex ids and its vertex keys, with -1 standing for a null
 * key in both directions. key2IntId first coerces the incoming key to the graph's vertex key type
 * and then asks the graph for the id. It throws IllegalArgumentException on a key that cannot be
 * parsed, cannot be coerced or is unknown; key2id just boxes that result.
 */
package oracle.pgx.runtime;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Pgx vertex key converter informs runtime objects how to convert between a vertex identifier and
 * its key.
 */
final class VertexKeyConverter extends KeyConverter {

  protected GmGraph graph;

  VertexKeyConverter(GmGraph graph) {
    this.graph = graph;
  }

  @Override
  public Object id2key(long id) {
    if (id == -1) {
      return null;
    } else {
      // The long id is narrowed to int, so only ids within int range reach the graph.
      return graph.vertexIdToKey((int) id);
    }
  }

  @Override
  public Number key2id(Object key) {
    return key2IntId(key);
  }

  @Override
  public int key2IntId(Object key) {
    if (key == null) {
      return -1;
    }
    switch (graph.getVertexKeyType()) {
      case INTEGER:
        if (key.getClass() != Integer.class) {
          if (key.getClass() == String.class) {
            try {
              // Parsed as plain decimal, so "010" gives 10, unlike the LONG branch below.
              key = Integer.valueOf((String) key);
            } catch (NumberFormatException ex) {
              throw new IllegalArgumentException(
                  ErrorMessages.getMessage("CANNOT_PARSE_NODE_KEY", key, graph.getVertexKeyType()),
                  ex);
            }
          } else {
            if (Number.class.isAssignableFrom(key.getClass())) {
              // intValue truncates, so a Double 3.9 becomes key 3.
              key = ((Number) key).intValue();
            } else {
              throw new IllegalArgumentException(ErrorMessages
                  .getMessage("CANNOT_COERCE_NODE_KEY", key.getClass(), graph.getVertexKeyType()));
            }
          }
        }
        break;
      case LONG:
        if (key.getClass() != Long.class) {
          if (key.getClass() == String.class) {
            try {
              // Long.decode also accepts hex and octal prefixes, so "010" gives 8 and "0x10" gives
              // 16.
              key = Long.decode((String) key);
            } catch (NumberFormatException ex) {
              throw new IllegalArgumentException(
                  ErrorMessages.getMessage("CANNOT_PARSE_NODE_KEY", key, graph.getVertexKeyType()),
                  ex);
            }
          } else {
            if (Number.class.isAssignableFrom(key.getClass())) {
              key = ((Number) key).longValue();
            } else {
              throw new IllegalArgumentException(ErrorMessages
                  .getMessage("CANNOT_COERCE_NODE_KEY", key.getClass(), graph.getVertexKeyType()));
            }
          }
        }
        break;
      case STRING:
        if (key.getClass() != String.class) {
          // Any other object is matched by its toString, e.g. Integer 7 becomes "7".
          key = key.toString();
        }
        break;
      default:
        break;
    }
    int idx = graph.vertexKeyToId(key);
    // A -1 from the lookup means the key is absent; it is thrown rather than returned because -1
    // would otherwise read as a null key.
    if (idx == -1) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("NODE_KEY_NOT_FOUND", key));
    }
    return idx;

  }
}
