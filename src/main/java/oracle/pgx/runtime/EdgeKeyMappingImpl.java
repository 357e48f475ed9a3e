/*
 * Stores edge keys in a fixed array indexed by edge id. Id-to-key lookup is a single read.
 * Key-to-id lookup scans the whole array and returns the first index holding the key, or -1.
 * Equality and hashing use the array contents, and the byte size counts one long per entry.
 */
package oracle.pgx.runtime;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.LongArray;

public class EdgeKeyMappingImpl implements EdgeKeyMapping {

  final LongArray array;

  /**
   * Constructor
   * @param array the edge keys, indexed by edge id
   */
  public EdgeKeyMappingImpl(LongArray array) {
    this.array = array;
  }

  @Override
  public void close() {
    array.close();
  }

  @Override
  public void setKey(long key, long id) {
    // Parameters arrive as (key, id), but the array is written at index id with value key.
    array.set(id, key);
  }

  @Override
  public long idToLongKey(long id) {
    return array.get(id);
  }

  @Override
  public long keyToId(Object key) {
    if (!(key instanceof Number)) {
      String errorMessage = ErrorMessages.getMessage("UNSUPPORTED_EDGE_KEY_TYPE", key.getClass());
      throw new IllegalArgumentException(errorMessage);
    }
    return keyToId(((Number) key).longValue());
  }

  @Override
  public long keyToId(Long key) {
    return keyToId(key.longValue());
  }

  @Override
  public long keyToId(long key) {
    // Linear in the array length. For [5, 9, 5], key 5 gives 0, and key 7 gives -1.
    for (long i = 0; i < array.length(); i++) {
      if (array.get(i) == key) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public long getKeyCount() {
    return array.length();
  }

  public long getMaxKey() {
    // An empty array returns Long.MIN_VALUE.
    long curMax = Long.MIN_VALUE;
    for (long i = 0; i < array.length(); i++) {
      curMax = Math.max(curMax, array.get(i));
    }
    return curMax;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Ids -> Keys: ");
    // end is -1 for an empty array, which prints only the prefix. [4, 7] prints "Ids -> Keys: 4,
    // 7".
    long end = array.length() - 1;
    if (end < 0) {
      return sb.toString();
    }
    for (long i = 0; i < end; i++) {
      sb.append(array.get(i)).append(", ");
    }
    return sb.append(array.get(end)).toString();
  }

  /**
   * Returns the backing array itself, so writes through it change this mapping.
   */
  public LongArray getArray() {
    return array;
  }

  @Override
  public IdType getType() {
    return IdType.LONG;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so a subclass instance never equals this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EdgeKeyMappingImpl that = (EdgeKeyMappingImpl) o;
    return ArrayUtils.arrayEquals(array, that.array);
  }

  @Override
  public int hashCode() {
    return ArrayUtils.hash(array);
  }

  @Override
  public long getSizeInBytes() {
    return array.length() * UnsafeUtils.SIZE_OF_Long;
  }

}
