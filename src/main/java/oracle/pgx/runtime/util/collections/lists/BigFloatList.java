/*
 * Declares the float operations of a list indexed by long, combining fastutil's primitive
 * FloatIterable, which yields an unboxed FloatIterator, with the BigList operations for reserving,
 * resizing, cloning, closing and byte accounting.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.floats.FloatCollection;
import it.unimi.dsi.fastutil.floats.FloatIterable;
import it.unimi.dsi.fastutil.floats.FloatIterator;

import java.util.List;

public interface BigFloatList extends FloatIterable, BigList {

  void set(long location, float value);

  float get(long location);

  void add(float value);

  void addAll(FloatCollection collection);

  boolean contains(float element);

  @Override
  void clear();

  @Override
  boolean isEmpty();

  @Override
  long size();

  @Override
  FloatIterator iterator();

  @Override
  void reserve(long size);

  @Override
  void resize(long size, boolean initialize);

  @Override
  BigFloatList clone();

  @Override
  void close();

  @Override
  long getSizeInBytes();

  /**
   * Checks for equality by iterating over all elements.
   *
   * @param list to compare with
   */
  boolean equalsGenericList(List<Float> list);
}
