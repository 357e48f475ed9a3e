/*
 * Maps a single GmVertexTable's int vertex ids to keys and back, taking the key type from the
 * table rather than a whole graph. A null key maps to -1, and id -1 maps back to null. key2IntId
 * normalises the key to the table's key type (INTEGER, LONG or STRING; other types pass through
 * unchanged) before the lookup. Any failure surfaces as IllegalArgumentException carrying an
 * ErrorMessages text.
 */
package oracle.pgx.runtime;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Pgx vertex table key converter informs runtime objects how to convert between a vertex identifier
 * of a vertex table and its key.
 */
final class VertexTableKeyConverter extends KeyConverter {

  protected GmVertexTable table;

  VertexTableKeyConverter(GmVertexTable table) {
    this.table = table;
  }

  @Override
  public Object id2key(long id) {
    if (id == -1) {
      return null;
    } else {
      // The cast narrows the id to int before the table lookup.
      return table.vertexIdToKey((int) id);
    }
  }

  @Override
  public Number key2id(Object key) {
    // Returns the boxed int from key2IntId, so callers get an Integer, with -1 for a null key.
    return key2IntId(key);
  }

  @Override
  public int key2IntId(Object key) {
    if (key == null) {
      return -1;
    }

    switch (table.getVertexKeyType()) {
      case INTEGER:
        if (key.getClass() != Integer.class) {
          if (key.getClass() == String.class) {
            try {
              key = Integer.valueOf((String) key);
            } catch (NumberFormatException ex) {
              throw new IllegalArgumentException(
                  ErrorMessages.getMessage("CANNOT_PARSE_NODE_KEY", key, table.getVertexKeyType()),
                  ex);
            }
          } else {
            if (Number.class.isAssignableFrom(key.getClass())) {
              // Any Number is narrowed, e.g. Long 5L becomes 5 and Double 2.7 becomes 2.
              key = ((Number) key).intValue();
            } else {
              throw new IllegalArgumentException(ErrorMessages
                  .getMessage("CANNOT_COERCE_NODE_KEY", key.getClass(), table.getVertexKeyType()));
            }
          }
        }
        break;
      case LONG:
        if (key.getClass() != Long.class) {
          if (key.getClass() == String.class) {
            try {
              // Long.decode reads radix prefixes: "0x1F" and "#1F" give 31, "017" gives 15, while
              // plain "17" stays 17.
              key = Long.decode((String) key);
            } catch (NumberFormatException ex) {
              throw new IllegalArgumentException(
                  ErrorMessages.getMessage("CANNOT_PARSE_NODE_KEY", key, table.getVertexKeyType()),
                  ex);
            }
          } else {
            if (Number.class.isAssignableFrom(key.getClass())) {
              key = ((Number) key).longValue();
            } else {
              throw new IllegalArgumentException(ErrorMessages
                  .getMessage("CANNOT_COERCE_NODE_KEY", key.getClass(), table.getVertexKeyType()));
            }
          }
        }
        break;
      case STRING:
        if (key.getClass() != String.class) {
          key = key.toString();
        }
        break;
      default:
        break;
    }
    int idx = table.vertexKeyToId(key);
    // The table reports a missing key as -1; turning it into an exception keeps -1 reserved for
    // the null key.
    if (idx == -1) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("NODE_KEY_NOT_FOUND", key));
    }
    return idx;

  }
}
