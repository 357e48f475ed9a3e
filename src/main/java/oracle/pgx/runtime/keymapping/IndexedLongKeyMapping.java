/*
 * Holds the long-key form of a two-way mapping: a LongArray giving the key of each dense id and a
 * key-to-id index whose type the subclass chooses, measured and closed as one unit. Its shape
 * matches IndexedIntKeyMapping with longs in place of ints, and it reports IdType.LONG.
 */
package oracle.pgx.runtime.keymapping;

import java.util.Objects;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

public abstract class IndexedLongKeyMapping<KeyIndexType extends MemoryResource & Measurable>
    implements KeyMapping {

  protected final LongArray idToLongKey;
  protected final KeyIndexType longKeyToId;

  /**
   * ZERO_INIT means an unassigned id yields key 0, which cannot be told apart from a real key 0.
   */
  protected static LongArray allocateEmptyIdToKeyArray(DataStructureFactory dataStructureFactory, long size) {
    return dataStructureFactory.allocateLongArray(size, Initialize.ZERO_INIT);
  }

  protected IndexedLongKeyMapping(LongArray idToLongKey, KeyIndexType longKeyToId) {
    this.idToLongKey = idToLongKey;
    this.longKeyToId = longKeyToId;
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(idToLongKey, longKeyToId);
  }

  LongArray getIdToKey() {
    return this.idToLongKey;
  }

  KeyIndexType getKeyToIdMap() {
    return longKeyToId;
  }

  @Override
  public IdType getType() {
    return IdType.LONG;
  }

  @Override
  public long getSizeInBytes() {
    return idToLongKey.getSizeInBytes() + longKeyToId.getSizeInBytes();
  }

  /**
   * Checks runtime classes first, then compares the key arrays element by element and the indexes
   * through their own equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    IndexedLongKeyMapping that = (IndexedLongKeyMapping) o;
    return ArrayUtils.arrayEquals(idToLongKey, that.idToLongKey) && Objects.equals(longKeyToId, that.longKeyToId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(idToLongKey, longKeyToId);
  }
}
