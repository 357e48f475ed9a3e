/*
 * Builds index arrays that order the entries of a graph property by value, as int or long
 * positions. Each public path checks its range with checkBoundaries and then either sorts in
 * parallel or sorts sequentially. The parallel sort hands a scratch copy of the values and a
 * matching index array to TwoArraySorter. The sequential sort runs SorterHelper over the index
 * with a comparator from createMappedIndexComparator. Range variants return offsets relative to
 * from, collection variants return the vertex or edge ids themselves, and mapped variants return
 * offsets into a caller-supplied mapping array. Scratch arrays are closed here, while the returned
 * index stays open and belongs to the caller.
 */
package oracle.pgx.runtime.util.sorting;

import java.util.PrimitiveIterator;
import java.util.function.LongUnaryOperator;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.collection.EdgeIterator;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.FloatProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * The same three entry shapes (plain range, collection, mapped range) repeat for each of the five
 * property types and for both int and long results, so the bodies are near-identical by design.
 */
@SuppressWarnings("Duplicates")
public final class IndexSorter {

  /**
   * ASCENDING is passed to TwoArraySorter as true. For DESCENDING the comparators swap their two
   * arguments instead of negating a result.
   */
  public enum Ordering {
    ASCENDING,
    DESCENDING
  }

  /**
   * Only static methods exist, so the private constructor keeps the class from being instantiated.
   */
  private IndexSorter() {
  }

  /**
   * Sorts the whole property sequentially; it delegates with useParallelSort set to false.
   */
  public static IntArray createIntIndex(FloatProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndex(property, ordering, false, structureFactory);
  }

  public static IntArray createIntIndex(FloatProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    // The property size is narrowed to int, so it must not exceed Integer.MAX_VALUE; a larger size
    // would lose its high bits and give a wrong upper bound.
    return createIntIndex(0, (int)property.size(), property, ordering, useParallelSort, structureFactory);
  }

  public static IntArray createIntIndex(int from,
      int to,
      FloatProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndex(from, to, property, ordering, false, structureFactory);
  }

  /**
   * The result has to - from entries, each an offset relative to from rather than an absolute
   * property index. Example: from 10, to 13, values 5.0, 1.0, 3.0 at 10, 11, 12, ascending gives
   * [1, 2, 0]; the caller adds 10 to get the property indexes 11, 12, 10. An empty range (from ==
   * to) gives an empty index.
   */
  public static IntArray createIntIndex(int from,
      int to,
      FloatProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    // The mapping size passed is to - from itself, so only the 0 <= from <= to <= property size
    // conditions can fail here.
    checkBoundaries(from, to, property.size(), to - from);
    IntArray index = null;
    if (useParallelSort) {
      // Both scratch structures are filled across threads before the sort starts. The index starts
      // as 0..n-1 and the copy holds the values of from..to-1 at positions 0..n-1, so position k
      // in each refers to the same entry.
      index = createIntIndexParallel(to - from, structureFactory);
      FloatArray copiedPropArray = copyFloatPropertyArrayParallel(from, to, property, structureFactory);

      // The copied values serve as the sort keys, and the index array is handed to the same call
      // so its entries end up in the order of the keys.
      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);

      // The value copy is only scratch space for the sort and is released here. The index is
      // returned open and is the caller's to close.
      copiedPropArray.close();
    } else {
      index = createIntIndex(to - from, structureFactory);
      GenericComparator comparator =
          createMappedIndexComparator(from, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    return index;
  }

  public static IntArray createIntIndexFromCollection(VertexCollection collection,
      FloatProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndexFromCollection(collection, property, ordering, false, structureFactory);
  }

  /**
   * Unlike the range variants, the entries here are the vertex ids themselves. Example: iterating
   * vertices 4, 9, 2 with values 0.7, 0.1, 0.5 ascending gives [9, 2, 4].
   */
  public static IntArray createIntIndexFromCollection(VertexCollection collection,
      FloatProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    IntArray index;
    // With from 0 and to equal to the collection size, this only rejects a collection larger than
    // the property.
    checkBoundaries(0, collection.size(), property.size(), collection.size());
    index = structureFactory.allocateIntArray(collection.size(), Initialize.NO_INIT);
    FloatArray copiedPropArray = structureFactory.allocateFloatArray(collection.size(), Initialize.NO_INIT);
    int i = 0;
    // i counts positions in iteration order, so index and the value copy are filled in lockstep,
    // one slot per vertex.
    for (VertexIterator iterator = collection.iterator(); iterator.hasNext(); i++) {
      // The cast requires the collection's iterator to implement PrimitiveIterator.OfInt,
      // otherwise a ClassCastException is thrown here.
      long iteratorValue = ((PrimitiveIterator.OfInt) iterator).next();
      // Vertex ids are stored as int, so the index can hold only ids that fit in that range.
      index.set(i, (int) iteratorValue);
      copiedPropArray.set(i, property.get(iteratorValue));
    }
    if (useParallelSort) {
      // Here the sort keys are the values gathered in the loop above, already paired position by
      // position with the vertex ids in index.
      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);
    } else {
      // Offset 0 and an identity mapping make the comparator read the property at the vertex id
      // stored in index.
      GenericComparator comparator =
          createMappedIndexComparator(0, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    // The copy is released on both branches; only the index leaves the method.
    copiedPropArray.close();
    return index;
  }

  /**
   * The property is reached through the mapping: position p of the result compares
   * property[mapping[from + index[p]]]. Example: mapping [7, 2, 9, 4], from 1, to 4, property
   * values 0.5 at 2, 0.1 at 9, 0.3 at 4, ascending gives [1, 2, 0], meaning mapping positions 2,
   * 3, 1.
   */
  public static IntArray createMappedIntIndex(long from,
      long to,
      IntArray mapping,
      FloatProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    // Besides 0 <= from <= to <= property size, the range length must not exceed the mapping's
    // length.
    checkBoundaries(from, to, property.size(), mapping.length());
    IntArray index = createIntIndex(to - from, structureFactory);
    // Mapped indexes are always sorted sequentially; there is no parallel path for them.
    SorterHelper.sequentialSort(index, createMappedIndexComparator(from, mapping::get, property, index::get, ordering));
    return index;
  }

  public static IntArray createIntIndex(DoubleProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndex(property, ordering, false, structureFactory);
  }

  public static IntArray createIntIndex(DoubleProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    return createIntIndex(0, (int)property.size(), property, ordering, useParallelSort, structureFactory);
  }

  public static IntArray createIntIndex(int from,
      int to,
      DoubleProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndex(from, to, property, ordering, false, structureFactory);
  }

  /**
   * Same flow as the float range variant; NaN and signed-zero ordering follows Double.compare.
   */
  public static IntArray createIntIndex(int from,
      int to,
      DoubleProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), to - from);
    IntArray index = null;
    // The double copy has the same layout as the float copy: the value of property index from + k
    // sits at position k.
    if (useParallelSort) {
      index = createIntIndexParallel(to - from, structureFactory);
      DoubleArray copiedPropArray = copyDoublePropertyArrayParallel(from, to, property, structureFactory);

      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);

      copiedPropArray.close();
    } else {
      index = createIntIndex(to - from, structureFactory);
      GenericComparator comparator =
          createMappedIndexComparator(from, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    return index;
  }

  public static IntArray createIntIndexFromCollection(VertexCollection collection,
      DoubleProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndexFromCollection(collection, property, ordering, false, structureFactory);
  }

  /**
   * Same flow as the float collection variant, gathering double values beside the vertex ids.
   */
  public static IntArray createIntIndexFromCollection(VertexCollection collection,
      DoubleProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    IntArray index;
    checkBoundaries(0, collection.size(), property.size(), collection.size());
    index = structureFactory.allocateIntArray(collection.size(), Initialize.NO_INIT);
    DoubleArray copiedPropArray = structureFactory.allocateDoubleArray(collection.size(), Initialize.NO_INIT);
    int i = 0;
    for (VertexIterator iterator = collection.iterator(); iterator.hasNext(); i++) {
      long iteratorValue = ((PrimitiveIterator.OfInt) iterator).next();
      index.set(i, (int) iteratorValue);
      copiedPropArray.set(i, property.get(iteratorValue));
    }
    if (useParallelSort) {
      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);
    } else {
      GenericComparator comparator =
          createMappedIndexComparator(0, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    copiedPropArray.close();
    return index;
  }

  /**
   * Same mapping lookup as the float variant: position p compares property[mapping[from +
   * index[p]]].
   */
  public static IntArray createMappedIntIndex(long from,
      long to,
      IntArray mapping,
      DoubleProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), mapping.length());
    IntArray index = createIntIndex(to - from, structureFactory);
    SorterHelper.sequentialSort(index, createMappedIndexComparator(from, mapping::get, property, index::get, ordering));
    return index;
  }

  public static IntArray createIntIndex(IntegerProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndex(property, ordering, false, structureFactory);
  }

  public static IntArray createIntIndex(IntegerProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    return createIntIndex(0, (int)property.size(), property, ordering, useParallelSort, structureFactory);
  }

  public static IntArray createIntIndex(int from,
      int to,
      IntegerProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndex(from, to, property, ordering, false, structureFactory);
  }

  /**
   * Same flow as the float range variant; integer values are compared with Integer.compare.
   */
  public static IntArray createIntIndex(int from,
      int to,
      IntegerProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), to - from);
    IntArray index = null;
    if (useParallelSort) {
      index = createIntIndexParallel(to - from, structureFactory);
      // Integer values are copied into an IntArray that is sized by the property, not by the
      // range.
      IntArray copiedPropArray = copyIntegerPropertyArrayParallel(from, to, property, structureFactory);

      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);

      copiedPropArray.close();
    } else {
      index = createIntIndex(to - from, structureFactory);
      GenericComparator comparator =
          createMappedIndexComparator(from, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    return index;
  }

  public static IntArray createIntIndexFromCollection(VertexCollection collection,
      IntegerProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndexFromCollection(collection, property, ordering, false, structureFactory);
  }

  /**
   * Same as the other vertex collection variants; values go into an IntArray beside the int vertex
   * ids.
   */
  public static IntArray createIntIndexFromCollection(VertexCollection collection,
      IntegerProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    IntArray index;
    checkBoundaries(0, collection.size(), property.size(), collection.size());
    index = structureFactory.allocateIntArray(collection.size(), Initialize.NO_INIT);
    IntArray copiedPropArray = structureFactory.allocateIntArray(collection.size(), Initialize.NO_INIT);
    int i = 0;
    for (VertexIterator iterator = collection.iterator(); iterator.hasNext(); i++) {
      long iteratorValue = ((PrimitiveIterator.OfInt) iterator).next();
      index.set(i, (int) iteratorValue);
      copiedPropArray.set(i, property.get(iteratorValue));
    }
    if (useParallelSort) {
      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);
    } else {
      GenericComparator comparator =
          createMappedIndexComparator(0, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    copiedPropArray.close();
    return index;
  }

  /**
   * Result entries are offsets from from into mapping, not property indexes.
   */
  public static IntArray createMappedIntIndex(long from,
      long to,
      IntArray mapping,
      IntegerProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), mapping.length());
    IntArray index = createIntIndex(to - from, structureFactory);
    SorterHelper.sequentialSort(index, createMappedIndexComparator(from, mapping::get, property, index::get, ordering));
    return index;
  }

  public static IntArray createIntIndex(BooleanProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndex(property, ordering, false, structureFactory);
  }

  public static IntArray createIntIndex(BooleanProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    return createIntIndex(0, (int)property.size(), property, ordering, useParallelSort, structureFactory);
  }

  public static IntArray createIntIndex(int from,
      int to,
      BooleanProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndex(from, to, property, ordering, false, structureFactory);
  }

  /**
   * Boolean values order false before true ascending, so a descending index lists the true entries
   * first.
   */
  public static IntArray createIntIndex(int from,
      int to,
      BooleanProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), to - from);
    IntArray index = null;
    if (useParallelSort) {
      index = createIntIndexParallel(to - from, structureFactory);
      // The copied booleans serve as sort keys with only two distinct values, so many ties are
      // expected.
      BooleanArray copiedPropArray = copyBooleanPropertyArrayParallel(from, to, property, structureFactory);

      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);

      copiedPropArray.close();
    } else {
      index = createIntIndex(to - from, structureFactory);
      GenericComparator comparator =
          createMappedIndexComparator(from, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    return index;
  }

  public static IntArray createIntIndexFromCollection(VertexCollection collection,
      BooleanProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndexFromCollection(collection, property, ordering, false, structureFactory);
  }

  /**
   * Same vertex collection flow, with the gathered values held in a BooleanArray.
   */
  public static IntArray createIntIndexFromCollection(VertexCollection collection,
      BooleanProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    IntArray index;
    checkBoundaries(0, collection.size(), property.size(), collection.size());
    index = structureFactory.allocateIntArray(collection.size(), Initialize.NO_INIT);
    BooleanArray copiedPropArray = structureFactory.allocateBooleanArray(collection.size(), Initialize.NO_INIT);
    int i = 0;
    for (VertexIterator iterator = collection.iterator(); iterator.hasNext(); i++) {
      long iteratorValue = ((PrimitiveIterator.OfInt) iterator).next();
      index.set(i, (int) iteratorValue);
      copiedPropArray.set(i, property.get(iteratorValue));
    }
    if (useParallelSort) {
      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);
    } else {
      GenericComparator comparator =
          createMappedIndexComparator(0, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    copiedPropArray.close();
    return index;
  }

  /**
   * Boolean mapped variant; ties between equal values are left to SorterHelper's ordering.
   */
  public static IntArray createMappedIntIndex(long from,
      long to,
      IntArray mapping,
      BooleanProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), mapping.length());
    IntArray index = createIntIndex(to - from, structureFactory);
    SorterHelper.sequentialSort(index, createMappedIndexComparator(from, mapping::get, property, index::get, ordering));
    return index;
  }

  public static IntArray createIntIndex(LongProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndex(property, ordering, false, structureFactory);
  }

  public static IntArray createIntIndex(LongProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    return createIntIndex(0, (int)property.size(), property, ordering, useParallelSort, structureFactory);
  }

  public static IntArray createIntIndex(int from,
      int to,
      LongProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndex(from, to, property, ordering, false, structureFactory);
  }

  /**
   * Long values are compared with Long.compare, so the full signed range orders correctly.
   */
  public static IntArray createIntIndex(int from,
      int to,
      LongProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), to - from);
    IntArray index = null;
    if (useParallelSort) {
      index = createIntIndexParallel(to - from, structureFactory);
      LongArray copiedPropArray = copyLongPropertyArrayParallel(from, to, property, structureFactory);

      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);

      copiedPropArray.close();
    } else {
      index = createIntIndex(to - from, structureFactory);
      GenericComparator comparator =
          createMappedIndexComparator(from, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    return index;
  }

  public static IntArray createIntIndexFromCollection(VertexCollection collection,
      LongProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createIntIndexFromCollection(collection, property, ordering, false, structureFactory);
  }

  /**
   * Same vertex collection flow; property values are long while the stored ids stay int.
   */
  public static IntArray createIntIndexFromCollection(VertexCollection collection,
      LongProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    IntArray index;
    checkBoundaries(0, collection.size(), property.size(), collection.size());
    index = structureFactory.allocateIntArray(collection.size(), Initialize.NO_INIT);
    LongArray copiedPropArray = structureFactory.allocateLongArray(collection.size(), Initialize.NO_INIT);
    int i = 0;
    for (VertexIterator iterator = collection.iterator(); iterator.hasNext(); i++) {
      long iteratorValue = ((PrimitiveIterator.OfInt) iterator).next();
      index.set(i, (int) iteratorValue);
      copiedPropArray.set(i, property.get(iteratorValue));
    }
    if (useParallelSort) {
      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);
    } else {
      GenericComparator comparator =
          createMappedIndexComparator(0, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    copiedPropArray.close();
    return index;
  }

  /**
   * Long property through an int mapping; the mapping's int entries widen to long before the
   * property lookup.
   */
  public static IntArray createMappedIntIndex(long from,
      long to,
      IntArray mapping,
      LongProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), mapping.length());
    IntArray index = createIntIndex(to - from, structureFactory);
    SorterHelper.sequentialSort(index, createMappedIndexComparator(from, mapping::get, property, index::get, ordering));
    return index;
  }

  /**
   * From here on the results are LongArray, so neither indexes nor ids are limited to the int
   * range.
   */
  public static LongArray createLongIndex(FloatProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndex(property, ordering, false, structureFactory);
  }

  public static LongArray createLongIndex(FloatProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    // No narrowing is needed here, because the range bounds are long.
    return createLongIndex(0, property.size(), property, ordering, useParallelSort, structureFactory);
  }

  public static LongArray createLongIndex(long from,
      long to,
      FloatProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndex(from, to, property, ordering, false, structureFactory);
  }

  /**
   * Works like the int range variant with long offsets: from 10, to 13, values 5.0, 1.0, 3.0
   * ascending gives [1, 2, 0] relative to 10.
   */
  public static LongArray createLongIndex(long from,
      long to,
      FloatProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), to - from);
    LongArray index = null;
    if (useParallelSort) {
      // The long identity index is filled in parallel with ForEachLong, so its length is not cut
      // to int.
      index = createLongIndexParallel(to - from, structureFactory);
      FloatArray copiedPropArray = copyFloatPropertyArrayParallel(from, to, property, structureFactory);

      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);

      copiedPropArray.close();
    } else {
      index = createLongIndex(to - from, structureFactory);
      GenericComparator comparator =
          createMappedIndexComparator(from, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    return index;
  }

  public static LongArray createLongIndexFromCollection(EdgeCollection collection,
      FloatProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndexFromCollection(collection, property, ordering, false, structureFactory);
  }

  /**
   * Entries are edge ids kept at full long width. Example: edges 30, 12, 55 with values 2.0, 9.0,
   * 1.0 descending gives [12, 30, 55].
   */
  public static LongArray createLongIndexFromCollection(EdgeCollection collection,
      FloatProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    LongArray index;
    checkBoundaries(0, collection.size(), property.size(), collection.size());
    index = structureFactory.allocateLongArray(collection.size(), Initialize.NO_INIT);
    FloatArray copiedPropArray = structureFactory.allocateFloatArray(collection.size(), Initialize.NO_INIT);
    int i = 0;
    // The position counter i is an int, while the edge ids written at those positions are long.
    for (EdgeIterator iterator = collection.iterator(); iterator.hasNext(); i++) {
      // The edge iterator must implement PrimitiveIterator.OfLong for this cast to succeed.
      long iteratorValue = ((PrimitiveIterator.OfLong) iterator).next();
      index.set(i, iteratorValue);
      copiedPropArray.set(i, property.get(iteratorValue));
    }
    if (useParallelSort) {
      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);
    } else {
      // Offset 0 and identity mapping make the comparator read the property at the edge id stored
      // in index.
      GenericComparator comparator =
          createMappedIndexComparator(0, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    copiedPropArray.close();
    return index;
  }

  /**
   * Long mapping counterpart: position p compares property[mapping[from + index[p]]] with all
   * values kept as long.
   */
  public static LongArray createMappedLongIndex(long from,
      long to,
      LongArray mapping,
      FloatProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), mapping.length());
    LongArray index = createLongIndex(to - from, structureFactory);
    SorterHelper.sequentialSort(index, createMappedIndexComparator(from, mapping::get, property, index::get, ordering));
    return index;
  }

  public static LongArray createLongIndex(DoubleProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndex(property, ordering, false, structureFactory);
  }

  public static LongArray createLongIndex(DoubleProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    return createLongIndex(0, property.size(), property, ordering, useParallelSort, structureFactory);
  }

  public static LongArray createLongIndex(long from,
      long to,
      DoubleProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndex(from, to, property, ordering, false, structureFactory);
  }

  /**
   * Double values with long offsets; otherwise identical to the float long-index variant.
   */
  public static LongArray createLongIndex(long from,
      long to,
      DoubleProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), to - from);
    LongArray index = null;
    if (useParallelSort) {
      index = createLongIndexParallel(to - from, structureFactory);
      DoubleArray copiedPropArray = copyDoublePropertyArrayParallel(from, to, property, structureFactory);

      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);

      copiedPropArray.close();
    } else {
      index = createLongIndex(to - from, structureFactory);
      GenericComparator comparator =
          createMappedIndexComparator(from, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    return index;
  }

  public static LongArray createLongIndexFromCollection(EdgeCollection collection,
      DoubleProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndexFromCollection(collection, property, ordering, false, structureFactory);
  }

  /**
   * Edge collection flow with double values copied beside the edge ids.
   */
  public static LongArray createLongIndexFromCollection(EdgeCollection collection,
      DoubleProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    LongArray index;
    checkBoundaries(0, collection.size(), property.size(), collection.size());
    index = structureFactory.allocateLongArray(collection.size(), Initialize.NO_INIT);
    DoubleArray copiedPropArray = structureFactory.allocateDoubleArray(collection.size(), Initialize.NO_INIT);
    int i = 0;
    for (EdgeIterator iterator = collection.iterator(); iterator.hasNext(); i++) {
      long iteratorValue = ((PrimitiveIterator.OfLong) iterator).next();
      index.set(i, iteratorValue);
      copiedPropArray.set(i, property.get(iteratorValue));
    }
    if (useParallelSort) {
      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);
    } else {
      GenericComparator comparator =
          createMappedIndexComparator(0, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    copiedPropArray.close();
    return index;
  }

  /**
   * Mapped long index over a double property; it is always sorted sequentially.
   */
  public static LongArray createMappedLongIndex(long from,
      long to,
      LongArray mapping,
      DoubleProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), mapping.length());
    LongArray index = createLongIndex(to - from, structureFactory);
    SorterHelper.sequentialSort(index, createMappedIndexComparator(from, mapping::get, property, index::get, ordering));
    return index;
  }

  public static LongArray createLongIndex(IntegerProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndex(property, ordering, false, structureFactory);
  }

  public static LongArray createLongIndex(IntegerProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    return createLongIndex(0, property.size(), property, ordering, useParallelSort, structureFactory);
  }

  public static LongArray createLongIndex(long from,
      long to,
      IntegerProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndex(from, to, property, ordering, false, structureFactory);
  }

  /**
   * Integer values, long result: the copy stays an IntArray while the index is a LongArray.
   */
  public static LongArray createLongIndex(long from,
      long to,
      IntegerProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), to - from);
    LongArray index = null;
    if (useParallelSort) {
      index = createLongIndexParallel(to - from, structureFactory);
      IntArray copiedPropArray = copyIntegerPropertyArrayParallel(from, to, property, structureFactory);

      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);

      copiedPropArray.close();
    } else {
      index = createLongIndex(to - from, structureFactory);
      GenericComparator comparator =
          createMappedIndexComparator(from, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    return index;
  }

  public static LongArray createLongIndexFromCollection(EdgeCollection collection,
      IntegerProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndexFromCollection(collection, property, ordering, false, structureFactory);
  }

  /**
   * Edge collection flow; the int values are gathered into an IntArray.
   */
  public static LongArray createLongIndexFromCollection(EdgeCollection collection,
      IntegerProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    LongArray index;
    checkBoundaries(0, collection.size(), property.size(), collection.size());
    index = structureFactory.allocateLongArray(collection.size(), Initialize.NO_INIT);
    IntArray copiedPropArray = structureFactory.allocateIntArray(collection.size(), Initialize.NO_INIT);
    int i = 0;
    for (EdgeIterator iterator = collection.iterator(); iterator.hasNext(); i++) {
      long iteratorValue = ((PrimitiveIterator.OfLong) iterator).next();
      index.set(i, iteratorValue);
      copiedPropArray.set(i, property.get(iteratorValue));
    }
    if (useParallelSort) {
      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);
    } else {
      GenericComparator comparator =
          createMappedIndexComparator(0, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    copiedPropArray.close();
    return index;
  }

  /**
   * Integer property reached through a long mapping, compared with Integer.compare.
   */
  public static LongArray createMappedLongIndex(long from,
      long to,
      LongArray mapping,
      IntegerProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), mapping.length());
    LongArray index = createLongIndex(to - from, structureFactory);
    SorterHelper.sequentialSort(index, createMappedIndexComparator(from, mapping::get, property, index::get, ordering));
    return index;
  }

  public static LongArray createLongIndex(BooleanProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndex(property, ordering, false, structureFactory);
  }

  public static LongArray createLongIndex(BooleanProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    return createLongIndex(0, property.size(), property, ordering, useParallelSort, structureFactory);
  }

  public static LongArray createLongIndex(long from,
      long to,
      BooleanProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndex(from, to, property, ordering, false, structureFactory);
  }

  /**
   * Boolean values with a long index; false sorts before true when ascending.
   */
  public static LongArray createLongIndex(long from,
      long to,
      BooleanProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), to - from);
    LongArray index = null;
    if (useParallelSort) {
      index = createLongIndexParallel(to - from, structureFactory);
      BooleanArray copiedPropArray = copyBooleanPropertyArrayParallel(from, to, property, structureFactory);

      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);

      copiedPropArray.close();
    } else {
      index = createLongIndex(to - from, structureFactory);
      GenericComparator comparator =
          createMappedIndexComparator(from, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    return index;
  }

  public static LongArray createLongIndexFromCollection(EdgeCollection collection,
      BooleanProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndexFromCollection(collection, property, ordering, false, structureFactory);
  }

  /**
   * Edge collection flow with boolean values held in a BooleanArray.
   */
  public static LongArray createLongIndexFromCollection(EdgeCollection collection,
      BooleanProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    LongArray index;
    checkBoundaries(0, collection.size(), property.size(), collection.size());
    index = structureFactory.allocateLongArray(collection.size(), Initialize.NO_INIT);
    BooleanArray copiedPropArray = structureFactory.allocateBooleanArray(collection.size(), Initialize.NO_INIT);
    int i = 0;
    for (EdgeIterator iterator = collection.iterator(); iterator.hasNext(); i++) {
      long iteratorValue = ((PrimitiveIterator.OfLong) iterator).next();
      index.set(i, iteratorValue);
      copiedPropArray.set(i, property.get(iteratorValue));
    }
    if (useParallelSort) {
      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);
    } else {
      GenericComparator comparator =
          createMappedIndexComparator(0, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    copiedPropArray.close();
    return index;
  }

  /**
   * Boolean mapped long index; only two key values exist, so most of the order among ties comes
   * from the sort itself.
   */
  public static LongArray createMappedLongIndex(long from,
      long to,
      LongArray mapping,
      BooleanProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), mapping.length());
    LongArray index = createLongIndex(to - from, structureFactory);
    SorterHelper.sequentialSort(index, createMappedIndexComparator(from, mapping::get, property, index::get, ordering));
    return index;
  }

  public static LongArray createLongIndex(LongProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndex(property, ordering, false, structureFactory);
  }

  public static LongArray createLongIndex(LongProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    return createLongIndex(0, property.size(), property, ordering, useParallelSort, structureFactory);
  }

  public static LongArray createLongIndex(long from,
      long to,
      LongProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndex(from, to, property, ordering, false, structureFactory);
  }

  /**
   * Long values with a long index; the copy and the index are both LongArray but play different
   * roles.
   */
  public static LongArray createLongIndex(long from,
      long to,
      LongProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), to - from);
    LongArray index = null;
    if (useParallelSort) {
      index = createLongIndexParallel(to - from, structureFactory);
      LongArray copiedPropArray = copyLongPropertyArrayParallel(from, to, property, structureFactory);

      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);

      copiedPropArray.close();
    } else {
      index = createLongIndex(to - from, structureFactory);
      GenericComparator comparator =
          createMappedIndexComparator(from, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    return index;
  }

  public static LongArray createLongIndexFromCollection(EdgeCollection collection,
      LongProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    return createLongIndexFromCollection(collection, property, ordering, false, structureFactory);
  }

  /**
   * Edge collection flow where both the ids and the values are long.
   */
  public static LongArray createLongIndexFromCollection(EdgeCollection collection,
      LongProperty property,
      Ordering ordering,
      boolean useParallelSort,
      DataStructureFactory structureFactory) {
    LongArray index;
    checkBoundaries(0, collection.size(), property.size(), collection.size());
    index = structureFactory.allocateLongArray(collection.size(), Initialize.NO_INIT);
    LongArray copiedPropArray = structureFactory.allocateLongArray(collection.size(), Initialize.NO_INIT);
    int i = 0;
    for (EdgeIterator iterator = collection.iterator(); iterator.hasNext(); i++) {
      long iteratorValue = ((PrimitiveIterator.OfLong) iterator).next();
      index.set(i, iteratorValue);
      copiedPropArray.set(i, property.get(iteratorValue));
    }
    if (useParallelSort) {
      TwoArraySorter.parallelSortTwoArrays(copiedPropArray, index, ordering == Ordering.ASCENDING);
    } else {
      GenericComparator comparator =
          createMappedIndexComparator(0, LongUnaryOperator.identity(), property, index::get, ordering);
      SorterHelper.sequentialSort(index, comparator);
    }
    copiedPropArray.close();
    return index;
  }

  /**
   * Long property through a long mapping, compared with Long.compare.
   */
  public static LongArray createMappedLongIndex(long from,
      long to,
      LongArray mapping,
      LongProperty property,
      Ordering ordering,
      DataStructureFactory structureFactory) {
    checkBoundaries(from, to, property.size(), mapping.length());
    LongArray index = createLongIndex(to - from, structureFactory);
    SorterHelper.sequentialSort(index, createMappedIndexComparator(from, mapping::get, property, index::get, ordering));
    return index;
  }

  /**
   * Whole-property shortcut that copies the range 0..size.
   */
  private static FloatArray copyFloatPropertyArrayParallel(final FloatProperty property,
      DataStructureFactory structureFactory) {
    return copyFloatPropertyArrayParallel(0, property.size(), property, structureFactory);
  }

  /**
   * Copies property values from..to-1 into a new array at positions 0..to-from-1, so position k
   * holds the value of property index from + k. Only those positions receive values; the
   * allocation is NO_INIT.
   */
  private static FloatArray copyFloatPropertyArrayParallel(final long from,
      final long to,
      final FloatProperty property,
      DataStructureFactory structureFactory) {
    final FloatArray propArray = structureFactory.allocateFloatArray(property.size(), Initialize.NO_INIT);
    // Parallel.foreach hands sub-ranges to doSegment. Each source index i goes to its own slot i -
    // this.from, so segments that do not overlap never write the same slot.
    Parallel.foreach(new ThreadPool.ForEachLong(from, to, null) {

      @Override
      public void doSegment(long from, long to) {
        for (long i = from; i < to; i++) {
          // The parameter from shadows the field of the same name, so this.from is needed to reach
          // the task's field; plain from would subtract the segment start and send every segment
          // to slot 0 onward.
          propArray.set(i - this.from, property.get(i));
        }
      }
    });
    return propArray;
  }

  private static DoubleArray copyDoublePropertyArrayParallel(final DoubleProperty property,
      DataStructureFactory structureFactory) {
    return copyDoublePropertyArrayParallel(0, property.size(), property, structureFactory);
  }

  /**
   * Double counterpart of the float copy, with the same shifted layout.
   */
  private static DoubleArray copyDoublePropertyArrayParallel(final long from,
      final long to,
      final DoubleProperty property,
      DataStructureFactory structureFactory) {
    final DoubleArray propArray = structureFactory.allocateDoubleArray(property.size(), Initialize.NO_INIT);
    Parallel.foreach(new ThreadPool.ForEachLong(from, to, null) {

      @Override
      public void doSegment(long from, long to) {
        for (long i = from; i < to; i++) {
          // this.from again names the task's field, not the shadowing segment parameter.
          propArray.set(i - this.from, property.get(i));
        }
      }
    });
    return propArray;
  }

  private static IntArray copyIntegerPropertyArrayParallel(final IntegerProperty property,
      DataStructureFactory structureFactory) {
    return copyIntegerPropertyArrayParallel(0, property.size(), property, structureFactory);
  }

  /**
   * Integer counterpart of the float copy.
   */
  private static IntArray copyIntegerPropertyArrayParallel(final long from,
      final long to,
      final IntegerProperty property,
      DataStructureFactory structureFactory) {
    final IntArray propArray = structureFactory.allocateIntArray(property.size(), Initialize.NO_INIT);
    Parallel.foreach(new ThreadPool.ForEachLong(from, to, null) {

      @Override
      public void doSegment(long from, long to) {
        for (long i = from; i < to; i++) {
          // Writes at i - this.from; the segment's own from parameter is only the loop start.
          propArray.set(i - this.from, property.get(i));
        }
      }
    });
    return propArray;
  }

  private static BooleanArray copyBooleanPropertyArrayParallel(final BooleanProperty property,
      DataStructureFactory structureFactory) {
    return copyBooleanPropertyArrayParallel(0, property.size(), property, structureFactory);
  }

  /**
   * Boolean counterpart of the float copy.
   */
  private static BooleanArray copyBooleanPropertyArrayParallel(final long from,
      final long to,
      final BooleanProperty property,
      DataStructureFactory structureFactory) {
    final BooleanArray propArray = structureFactory.allocateBooleanArray(property.size(), Initialize.NO_INIT);
    Parallel.foreach(new ThreadPool.ForEachLong(from, to, null) {

      @Override
      public void doSegment(long from, long to) {
        for (long i = from; i < to; i++) {
          // Each source index maps to a distinct slot, so the segments need no locking among
          // themselves.
          propArray.set(i - this.from, property.get(i));
        }
      }
    });
    return propArray;
  }

  private static LongArray copyLongPropertyArrayParallel(final LongProperty property,
      DataStructureFactory structureFactory) {
    return copyLongPropertyArrayParallel(0, property.size(), property, structureFactory);
  }

  /**
   * Long counterpart of the float copy.
   */
  private static LongArray copyLongPropertyArrayParallel(final long from,
      final long to,
      final LongProperty property,
      DataStructureFactory structureFactory) {
    final LongArray propArray = structureFactory.allocateLongArray(property.size(), Initialize.NO_INIT);
    Parallel.foreach(new ThreadPool.ForEachLong(from, to, null) {

      @Override
      public void doSegment(long from, long to) {
        for (long i = from; i < to; i++) {
          // The shift by this.from makes the copy start at position 0 whatever the range start.
          propArray.set(i - this.from, property.get(i));
        }
      }
    });
    return propArray;
  }

  /**
   * Fills an identity permutation 0..size-1 sequentially; the sorters only reorder it. The int
   * loop counter compares against a long length, so the array must not exceed Integer.MAX_VALUE
   * entries.
   */
  private static IntArray createIntIndex(long size, DataStructureFactory structureFactory) {
    IntArray index = structureFactory.allocateIntArray(size, Initialize.NO_INIT);
    for (int i = 0; i < index.length(); i++) {
      index.set(i, i);
    }
    return index;
  }

  /**
   * Long identity permutation, filled sequentially with a long counter.
   */
  private static LongArray createLongIndex(long size, DataStructureFactory structureFactory) {
    LongArray index = structureFactory.allocateLongArray(size, Initialize.NO_INIT);
    for (long i = 0; i < index.length(); i++) {
      index.set(i, i);
    }
    return index;
  }

  /**
   * Parallel identity fill. The length is narrowed to int for ForEachInt, so it must fit in an
   * int.
   */
  private static IntArray createIntIndexParallel(long size, DataStructureFactory structureFactory) {
    final IntArray index = structureFactory.allocateIntArray(size, Initialize.NO_INIT);
    Parallel.foreach(new ThreadPool.ForEachInt((int)index.length()) {

      @Override
      public void doSegment(int from, int to) {
        for (int i = from; i < to; i++) {
          // Each slot is written only by the segment that owns it, with its own position as the
          // value.
          index.set(i, i);
        }
      }
    });
    return index;
  }

  /**
   * Parallel long identity fill over the full long length.
   */
  private static LongArray createLongIndexParallel(long size, DataStructureFactory structureFactory) {
    final LongArray index = structureFactory.allocateLongArray(size, Initialize.NO_INIT);
    Parallel.foreach(new ThreadPool.ForEachLong(index.length()) {

      @Override
      public void doSegment(long from, long to) {
        for (long i = from; i < to; i++) {
          index.set(i, i);
        }
      }
    });
    return index;
  }

  /**
   * Builds a comparator over positions a and b of index: each side becomes prop[mapping(offset +
   * index[a])]. Range variants pass their from as offset with an identity mapping, collection
   * variants pass 0 and identity, and mapped variants pass from with the mapping array's get.
   */
  private static GenericComparator createMappedIndexComparator(final long offset,
      final LongUnaryOperator mapping,
      final FloatProperty prop,
      final LongUnaryOperator index,
      final Ordering ordering) {
    if (ordering == Ordering.ASCENDING) {
      // Float.compare puts -0.0 before 0.0 and NaN after every other value, so NaN entries end up
      // last ascending and first descending.
      return (a, b) -> Float.compare(prop.get(mapping.applyAsLong(offset + index.applyAsLong(a))), prop
          .get(mapping.applyAsLong(offset + index.applyAsLong(b))));
    }
    // Descending is obtained by swapping a and b. Example: values 1.0 at a and 3.0 at b compare as
    // 3.0 against 1.0, giving a positive result, so a sorts after b.
    return (a, b) -> Float.compare(prop.get(mapping.applyAsLong(offset + index.applyAsLong(b))), prop
        .get(mapping.applyAsLong(offset + index.applyAsLong(a))));
  }

  private static GenericComparator createMappedIndexComparator(final long offset,
      final LongUnaryOperator mapping,
      final DoubleProperty prop,
      final LongUnaryOperator index,
      final Ordering ordering) {
    if (ordering == Ordering.ASCENDING) {
      // Double.compare gives NaN and signed zeros the same ordering as Float.compare.
      return (a, b) -> Double.compare(prop.get(mapping.applyAsLong(offset + index.applyAsLong(a))), prop
          .get(mapping.applyAsLong(offset + index.applyAsLong(b))));
    }
    // Swapped arguments turn the ascending comparison into a descending one.
    return (a, b) -> Double.compare(prop.get(mapping.applyAsLong(offset + index.applyAsLong(b))), prop
        .get(mapping.applyAsLong(offset + index.applyAsLong(a))));
  }

  private static GenericComparator createMappedIndexComparator(final long offset,
      final LongUnaryOperator mapping,
      final IntegerProperty prop,
      final LongUnaryOperator index,
      final Ordering ordering) {
    if (ordering == Ordering.ASCENDING) {
      // Integer.compare avoids the overflow that a subtraction would hit, for example
      // Integer.MIN_VALUE against 1.
      return (a, b) -> Integer.compare(prop.get(mapping.applyAsLong(offset + index.applyAsLong(a))), prop
          .get(mapping.applyAsLong(offset + index.applyAsLong(b))));
    }
    // Descending integer order comes from swapping the operands.
    return (a, b) -> Integer.compare(prop.get(mapping.applyAsLong(offset + index.applyAsLong(b))), prop
        .get(mapping.applyAsLong(offset + index.applyAsLong(a))));
  }

  private static GenericComparator createMappedIndexComparator(final long offset,
      final LongUnaryOperator mapping,
      final BooleanProperty prop,
      final LongUnaryOperator index,
      final Ordering ordering) {
    if (ordering == Ordering.ASCENDING) {
      // Boolean.compare orders false before true.
      return (a, b) -> Boolean.compare(prop.get(mapping.applyAsLong(offset + index.applyAsLong(a))), prop
          .get(mapping.applyAsLong(offset + index.applyAsLong(b))));
    }
    // Swapped operands put true before false.
    return (a, b) -> Boolean.compare(prop.get(mapping.applyAsLong(offset + index.applyAsLong(b))), prop
        .get(mapping.applyAsLong(offset + index.applyAsLong(a))));
  }

  private static GenericComparator createMappedIndexComparator(final long offset,
      final LongUnaryOperator mapping,
      final LongProperty prop,
      final LongUnaryOperator index,
      final Ordering ordering) {
    if (ordering == Ordering.ASCENDING) {
      // Long.compare gives a correct sign across the full signed long range.
      return (a, b) -> Long.compare(prop.get(mapping.applyAsLong(offset + index.applyAsLong(a))), prop
          .get(mapping.applyAsLong(offset + index.applyAsLong(b))));
    }
    // Descending long order comes from swapping the operands.
    return (a, b) -> Long.compare(prop.get(mapping.applyAsLong(offset + index.applyAsLong(b))), prop
        .get(mapping.applyAsLong(offset + index.applyAsLong(a))));
  }

  /**
   * Enforces 0 <= from <= to <= property size. It also requires that the range length fits the
   * mapping size.
   */
  private static void checkBoundaries(long from, long to, long propertySize, long mappingSize) {
    // An empty range with from equal to to is accepted; a negative start or a reversed range is
    // rejected.
    if (from < 0 || to < from) {
      throw new IllegalArgumentException("from: " + from + " to: " + to);
    }
    // With propertySize 100, the range 0..100 passes and 0..101 or 3..101 fails.
    if (to > propertySize) {
      throw new IllegalArgumentException("from: " + from + " to: " + to + " property size: " + propertySize);
    }
    // For the range callers mappingSize is to - from, so this check can fail only for the mapped
    // variants, whose range may not be longer than the mapping array.
    if (to - from > mappingSize) {
      throw new IllegalArgumentException("from: " + from + " to: " + to + " mapping size: " + mappingSize);
    }
  }
}
