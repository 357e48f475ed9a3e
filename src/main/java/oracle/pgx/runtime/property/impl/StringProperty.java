/*
 * Holds one string per index in a GenericArray from the data-structure factory and reads and
 * writes it directly, with no bounds checks of its own. The array is handed to the wrapper
 * superclass, which supplies the inherited free, close, allocation and locking operations.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;

public final class StringProperty extends SynchronizedMemoryResourceWrapper implements GmStringProperty {

  public final GenericArray<String> array;

  public StringProperty(long size) {
    // Allocates a factory array whose length becomes the property size.
    this(DataStructureFactoryUtils.getDataStructureFactory().allocateGenericArray(size, String.class));
  }

  public StringProperty(String[] array) {
    this(DataStructureFactoryUtils.getDataStructureFactory().convert(array));
  }

  public StringProperty(GenericArray<String> array) {
    // The superclass must wrap the same array this class reads and writes.
    super(array);
    this.array = array;
  }

  @Override
  public final String get(long idx) {
    return array.get(idx);
  }

  @Override
  public final void set(long idx, String val) {
    array.set(idx, val);
  }

  @Override
  public String GET(long idx) {
    return get(idx);
  }

  @Override
  public void SET(long idx, String val) {
    set(idx, val);
  }

  @Override
  public void fill(String val, long fromIndex, long toIndex) {
    // Writes val to indices from fromIndex up to, but not including, toIndex.
    ArrayUtils.fillSequential(array, val, fromIndex, toIndex);
  }

  @Override
  public final long size() {
    return array.length();
  }

  @Override
  public StringProperty clone() {
    // Clones the backing array, so the copy has its own storage.
    return new StringProperty(array.clone());
  }

  @Override
  public void setAll(long dstFrom, GenericArray<String> src, long srcFrom, long numValues) {
    for (long i = 0; i < numValues; ++i) {
      array.set(dstFrom + i, src.get(srcFrom + i));
    }
  }

  @Override
  public void setAll(long dstFrom, Object[] src, int srcFrom, int numValues) {
    for (int i = 0; i < numValues; i++) {
      // Each element is stored through toString, so non-String objects are kept in their string
      // form.
      array.set(dstFrom + i, src[srcFrom + i].toString());
    }
  }

  @Override
  public void copy(long fromIndex, GmProperty<String> o, long otherFromIndex, long length) {
    // Only another StringProperty is accepted; any other implementation throws
    // IllegalArgumentException naming its class.
    if (o.getClass() != StringProperty.class) {
      throw new IllegalArgumentException(o.getClass().getName());
    }
    final StringProperty other = (StringProperty) o;
    // Copies length values from this array, starting at fromIndex, into the target starting at
    // otherFromIndex, using the target's setAll.
    other.setAll(otherFromIndex, this.array, fromIndex, length);
  }

  @Override
  public long getSizeInBytes() {
    // Estimates a fixed 28 bytes per entry; for example, 1000 entries give 28000.
    return size() * 28;
  }

  @Override
  public PropertyType getType() {
    return PropertyType.STRING;
  }
}
