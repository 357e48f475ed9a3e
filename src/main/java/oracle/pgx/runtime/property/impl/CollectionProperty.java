/*
 * Holds one collection object per index in a generic array and exposes it as a graph property. get
 * and set, and their upper-case aliases, read and write the slots directly. clone duplicates the
 * backing array into a new property. The superclass receives the same array that this class reads
 * and writes.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.collection.GmCollection;
import oracle.pgx.runtime.property.GmCollectionProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;

import org.apache.commons.lang3.NotImplementedException;

public final class CollectionProperty<E extends GmCollection> extends SynchronizedMemoryResourceWrapper
    implements GmCollectionProperty<E> {

  private final GenericArray<E> array;

  public CollectionProperty(long size) {
    // Allocates a generic array of size slots with GmCollection as its component class, then casts
    // it to the element type E, since E is erased at runtime.
    this((GenericArray<E>) DataStructureFactoryUtils.getDataStructureFactory().allocateGenericArray(size, GmCollection.class));
  }

  public CollectionProperty(GenericArray<E> array) {
    super(array);
    this.array = array;
  }

  @Override
  public final E get(long idx) {
    return array.get(idx);
  }

  @Override
  public final void set(long idx, E collection) {
    array.set(idx, collection);
  }

  @Override
  public E GET(long idx) {
    return get(idx);
  }

  @Override
  public void SET(long idx, E val) {
    set(idx, val);
  }

  @Override
  public void fill(E val, long fromIndex, long toIndex) {
    throw new NotImplementedException("fill not implemented");
  }

  @Override
  public final long size() {
    return array.length();
  }

  @Override
  public CollectionProperty<E> clone() {
    return new CollectionProperty<>(array.clone());
  }

  @Override
  public void copy(long fromIndex, GmProperty<E> o, long toIndex, long length) {
    // Only exactly the same runtime class is accepted, not a subclass or another GmProperty. Data
    // flows from this property into o: length slots starting at fromIndex here land at toIndex in
    // o. For example, copy(2, o, 0, 3) writes slots 2..4 of this property into slots 0..2 of o.
    if (o.getClass() != this.getClass()) {
      throw new IllegalArgumentException();
    }
    CollectionProperty<E> other = (CollectionProperty<E>) o;
    ArrayUtils.arrayCopySequential(array, fromIndex, other.array, toIndex, length);
  }

  @Override
  public long getSizeInBytes() {
    throw new UnsupportedOperationException();
  }

  @Override
  public PropertyType getType() {
    throw new UnsupportedOperationException();
  }

}
