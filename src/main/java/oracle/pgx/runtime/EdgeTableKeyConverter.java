package oracle.pgx.runtime;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;

final class EdgeTableKeyConverter extends KeyConverter {

  /* The underlying edge table */
  protected GmEdgeTable table;

  EdgeTableKeyConverter(GmEdgeTable table) {
    this.table = table;
  }

  @Override
  public Object id2key(long id) {
    // Id -1 stands for no edge and maps back to a null key.
    return id == -1 ? null : table.edgeId2Key(id);
  }

  @Override
  public Number key2id(Object key) {
    return key2LongId(key);
  }

  @Override
  public long key2LongId(Object key) {
    // A null key maps to id -1 instead of throwing.
    if (key == null) {
      return -1;
    }

    GmEdgeTable table = this.table;

    // Only exact Integer and Long classes pass through. Other Number subclasses such as Short are
    // rejected.
    if (key.getClass() == Integer.class || key.getClass() == Long.class) {
      // If it is of type Integer or Long, give it directly to the edge table.
    } else if (key.getClass() == String.class) {
      // key is a string - try to interpret it as number
      try {
        // Long.decode also accepts hexadecimal and octal forms, so "0x10" looks up key 16.
        key = Long.decode((String) key);
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_PARSE_EDGE_KEY", key, IdType.LONG));
      }
    } else {
      throw new IllegalArgumentException(
          ErrorMessages.getMessage("CANNOT_COERCE_EDGE_KEY", key, IdType.LONG));
    }

    // An unknown key is an error here, unlike the builder, which reports one as -1.
    long idx = table.edgeKeyToId(key);
    if (idx == -1) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("EDGE_KEY_NOT_FOUND", key));
    }

    return idx;
  }

}
