/*
 * Base for mappings between dense long ids and int keys: an IntArray gives the key of each id and
 * a key-to-id index of a subclass-chosen type gives the reverse. Both halves are owned together,
 * so close releases both and the size in bytes is their sum.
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
import oracle.pgx.runtime.util.arrays.IntArray;

public abstract class IndexedIntKeyMapping<KeyIndexType extends MemoryResource & Measurable>
    implements KeyMapping {

  protected final IntArray idToIntKey;
  protected final KeyIndexType intKeyToId;

  /**
   * Zero-initialized, so an id never set reads as key 0.
   */
  protected static IntArray allocateEmptyIdToKeyArray(DataStructureFactory dataStructureFactory, long size) {
    return dataStructureFactory.allocateIntArray(size, Initialize.ZERO_INIT);
  }

  protected IndexedIntKeyMapping(IntArray idToIntKey, KeyIndexType intKeyToId) {
    this.idToIntKey = idToIntKey;
    this.intKeyToId = intKeyToId;
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(idToIntKey, intKeyToId);
  }

  /**
   * Returns the live array held by this mapping, not a copy.
   */
  IntArray getIdToKey() {
    return this.idToIntKey;
  }

  KeyIndexType getKeyToIdMap() {
    return this.intKeyToId;
  }

  @Override
  public IdType getType() {
    return IdType.INTEGER;
  }

  @Override
  public long getSizeInBytes() {
    return idToIntKey.getSizeInBytes() + intKeyToId.getSizeInBytes();
  }

  /**
   * Equal only for the same runtime class with element-wise equal key arrays and equal indexes, so
   * mappings of different subclasses never compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    IndexedIntKeyMapping that = (IndexedIntKeyMapping) o;
    return ArrayUtils.arrayEquals(idToIntKey, that.idToIntKey) && Objects.equals(intKeyToId, that.intKeyToId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(idToIntKey, intKeyToId);
  }
}
