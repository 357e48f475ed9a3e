/*
 * Maps each long key to itself as its id, accepting keys from 0 to numEntities - 1 and storing
 * nothing but that bound.
 */
package oracle.pgx.runtime.keymapping;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.UnsafeUtils;

public final class IdentityKeyMapping implements KeyMapping {


  /**
   * Long.MAX_VALUE as the bound accepts every non-negative long key.
   */
  public static final IdentityKeyMapping UNBOUND_MAPPING = new IdentityKeyMapping(Long.MAX_VALUE);

  private final long numEntities;

  public IdentityKeyMapping(long numEntities) {
    this.numEntities = numEntities;
  }

  @Override
  public IdentityKeyMapping clone() {
    return new IdentityKeyMapping(numEntities);
  }

  @Override
  public IdType getType() {
    return IdType.LONG;
  }

  @Override
  public Object idToKey(long id) {
    if (isOutOfBounds(id)) {
      throw new IndexOutOfBoundsException("Invalid id: " + id);
    }
    return id;
  }

  private boolean isOutOfBounds(long id) {
    return id < 0 || id >= numEntities;
  }

  /**
   * Keys must be Long, so an Integer key throws ClassCastException; out-of-range keys give -1
   * here, while idToKey throws for an out-of-range id.
   */
  @Override
  public long keyToId(Object key) {
    return keyToId(((Long) key).longValue());
  }

  public long keyToId(long key) {
    if (isOutOfBounds(key)) {
      return -1;
    }
    return key;
  }

  @Override
  public long getKeyCount() {
    return numEntities;
  }

  @Override
  public long getSizeInBytes() {
    return UnsafeUtils.SIZE_OF_Long;
  }

  @Override
  public boolean isIdentityKeyMapping() {
    return true;
  }

  @Override
  public void close() { }

}
