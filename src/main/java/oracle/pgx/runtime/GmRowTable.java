/*
 * Keeps a row count and a key mapping between external row keys and internal ids, and hands every
 * key lookup, the key type and the size in bytes to the current mapping. It starts with zero rows
 * and an unbound identity mapping. Callers then set the count and mapping through the override
 * methods.
 */
package oracle.pgx.runtime;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.keymapping.IdentityKeyMapping;
import oracle.pgx.runtime.keymapping.KeyMapping;
import oracle.pgx.runtime.keymapping.KeyMappingBuilder;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class GmRowTable implements RowTable {

  protected final DataStructureFactory dataStructureFactory;
  private long numRows;
  private KeyMapping rowKeyMapping;

  public GmRowTable(DataStructureFactory dataStructureFactory) {
    this.dataStructureFactory = dataStructureFactory;
    this.numRows = 0;
    this.rowKeyMapping = IdentityKeyMapping.UNBOUND_MAPPING;
  }

  @Override
  public long keyToId(Object key) {
    return rowKeyMapping.keyToId(key);
  }

  @Override
  public Object idToKey(long id) {
    return rowKeyMapping.idToKey(id);
  }

  @Override
  public IdType getEntityKeyType() {
    return rowKeyMapping.getType();
  }

  @Override
  public long getSizeInBytes() {
    // Only the mapping's memory is counted; the row count adds nothing.
    return rowKeyMapping.getSizeInBytes();
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(rowKeyMapping);
  }

  @Override
  public long numElements() {
    return numRows;
  }

  public void overrideNumRows(long numRows) {
    this.numRows = numRows;
  }

  public void overrideRowKeyMapping(KeyMappingBuilder builder) {
    overrideRowKeyMapping(KeyMapping.createRowKeyMapping(builder, dataStructureFactory));
  }

  public void overrideRowKeyMapping(KeyMapping rowKeyMapping) {
    assert rowKeyMapping != null;
    this.rowKeyMapping = rowKeyMapping;
  }

  @Override
  public KeyMapping getRowKeyMapping() {
    return rowKeyMapping;
  }

  public boolean isIdentityRowKeyMapping() {
    return rowKeyMapping.isIdentityKeyMapping();
  }

  public void dropRowKeyMapping() {
    if (isIdentityRowKeyMapping()) {
      return;
    }
    AutoCloseableHelper.closeAll(rowKeyMapping);
    // The new identity mapping is sized from numRows as it stands now, so with 5 rows it becomes
    // IdentityKeyMapping(5); call overrideNumRows first if the count changes.
    overrideRowKeyMapping(new IdentityKeyMapping(numRows));
  }
}
