/*
 * Sorts a key array and a parallel mapping array together by key, for every pairing of short, int,
 * double, float, long, boolean or byte keys with int or long mappings, on both plain Java arrays
 * and the runtime's big array types. Each parallel method builds a comparator over the keys alone
 * and a swapper over both arrays, optionally adds aux buffers the size of the sorted range with
 * setters that copy entries between originals and buffers, packs all of it into a
 * GenericSorterContext and hands that to GenericSorter.parallelMergeSort. The big-array range
 * overloads allocate their buffers through the data structure factory, delegate to an overload
 * that takes caller-supplied buffers, and close the buffers once the sort returns. The sequential
 * methods build no buffers or context and pass the swapper and comparator straight to
 * GenericSorter.quickSort. Nothing is returned; the given arrays themselves are reordered over the
 * requested range.
 */
package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.BigSwapper;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.ByteArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.ShortArray;
import oracle.pgx.runtime.util.sorting.GenericSorterContext.Setter;

/**
 * Has no fields, so every method works only on the arrays, bounds and direction flag it is handed.
 */
public class TwoArraySorter {

  /**
   * Private so the class cannot be instantiated from outside; it is used only through its static
   * methods.
   */
  private TwoArraySorter() {
  }

  /**
   * The end bound is mapping.length, not keys.length, so keys must hold at least as many entries
   * as mapping; with a mapping of 8 and keys of 10, only positions 0 to 7 are sorted and keys[8]
   * and keys[9] are outside the range.
   */
  public static void parallelSortTwoArrays(short[] keys, int[] mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length, ascending);
  }

  /**
   * Sorts the half-open range [from, to) by key value. The comparator is built from keys only, so
   * mapping values never influence the order; they just travel with their keys.
   */
  public static void parallelSortTwoArrays(short[] keys, int[] mapping, int from, int to, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(from, to);
    // The buffers cover only the sorted range, not the whole array: from = 10, to = 30 gives size
    // 20.
    final int size = to - from;
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // When requiresAuxArrays is false, both setters and compAux stay null and reach the context
    // that way; only compOrig and the swapper are built.
    if (requiresAuxArrays) {
      // Plain heap arrays, so unlike the big-array overloads there is nothing to close afterwards.
      short[] auxKeys = new short[size];
      int[] auxMapping = new int[size];
      // Source arrays come first and destination second; the next call reverses the roles, which
      // gives the merge a copy path in each direction between the originals and the buffers.
      fromOrigToAux = ShortArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = ShortArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      // Uses the same ascending flag as compOrig so keys compare the same way whichever pair of
      // arrays currently holds them.
      compAux = ShortArrayComparator.getComparator(auxKeys, ascending);
    }

    // Needed with or without buffers, so it is built outside the branch; ascending false reverses
    // the key order.
    GenericComparator compOrig = ShortArrayComparator.getComparator(keys, ascending);
    // Takes both keys and mapping, so an exchange during the sort can move each key together with
    // its mapping entry.
    BigSwapper swapper = ShortArraySwapper.getSwapper(keys, mapping);

    // Argument order is the original-to-aux setter, the aux-to-original setter, the swapper, then
    // the original and aux comparators; swapping the two setters or the two comparators would
    // still compile, since each pair shares a type.
    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // The only step that reorders data; everything above just assembles the context it runs on.
    GenericSorter.parallelMergeSort(context, from, to);
  }

  /**
   * The end bound is mapping.length(), a long, so these big-array forms accept ranges past the int
   * limit that the int[] forms cannot express.
   */
  public static void parallelSortTwoArrays(ShortArray keys, IntArray mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length(), ascending);
  }

  /**
   * Allocates buffers only when GenericSorter.requiresAuxArrays asks for them, lends them to the
   * explicit-buffer overload, then closes them; a caller already holding buffers can call that
   * overload directly instead.
   */
  public static void parallelSortTwoArrays(ShortArray keys, IntArray mapping, long begin, long end, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(begin, end);
    // size is a long: begin = 0 and end = 3_000_000_000L give 3_000_000_000, more than any Java
    // array can hold.
    final long size = end - begin;
    IntArray auxMapping = null;
    ShortArray auxKeys = null;
    if (requiresAuxArrays) {
      // NO_INIT skips any initial fill, so nothing may rely on the buffer's starting contents.
      auxMapping = DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(size, Initialize.NO_INIT);
      auxKeys = DataStructureFactoryUtils.getDataStructureFactory().allocateShortArray(size, Initialize.NO_INIT);
    }

    // With null buffers the delegate builds no setters and no aux comparator, the same outcome as
    // the int[] forms when no buffers are required.
    parallelSortTwoArrays(keys, mapping, auxKeys, auxMapping, begin, end, ascending);

    // Runs whether or not buffers were allocated, so both references can be null here; it is
    // reached only when the sort returns without throwing.
    AutoCloseableHelper.closeAll(auxKeys, auxMapping);
  }

  /**
   * Takes caller-owned buffers and does not close them. Only auxKeys is tested for null, so a
   * non-null auxKeys needs a non-null auxMapping as well; the allocating overload supplies both
   * with end - begin entries.
   */
  public static void parallelSortTwoArrays(ShortArray keys, IntArray mapping, ShortArray auxKeys, IntArray auxMapping,
      long begin, long end, boolean ascending) {

    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // Null auxKeys means sorting without buffers: both setters and compAux remain null.
    if (auxKeys != null) {
      fromOrigToAux = ShortArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = ShortArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = ShortArrayComparator.getComparator(auxKeys, ascending);
    }
    // compOrig and the swapper are needed in both cases, so they are built outside the branch.
    GenericComparator compOrig = ShortArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = ShortArraySwapper.getSwapper(keys, mapping);

    // Same argument order as in the int[] form: two setters, the swapper, then the original and
    // aux comparators.
    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // begin and end are passed through unchanged as long bounds.
    GenericSorter.parallelMergeSort(context, begin, end);
  }

  /**
   * Same whole-range rule as the short[] form: the end bound comes from mapping, so keys must be
   * at least as long.
   */
  public static void parallelSortTwoArrays(int[] keys, int[] mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length, ascending);
  }

  /**
   * With int keys and an int mapping, the key and mapping buffers are both int[], so only argument
   * order tells them apart in the setter calls below.
   */
  public static void parallelSortTwoArrays(int[] keys, int[] mapping, int from, int to, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(from, to);
    final int size = to - from;
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    if (requiresAuxArrays) {
      // Each buffer holds to - from entries, e.g. 5 for from = 2, to = 7.
      int[] auxKeys = new int[size];
      int[] auxMapping = new int[size];
      // Keys are passed before mapping in each pair; reversing them would make the sort order by
      // mapping values instead.
      fromOrigToAux = IntArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = IntArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = IntArrayComparator.getComparator(auxKeys, ascending);
    }

    // Compares the int keys only; ascending false flips the direction.
    GenericComparator compOrig = IntArrayComparator.getComparator(keys, ascending);
    // Built over both arrays so each swap keeps a key and its mapping entry aligned.
    BigSwapper swapper = IntArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // Sorts [from, to) in place on keys and mapping.
    GenericSorter.parallelMergeSort(context, from, to);
  }

  /**
   * Delegates with begin 0 and end mapping.length().
   */
  public static void parallelSortTwoArrays(IntArray keys, IntArray mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length(), ascending);
  }

  /**
   * Two IntArray buffers of end - begin entries are allocated when required, used for the sort,
   * then closed.
   */
  public static void parallelSortTwoArrays(IntArray keys, IntArray mapping, long begin, long end, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(begin, end);
    final long size = end - begin;
    IntArray auxMapping = null;
    IntArray auxKeys = null;
    if (requiresAuxArrays) {
      // Both buffers come from the same factory returned by DataStructureFactoryUtils.
      auxMapping = DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(size, Initialize.NO_INIT);
      auxKeys = DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(size, Initialize.NO_INIT);
    }

    // Both buffers are null when requiresAuxArrays returned false, which makes the delegate sort
    // without them.
    parallelSortTwoArrays(keys, mapping, auxKeys, auxMapping, begin, end, ascending);

    // Closes only the buffers made here; keys and mapping belong to the caller and stay open.
    AutoCloseableHelper.closeAll(auxKeys, auxMapping);
  }

  /**
   * Caller-owned buffers are used as given and not closed; a non-null auxKeys needs a matching
   * auxMapping, since only auxKeys is checked.
   */
  public static void parallelSortTwoArrays(IntArray keys, IntArray mapping, IntArray auxKeys, IntArray auxMapping,
      long begin, long end, boolean ascending) {
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // Same null test as the other explicit-buffer overloads: buffers are used only when auxKeys is
    // present.
    if (auxKeys != null) {
      fromOrigToAux = IntArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = IntArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = IntArrayComparator.getComparator(auxKeys, ascending);
    }
    // Built regardless of buffers, as in every parallel overload.
    GenericComparator compOrig = IntArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = IntArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // begin and end go through unchanged.
    GenericSorter.parallelMergeSort(context, begin, end);
  }

  /**
   * The end bound again comes from mapping.length, so keys must be at least that long.
   */
  public static void parallelSortTwoArrays(double[] keys, int[] mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length, ascending);
  }

  /**
   * double keys with an int mapping; the key ordering for each value, including any special double
   * values, is decided by DoubleArrayComparator.
   */
  public static void parallelSortTwoArrays(double[] keys, int[] mapping, int from, int to, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(from, to);
    final int size = to - from;
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    if (requiresAuxArrays) {
      // The double buffer and the int buffer both hold to - from entries.
      double[] auxKeys = new double[size];
      int[] auxMapping = new int[size];
      fromOrigToAux = DoubleArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      // Reverse-direction setter: aux buffers as source, the original arrays as destination.
      fromAuxToOrig = DoubleArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = DoubleArrayComparator.getComparator(auxKeys, ascending);
    }

    // Compares only the double keys; mapping values never take part.
    GenericComparator compOrig = DoubleArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = DoubleArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // Sorts the range [from, to) of both arrays.
    GenericSorter.parallelMergeSort(context, from, to);
  }

  /**
   * Delegates with begin 0 and end mapping.length(), a long.
   */
  public static void parallelSortTwoArrays(DoubleArray keys, IntArray mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length(), ascending);
  }

  /**
   * Allocates a DoubleArray and an IntArray of end - begin entries when buffers are needed, sorts,
   * then closes them.
   */
  public static void parallelSortTwoArrays(DoubleArray keys, IntArray mapping, long begin, long end,
      boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(begin, end);
    final long size = end - begin;
    IntArray auxMapping = null;
    DoubleArray auxKeys = null;
    if (requiresAuxArrays) {
      // NO_INIT: the buffer's starting contents are not filled in advance.
      auxMapping = DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(size, Initialize.NO_INIT);
      auxKeys = DataStructureFactoryUtils.getDataStructureFactory().allocateDoubleArray(size, Initialize.NO_INIT);
    }

    // Null buffers here make the delegate skip setters and the aux comparator.
    parallelSortTwoArrays(keys, mapping, auxKeys, auxMapping, begin, end, ascending);

    // Not in a finally block, so this close is reached only after the sort returns normally.
    AutoCloseableHelper.closeAll(auxKeys, auxMapping);
  }

  /**
   * Explicit-buffer form for double keys; it does not take ownership of auxKeys or auxMapping.
   */
  public static void parallelSortTwoArrays(DoubleArray keys, IntArray mapping, DoubleArray auxKeys, IntArray auxMapping,
      long begin, long end, boolean ascending) {
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // auxMapping is not checked separately, so it must be non-null whenever auxKeys is.
    if (auxKeys != null) {
      fromOrigToAux = DoubleArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = DoubleArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = DoubleArrayComparator.getComparator(auxKeys, ascending);
    }
    // Direction comes from ascending, shared with compAux when buffers exist.
    GenericComparator compOrig = DoubleArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = DoubleArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // begin and end are long, so ranges beyond the int limit are allowed here.
    GenericSorter.parallelMergeSort(context, begin, end);
  }

  /**
   * Whole-range form for float keys; the end bound is mapping.length.
   */
  public static void parallelSortTwoArrays(float[] keys, int[] mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length, ascending);
  }

  /**
   * float keys with an int mapping, built the same way as the other int[] forms.
   */
  public static void parallelSortTwoArrays(float[] keys, int[] mapping, int from, int to, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(from, to);
    final int size = to - from;
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    if (requiresAuxArrays) {
      // Each buffer holds to - from entries; from = 0, to = 1_000 gives 1_000.
      float[] auxKeys = new float[size];
      int[] auxMapping = new int[size];
      fromOrigToAux = FloatArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = FloatArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = FloatArrayComparator.getComparator(auxKeys, ascending);
    }

    // Compares only the float keys; ascending false reverses the order.
    GenericComparator compOrig = FloatArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = FloatArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // Reorders keys and mapping over [from, to).
    GenericSorter.parallelMergeSort(context, from, to);
  }

  /**
   * Delegates with begin 0 and end mapping.length().
   */
  public static void parallelSortTwoArrays(FloatArray keys, IntArray mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length(), ascending);
  }

  /**
   * Allocates FloatArray and IntArray buffers when requiresAuxArrays is true, sorts, then closes
   * them.
   */
  public static void parallelSortTwoArrays(FloatArray keys, IntArray mapping, long begin, long end, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(begin, end);
    final long size = end - begin;
    IntArray auxMapping = null;
    FloatArray auxKeys = null;
    if (requiresAuxArrays) {
      // The mapping buffer is an IntArray because the mapping is an IntArray, while the key buffer
      // matches the float key type.
      auxMapping = DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(size, Initialize.NO_INIT);
      auxKeys = DataStructureFactoryUtils.getDataStructureFactory().allocateFloatArray(size, Initialize.NO_INIT);
    }

    // Hands both buffers, possibly null, to the explicit-buffer overload.
    parallelSortTwoArrays(keys, mapping, auxKeys, auxMapping, begin, end, ascending);

    // Closes only the locally allocated buffers.
    AutoCloseableHelper.closeAll(auxKeys, auxMapping);
  }

  /**
   * Explicit-buffer form for float keys; the buffers stay owned by the caller.
   */
  public static void parallelSortTwoArrays(FloatArray keys, IntArray mapping, FloatArray auxKeys, IntArray auxMapping,
      long begin, long end, boolean ascending) {
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // The buffers are wired in only when auxKeys is non-null.
    if (auxKeys != null) {
      fromOrigToAux = FloatArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = FloatArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = FloatArrayComparator.getComparator(auxKeys, ascending);
    }
    // Built outside the branch since it is needed with or without buffers.
    GenericComparator compOrig = FloatArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = FloatArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    GenericSorter.parallelMergeSort(context, begin, end);
  }

  /**
   * Whole-range form for long keys; end is mapping.length.
   */
  public static void parallelSortTwoArrays(long[] keys, int[] mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length, ascending);
  }

  /**
   * long keys with an int mapping: keys and mapping now have different element types, unlike the
   * int/int form.
   */
  public static void parallelSortTwoArrays(long[] keys, int[] mapping, int from, int to, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(from, to);
    final int size = to - from;
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    if (requiresAuxArrays) {
      // A long buffer for keys and an int buffer for mapping, each to - from long.
      long[] auxKeys = new long[size];
      int[] auxMapping = new int[size];
      fromOrigToAux = LongArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = LongArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = LongArrayComparator.getComparator(auxKeys, ascending);
    }

    // Orders by the long keys only.
    GenericComparator compOrig = LongArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = LongArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // Sorts [from, to) of both arrays.
    GenericSorter.parallelMergeSort(context, from, to);
  }

  /**
   * Delegates with begin 0 and end mapping.length().
   */
  public static void parallelSortTwoArrays(LongArray keys, IntArray mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length(), ascending);
  }

  /**
   * Allocates LongArray and IntArray buffers of end - begin entries when needed, sorts, closes
   * them.
   */
  public static void parallelSortTwoArrays(LongArray keys, IntArray mapping, long begin, long end, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(begin, end);
    final long size = end - begin;
    IntArray auxMapping = null;
    LongArray auxKeys = null;
    if (requiresAuxArrays) {
      // Both buffers are skipped entirely when requiresAuxArrays is false.
      auxMapping = DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(size, Initialize.NO_INIT);
      auxKeys = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size, Initialize.NO_INIT);
    }

    // Passing null buffers makes the delegate sort without aux arrays.
    parallelSortTwoArrays(keys, mapping, auxKeys, auxMapping, begin, end, ascending);

    // Closes the buffers made by this method only.
    AutoCloseableHelper.closeAll(auxKeys, auxMapping);
  }

  /**
   * Explicit-buffer form for long keys; auxKeys decides whether buffers are used.
   */
  public static void parallelSortTwoArrays(LongArray keys, IntArray mapping, LongArray auxKeys, IntArray auxMapping,
      long begin, long end, boolean ascending) {
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // A non-null auxKeys with a null auxMapping would hand a null mapping buffer to the setters,
    // so supply both or neither.
    if (auxKeys != null) {
      fromOrigToAux = LongArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = LongArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = LongArrayComparator.getComparator(auxKeys, ascending);
    }
    GenericComparator compOrig = LongArrayComparator.getComparator(keys, ascending);
    // Built over keys and mapping so swaps keep pairs aligned.
    BigSwapper swapper = LongArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    GenericSorter.parallelMergeSort(context, begin, end);
  }

  /**
   * Whole-range form for boolean keys; end is mapping.length.
   */
  public static void parallelSortTwoArrays(boolean[] keys, int[] mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length, ascending);
  }

  /**
   * boolean keys have only two values, so a sorted range ends up as at most two runs of equal
   * keys, with the order inside each run left to the sorter.
   */
  public static void parallelSortTwoArrays(boolean[] keys, int[] mapping, int from, int to, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(from, to);
    final int size = to - from;
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    if (requiresAuxArrays) {
      // Buffers of to - from entries: a boolean array for keys and an int array for mapping.
      boolean[] auxKeys = new boolean[size];
      int[] auxMapping = new int[size];
      fromOrigToAux = BooleanArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = BooleanArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = BooleanArrayComparator.getComparator(auxKeys, ascending);
    }

    // Orders by the boolean keys; ascending chooses which value comes first.
    GenericComparator compOrig = BooleanArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = BooleanArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // Sorts [from, to) in place.
    GenericSorter.parallelMergeSort(context, from, to);
  }

  /**
   * Delegates with begin 0 and end mapping.length().
   */
  public static void parallelSortTwoArrays(BooleanArray keys, IntArray mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length(), ascending);
  }

  /**
   * Allocates BooleanArray and IntArray buffers of end - begin entries when required.
   */
  public static void parallelSortTwoArrays(BooleanArray keys, IntArray mapping, long begin, long end,
      boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(begin, end);
    final long size = end - begin;
    IntArray auxMapping = null;
    BooleanArray auxKeys = null;
    if (requiresAuxArrays) {
      auxMapping = DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(size, Initialize.NO_INIT);
      // Allocated with NO_INIT like every other aux buffer in this class.
      auxKeys = DataStructureFactoryUtils.getDataStructureFactory().allocateBooleanArray(size, Initialize.NO_INIT);
    }

    // Delegates to the explicit-buffer overload with the buffers or nulls.
    parallelSortTwoArrays(keys, mapping, auxKeys, auxMapping, begin, end, ascending);

    // Closes the buffers after the sort returns.
    AutoCloseableHelper.closeAll(auxKeys, auxMapping);
  }

  /**
   * Explicit-buffer form for boolean keys; it neither allocates nor closes buffers.
   */
  public static void parallelSortTwoArrays(BooleanArray keys, IntArray mapping, BooleanArray auxKeys, IntArray auxMapping,
      long begin, long end, boolean ascending) {
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // Buffers are used only when auxKeys is non-null.
    if (auxKeys != null) {
      fromOrigToAux = BooleanArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = BooleanArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = BooleanArrayComparator.getComparator(auxKeys, ascending);
    }
    // Always needed, so built outside the branch.
    GenericComparator compOrig = BooleanArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = BooleanArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    GenericSorter.parallelMergeSort(context, begin, end);
  }

  /**
   * Whole-range form for byte keys; end is mapping.length.
   */
  public static void parallelSortTwoArrays(byte[] keys, int[] mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length, ascending);
  }

  /**
   * byte keys with an int mapping, built the same way as the short[] form.
   */
  public static void parallelSortTwoArrays(byte[] keys, int[] mapping, int from, int to, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(from, to);
    final int size = to - from;
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;

    if (requiresAuxArrays) {
      // Buffers of to - from entries: byte for keys, int for mapping.
      byte[] auxKeys = new byte[size];
      int[] auxMapping = new int[size];
      fromOrigToAux = ByteArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = ByteArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = ByteArrayComparator.getComparator(auxKeys, ascending);
    }

    // Compares the byte keys only.
    GenericComparator compOrig = ByteArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = ByteArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // Sorts [from, to) of both arrays.
    GenericSorter.parallelMergeSort(context, from, to);
  }

  /**
   * Delegates with begin 0 and end mapping.length().
   */
  public static void parallelSortTwoArrays(ByteArray keys, IntArray mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length(), ascending);
  }

  /**
   * Allocates ByteArray and IntArray buffers when requiresAuxArrays is true, sorts, closes them.
   */
  public static void parallelSortTwoArrays(ByteArray keys, IntArray mapping, long begin, long end, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(begin, end);
    final long size = end - begin;
    IntArray auxMapping = null;
    ByteArray auxKeys = null;
    if (requiresAuxArrays) {
      auxMapping = DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(size, Initialize.NO_INIT);
      // The key buffer matches the byte key type; the mapping buffer matches the IntArray mapping.
      auxKeys = DataStructureFactoryUtils.getDataStructureFactory().allocateByteArray(size, Initialize.NO_INIT);
    }

    // Hands over the buffers, which are null when none were needed.
    parallelSortTwoArrays(keys, mapping, auxKeys, auxMapping, begin, end, ascending);

    // Closes only what this method allocated.
    AutoCloseableHelper.closeAll(auxKeys, auxMapping);
  }

  /**
   * Explicit-buffer form for byte keys with an IntArray mapping; buffers stay with the caller.
   */
  public static void parallelSortTwoArrays(ByteArray keys, IntArray mapping, ByteArray auxKeys, IntArray auxMapping,
      long begin, long end, boolean ascending) {
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // auxKeys alone decides whether the buffers are used.
    if (auxKeys != null) {
      fromOrigToAux = ByteArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = ByteArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = ByteArrayComparator.getComparator(auxKeys, ascending);
    }

    // Built regardless of buffers.
    GenericComparator compOrig = ByteArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = ByteArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    GenericSorter.parallelMergeSort(context, begin, end);
  }

  /**
   * Long-mapping forms start here; end is still mapping.length, an int for plain arrays.
   */
  public static void parallelSortTwoArrays(short[] keys, long[] mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length, ascending);
  }

  /**
   * short keys with a long mapping: the mapping values are long, but from and to remain int, so
   * array lengths stay within the int limit.
   */
  public static void parallelSortTwoArrays(short[] keys, long[] mapping, int from, int to, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(from, to);
    final int size = to - from;
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    if (requiresAuxArrays) {
      short[] auxKeys = new short[size];
      // The mapping buffer is long[] to match the mapping; both buffers hold to - from entries.
      long[] auxMapping = new long[size];
      fromOrigToAux = ShortArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = ShortArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = ShortArrayComparator.getComparator(auxKeys, ascending);
    }

    // Orders by the short keys; the long mapping values never affect order.
    GenericComparator compOrig = ShortArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = ShortArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // Sorts [from, to) of keys and mapping.
    GenericSorter.parallelMergeSort(context, from, to);
  }

  /**
   * Delegates with begin 0 and end mapping.length().
   */
  public static void parallelSortTwoArrays(ShortArray keys, LongArray mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length(), ascending);
  }

  /**
   * Allocates ShortArray and LongArray buffers of end - begin entries when required, sorts, closes
   * them.
   */
  public static void parallelSortTwoArrays(ShortArray keys, LongArray mapping, long begin, long end,
      boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(begin, end);
    final long size = end - begin;
    LongArray auxMapping = null;
    ShortArray auxKeys = null;
    if (requiresAuxArrays) {
      // The LongArray buffer matches the LongArray mapping.
      auxMapping = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size, Initialize.NO_INIT);
      auxKeys = DataStructureFactoryUtils.getDataStructureFactory().allocateShortArray(size, Initialize.NO_INIT);
    }

    // Null buffers make the delegate sort without aux arrays.
    parallelSortTwoArrays(keys, mapping, auxKeys, auxMapping, begin, end, ascending);

    // Closes the locally allocated buffers after the sort.
    AutoCloseableHelper.closeAll(auxKeys, auxMapping);
  }

  /**
   * Explicit-buffer form for short keys with a LongArray mapping; auxMapping must be a LongArray
   * of matching size.
   */
  public static void parallelSortTwoArrays(ShortArray keys, LongArray mapping, ShortArray auxKeys, LongArray auxMapping,
      long begin, long end, boolean ascending) {
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // Buffers are wired in only when auxKeys is non-null.
    if (auxKeys != null) {
      fromOrigToAux = ShortArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = ShortArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = ShortArrayComparator.getComparator(auxKeys, ascending);
    }
    GenericComparator compOrig = ShortArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = ShortArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    GenericSorter.parallelMergeSort(context, begin, end);
  }

  /**
   * Whole-range form for int keys with a long[] mapping.
   */
  public static void parallelSortTwoArrays(int[] keys, long[] mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length, ascending);
  }

  /**
   * int keys, long mapping: unlike the int/int form, the two buffers below have different element
   * types.
   */
  public static void parallelSortTwoArrays(int[] keys, long[] mapping, int from, int to, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(from, to);
    final int size = to - from;
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    if (requiresAuxArrays) {
      int[] auxKeys = new int[size];
      // long[] buffer for mapping, int[] for keys, each to - from entries.
      long[] auxMapping = new long[size];
      fromOrigToAux = IntArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = IntArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = IntArrayComparator.getComparator(auxKeys, ascending);
    }

    GenericComparator compOrig = IntArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = IntArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // Sorts [from, to) of both arrays.
    GenericSorter.parallelMergeSort(context, from, to);
  }

  /**
   * Delegates with begin 0 and end mapping.length().
   */
  public static void parallelSortTwoArrays(IntArray keys, LongArray mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length(), ascending);
  }

  /**
   * Allocates IntArray and LongArray buffers when required, sorts, then closes them.
   */
  public static void parallelSortTwoArrays(IntArray keys, LongArray mapping, long begin, long end, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(begin, end);
    final long size = end - begin;
    LongArray auxMapping = null;
    IntArray auxKeys = null;
    if (requiresAuxArrays) {
      // NO_INIT allocation of the long mapping buffer, end - begin entries.
      auxMapping = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size, Initialize.NO_INIT);
      auxKeys = DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(size, Initialize.NO_INIT);
    }

    // Delegates with the buffers or nulls.
    parallelSortTwoArrays(keys, mapping, auxKeys, auxMapping, begin, end, ascending);

    // Closes the buffers made here.
    AutoCloseableHelper.closeAll(auxKeys, auxMapping);
  }

  /**
   * Explicit-buffer form for int keys with a LongArray mapping; nothing is allocated or closed.
   */
  public static void parallelSortTwoArrays(IntArray keys, LongArray mapping, IntArray auxKeys, LongArray auxMapping,
      long begin, long end, boolean ascending) {
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // Only auxKeys is checked before the buffers are used.
    if (auxKeys != null) {
      fromOrigToAux = IntArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = IntArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = IntArrayComparator.getComparator(auxKeys, ascending);
    }
    GenericComparator compOrig = IntArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = IntArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    GenericSorter.parallelMergeSort(context, begin, end);
  }

  /**
   * Whole-range form for double keys with a long[] mapping.
   */
  public static void parallelSortTwoArrays(double[] keys, long[] mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length, ascending);
  }

  /**
   * double keys with a long mapping, assembled like the other int-indexed forms.
   */
  public static void parallelSortTwoArrays(double[] keys, long[] mapping, int from, int to, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(from, to);
    final int size = to - from;
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    if (requiresAuxArrays) {
      double[] auxKeys = new double[size];
      // Each buffer holds to - from entries, e.g. 64 for from = 0, to = 64.
      long[] auxMapping = new long[size];
      fromOrigToAux = DoubleArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = DoubleArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = DoubleArrayComparator.getComparator(auxKeys, ascending);
    }

    GenericComparator compOrig = DoubleArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = DoubleArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // Sorts [from, to) of both arrays.
    GenericSorter.parallelMergeSort(context, from, to);
  }

  /**
   * Delegates with begin 0 and end mapping.length().
   */
  public static void parallelSortTwoArrays(DoubleArray keys, LongArray mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length(), ascending);
  }

  /**
   * Allocates DoubleArray and LongArray buffers when required, sorts, closes them.
   */
  public static void parallelSortTwoArrays(DoubleArray keys, LongArray mapping, long begin, long end,
      boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(begin, end);
    final long size = end - begin;
    LongArray auxMapping = null;
    DoubleArray auxKeys = null;
    if (requiresAuxArrays) {
      // NO_INIT: starting contents of the key buffer are not set.
      auxMapping = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size, Initialize.NO_INIT);
      auxKeys = DataStructureFactoryUtils.getDataStructureFactory().allocateDoubleArray(size, Initialize.NO_INIT);
    }

    parallelSortTwoArrays(keys, mapping, auxKeys, auxMapping, begin, end, ascending);

    // Closes the locally allocated buffers.
    AutoCloseableHelper.closeAll(auxKeys, auxMapping);
  }

  /**
   * Explicit-buffer form for double keys with a LongArray mapping; buffers stay with the caller.
   */
  public static void parallelSortTwoArrays(DoubleArray keys, LongArray mapping, DoubleArray auxKeys,
      LongArray auxMapping, long begin, long end, boolean ascending) {
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // Buffers are used only when auxKeys is non-null.
    if (auxKeys != null) {
      fromOrigToAux = DoubleArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = DoubleArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = DoubleArrayComparator.getComparator(auxKeys, ascending);
    }
    GenericComparator compOrig = DoubleArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = DoubleArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    GenericSorter.parallelMergeSort(context, begin, end);
  }

  /**
   * Whole-range form for float keys with a long[] mapping.
   */
  public static void parallelSortTwoArrays(float[] keys, long[] mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length, ascending);
  }

  /**
   * float keys with a long mapping; the sorted range is [from, to).
   */
  public static void parallelSortTwoArrays(float[] keys, long[] mapping, int from, int to, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(from, to);
    final int size = to - from;
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    if (requiresAuxArrays) {
      float[] auxKeys = new float[size];
      // long[] mapping buffer, to - from entries.
      long[] auxMapping = new long[size];
      fromOrigToAux = FloatArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = FloatArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = FloatArrayComparator.getComparator(auxKeys, ascending);
    }

    GenericComparator compOrig = FloatArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = FloatArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // Sorts [from, to) of both arrays.
    GenericSorter.parallelMergeSort(context, from, to);
  }

  /**
   * Delegates with begin 0 and end mapping.length().
   */
  public static void parallelSortTwoArrays(FloatArray keys, LongArray mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length(), ascending);
  }

  /**
   * Allocates FloatArray and LongArray buffers when required, sorts, closes them.
   */
  public static void parallelSortTwoArrays(FloatArray keys, LongArray mapping, long begin, long end,
      boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(begin, end);
    final long size = end - begin;
    LongArray auxMapping = null;
    FloatArray auxKeys = null;
    if (requiresAuxArrays) {
      auxMapping = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size, Initialize.NO_INIT);
      // Key buffer of end - begin float entries, allocated with NO_INIT.
      auxKeys = DataStructureFactoryUtils.getDataStructureFactory().allocateFloatArray(size, Initialize.NO_INIT);
    }

    parallelSortTwoArrays(keys, mapping, auxKeys, auxMapping, begin, end, ascending);

    // Closes only the buffers made by this method.
    AutoCloseableHelper.closeAll(auxKeys, auxMapping);
  }

  /**
   * Explicit-buffer form for float keys with a LongArray mapping.
   */
  public static void parallelSortTwoArrays(FloatArray keys, LongArray mapping, FloatArray auxKeys, LongArray auxMapping,
      long begin, long end, boolean ascending) {
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // auxKeys alone decides whether buffers are used.
    if (auxKeys != null) {
      fromOrigToAux = FloatArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = FloatArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = FloatArrayComparator.getComparator(auxKeys, ascending);
    }
    GenericComparator compOrig = FloatArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = FloatArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    GenericSorter.parallelMergeSort(context, begin, end);
  }

  /**
   * Whole-range form for long keys with a long[] mapping.
   */
  public static void parallelSortTwoArrays(long[] keys, long[] mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length, ascending);
  }

  /**
   * long keys and long mapping: both buffers are long[], so only argument order separates keys
   * from mapping below.
   */
  public static void parallelSortTwoArrays(long[] keys, long[] mapping, int from, int to, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(from, to);
    final int size = to - from;
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    if (requiresAuxArrays) {
      // Both buffers are long[] of to - from entries.
      long[] auxKeys = new long[size];
      long[] auxMapping = new long[size];
      // Keys come before mapping in each pair; swapping them would sort by mapping values.
      fromOrigToAux = LongArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = LongArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = LongArrayComparator.getComparator(auxKeys, ascending);
    }

    GenericComparator compOrig = LongArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = LongArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // Sorts [from, to) of both arrays.
    GenericSorter.parallelMergeSort(context, from, to);
  }

  /**
   * Delegates with begin 0 and end mapping.length().
   */
  public static void parallelSortTwoArrays(LongArray keys, LongArray mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length(), ascending);
  }

  /**
   * Allocates two LongArray buffers when required, sorts, closes them.
   */
  public static void parallelSortTwoArrays(LongArray keys, LongArray mapping, long begin, long end, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(begin, end);
    final long size = end - begin;
    LongArray auxMapping = null;
    LongArray auxKeys = null;
    if (requiresAuxArrays) {
      // Both buffers have the same type, so the variable names alone keep keys and mapping apart.
      auxMapping = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size, Initialize.NO_INIT);
      auxKeys = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size, Initialize.NO_INIT);
    }

    parallelSortTwoArrays(keys, mapping, auxKeys, auxMapping, begin, end, ascending);

    // Closes the two buffers after the sort returns.
    AutoCloseableHelper.closeAll(auxKeys, auxMapping);
  }

  /**
   * Explicit-buffer form where all four arrays are LongArray; argument order is the only thing
   * distinguishing them.
   */
  public static void parallelSortTwoArrays(LongArray keys, LongArray mapping, LongArray auxKeys, LongArray auxMapping,
      long begin, long end, boolean ascending) {
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // Buffers are wired in only when auxKeys is non-null.
    if (auxKeys != null) {
      fromOrigToAux = LongArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = LongArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = LongArrayComparator.getComparator(auxKeys, ascending);
    }
    GenericComparator compOrig = LongArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = LongArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    GenericSorter.parallelMergeSort(context, begin, end);
  }

  /**
   * Whole-range form for boolean keys with a long[] mapping.
   */
  public static void parallelSortTwoArrays(boolean[] keys, long[] mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length, ascending);
  }

  /**
   * boolean keys, long mapping: the range sorts into at most two runs of equal keys.
   */
  public static void parallelSortTwoArrays(boolean[] keys, long[] mapping, int from, int to, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(from, to);
    final int size = to - from;
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    if (requiresAuxArrays) {
      boolean[] auxKeys = new boolean[size];
      // long[] mapping buffer of to - from entries.
      long[] auxMapping = new long[size];
      fromOrigToAux = BooleanArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = BooleanArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = BooleanArrayComparator.getComparator(auxKeys, ascending);
    }

    GenericComparator compOrig = BooleanArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = BooleanArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // Sorts [from, to) of both arrays.
    GenericSorter.parallelMergeSort(context, from, to);
  }

  /**
   * Delegates with begin 0 and end mapping.length().
   */
  public static void parallelSortTwoArrays(BooleanArray keys, LongArray mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length(), ascending);
  }

  /**
   * Allocates BooleanArray and LongArray buffers when required, sorts, closes them.
   */
  public static void parallelSortTwoArrays(BooleanArray keys, LongArray mapping, long begin, long end,
      boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(begin, end);
    final long size = end - begin;
    LongArray auxMapping = null;
    BooleanArray auxKeys = null;
    if (requiresAuxArrays) {
      auxMapping = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size, Initialize.NO_INIT);
      // Key buffer allocated with NO_INIT, end - begin entries.
      auxKeys = DataStructureFactoryUtils.getDataStructureFactory().allocateBooleanArray(size, Initialize.NO_INIT);
    }

    parallelSortTwoArrays(keys, mapping, auxKeys, auxMapping, begin, end, ascending);

    // Closes the buffers made by this method.
    AutoCloseableHelper.closeAll(auxKeys, auxMapping);
  }

  /**
   * Explicit-buffer form for boolean keys with a LongArray mapping.
   */
  public static void parallelSortTwoArrays(BooleanArray keys, LongArray mapping, BooleanArray auxKeys,
      LongArray auxMapping, long begin, long end, boolean ascending) {
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // Buffers are used only when auxKeys is non-null.
    if (auxKeys != null) {
      fromOrigToAux = BooleanArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = BooleanArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = BooleanArrayComparator.getComparator(auxKeys, ascending);
    }
    GenericComparator compOrig = BooleanArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = BooleanArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    GenericSorter.parallelMergeSort(context, begin, end);
  }

  /**
   * Whole-range form for byte keys with a long[] mapping.
   */
  public static void parallelSortTwoArrays(byte[] keys, long[] mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length, ascending);
  }

  /**
   * byte keys with a long mapping, the last of the int-indexed parallel forms.
   */
  public static void parallelSortTwoArrays(byte[] keys, long[] mapping, int from, int to, boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(from, to);
    final int size = to - from;
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;

    if (requiresAuxArrays) {
      byte[] auxKeys = new byte[size];
      // long[] mapping buffer of to - from entries.
      long[] auxMapping = new long[size];
      fromOrigToAux = ByteArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = ByteArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = ByteArrayComparator.getComparator(auxKeys, ascending);
    }

    GenericComparator compOrig = ByteArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = ByteArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // Sorts [from, to) of both arrays.
    GenericSorter.parallelMergeSort(context, from, to);
  }

  /**
   * Delegates with begin 0 and end mapping.length().
   */
  public static void parallelSortTwoArrays(ByteArray keys, LongArray mapping, boolean ascending) {
    parallelSortTwoArrays(keys, mapping, 0, mapping.length(), ascending);
  }

  /**
   * Allocates ByteArray and LongArray buffers when required, sorts, closes them.
   */
  public static void parallelSortTwoArrays(ByteArray keys, LongArray mapping, long begin, long end,
      boolean ascending) {
    // use extra aux arrays if required
    final boolean requiresAuxArrays = GenericSorter.requiresAuxArrays(begin, end);
    final long size = end - begin;
    LongArray auxMapping = null;
    ByteArray auxKeys = null;
    if (requiresAuxArrays) {
      auxMapping = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size, Initialize.NO_INIT);
      // Key buffer of end - begin bytes, allocated with NO_INIT.
      auxKeys = DataStructureFactoryUtils.getDataStructureFactory().allocateByteArray(size, Initialize.NO_INIT);
    }

    parallelSortTwoArrays(keys, mapping, auxKeys, auxMapping, begin, end, ascending);

    // Closes only the locally allocated buffers.
    AutoCloseableHelper.closeAll(auxKeys, auxMapping);
  }

  /**
   * Explicit-buffer form for byte keys with a LongArray mapping; buffers stay with the caller.
   */
  public static void parallelSortTwoArrays(ByteArray keys, LongArray mapping, ByteArray auxKeys, LongArray auxMapping,
      long begin, long end, boolean ascending) {
    Setter fromOrigToAux = null;
    Setter fromAuxToOrig = null;
    GenericComparator compAux = null;
    // auxKeys alone decides whether the buffers are used.
    if (auxKeys != null) {
      fromOrigToAux = ByteArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      fromAuxToOrig = ByteArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      compAux = ByteArrayComparator.getComparator(auxKeys, ascending);
    }

    GenericComparator compOrig = ByteArrayComparator.getComparator(keys, ascending);
    BigSwapper swapper = ByteArraySwapper.getSwapper(keys, mapping);

    GenericSorterContext context = new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, compOrig, compAux);
    // begin and end go through unchanged as long bounds.
    GenericSorter.parallelMergeSort(context, begin, end);
  }

  /*   SEQUENTIAL METHODS */

  public static void sequentialSortTwoArrays(ShortArray keys, IntArray mapping, long begin, long end,
      boolean ascending) {
    // Sequential form: no buffers, setters or context are built, and the swapper and comparator go
    // straight to GenericSorter.quickSort over [begin, end). Only big-array key types have
    // sequential forms here; plain arrays have none.
    BigSwapper swapper = ShortArraySwapper.getSwapper(keys, mapping);
    GenericComparator comp = ShortArrayComparator.getComparator(keys, ascending);
    GenericSorter.quickSort(swapper, begin, end, comp);
  }

  /**
   * Same as above for IntArray keys; the bounds are long and used as given.
   */
  public static void sequentialSortTwoArrays(IntArray keys, IntArray mapping, long begin, long end, boolean ascending) {
    BigSwapper swapper = IntArraySwapper.getSwapper(keys, mapping);
    GenericComparator comp = IntArrayComparator.getComparator(keys, ascending);
    GenericSorter.quickSort(swapper, begin, end, comp);
  }

  /**
   * DoubleArray keys; order comes only from the comparator over the keys.
   */
  public static void sequentialSortTwoArrays(DoubleArray keys, IntArray mapping, long begin, long end,
      boolean ascending) {
    BigSwapper swapper = DoubleArraySwapper.getSwapper(keys, mapping);
    GenericComparator comp = DoubleArrayComparator.getComparator(keys, ascending);
    GenericSorter.quickSort(swapper, begin, end, comp);
  }

  /**
   * FloatArray keys; ascending false reverses the order.
   */
  public static void sequentialSortTwoArrays(FloatArray keys, IntArray mapping, long begin, long end,
      boolean ascending) {
    BigSwapper swapper = FloatArraySwapper.getSwapper(keys, mapping);
    GenericComparator comp = FloatArrayComparator.getComparator(keys, ascending);
    GenericSorter.quickSort(swapper, begin, end, comp);
  }

  /**
   * LongArray keys with an IntArray mapping.
   */
  public static void sequentialSortTwoArrays(LongArray keys, IntArray mapping, long begin, long end,
      boolean ascending) {
    BigSwapper swapper = LongArraySwapper.getSwapper(keys, mapping);
    GenericComparator comp = LongArrayComparator.getComparator(keys, ascending);
    GenericSorter.quickSort(swapper, begin, end, comp);
  }

  /**
   * BooleanArray keys: the range ends up as at most two runs of equal keys.
   */
  public static void sequentialSortTwoArrays(BooleanArray keys, IntArray mapping, long begin, long end,
      boolean ascending) {
    BigSwapper swapper = BooleanArraySwapper.getSwapper(keys, mapping);
    GenericComparator comp = BooleanArrayComparator.getComparator(keys, ascending);
    GenericSorter.quickSort(swapper, begin, end, comp);
  }

  /**
   * ByteArray keys with an IntArray mapping.
   */
  public static void sequentialSortTwoArrays(ByteArray keys, IntArray mapping, long begin, long end,
      boolean ascending) {
    BigSwapper swapper = ByteArraySwapper.getSwapper(keys, mapping);
    GenericComparator comp = ByteArrayComparator.getComparator(keys, ascending);
    GenericSorter.quickSort(swapper, begin, end, comp);
  }

  /**
   * Long-mapping sequential forms start here; the swapper is built over a LongArray mapping.
   */
  public static void sequentialSortTwoArrays(ShortArray keys, LongArray mapping, long begin, long end,
      boolean ascending) {
    BigSwapper swapper = ShortArraySwapper.getSwapper(keys, mapping);
    GenericComparator comp = ShortArrayComparator.getComparator(keys, ascending);
    GenericSorter.quickSort(swapper, begin, end, comp);
  }

  /**
   * IntArray keys with a LongArray mapping.
   */
  public static void sequentialSortTwoArrays(IntArray keys, LongArray mapping, long begin, long end,
      boolean ascending) {
    BigSwapper swapper = IntArraySwapper.getSwapper(keys, mapping);
    GenericComparator comp = IntArrayComparator.getComparator(keys, ascending);
    GenericSorter.quickSort(swapper, begin, end, comp);
  }

  /**
   * DoubleArray keys with a LongArray mapping.
   */
  public static void sequentialSortTwoArrays(DoubleArray keys, LongArray mapping, long begin, long end,
      boolean ascending) {
    BigSwapper swapper = DoubleArraySwapper.getSwapper(keys, mapping);
    GenericComparator comp = DoubleArrayComparator.getComparator(keys, ascending);
    GenericSorter.quickSort(swapper, begin, end, comp);
  }

  /**
   * FloatArray keys with a LongArray mapping.
   */
  public static void sequentialSortTwoArrays(FloatArray keys, LongArray mapping, long begin, long end,
      boolean ascending) {
    BigSwapper swapper = FloatArraySwapper.getSwapper(keys, mapping);
    GenericComparator comp = FloatArrayComparator.getComparator(keys, ascending);
    GenericSorter.quickSort(swapper, begin, end, comp);
  }

  /**
   * Both arrays are LongArray, so passing them in the wrong order would sort by mapping values.
   */
  public static void sequentialSortTwoArrays(LongArray keys, LongArray mapping, long begin, long end,
      boolean ascending) {
    BigSwapper swapper = LongArraySwapper.getSwapper(keys, mapping);
    GenericComparator comp = LongArrayComparator.getComparator(keys, ascending);
    GenericSorter.quickSort(swapper, begin, end, comp);
  }

  /**
   * BooleanArray keys with a LongArray mapping.
   */
  public static void sequentialSortTwoArrays(BooleanArray keys, LongArray mapping, long begin, long end,
      boolean ascending) {
    BigSwapper swapper = BooleanArraySwapper.getSwapper(keys, mapping);
    GenericComparator comp = BooleanArrayComparator.getComparator(keys, ascending);
    GenericSorter.quickSort(swapper, begin, end, comp);
  }

  /**
   * ByteArray keys with a LongArray mapping.
   */
  public static void sequentialSortTwoArrays(ByteArray keys, LongArray mapping, long begin, long end,
      boolean ascending) {
    BigSwapper swapper = ByteArraySwapper.getSwapper(keys, mapping);
    GenericComparator comp = ByteArrayComparator.getComparator(keys, ascending);
    // Sorts [begin, end) of both arrays with no extra buffer allocated by this method.
    GenericSorter.quickSort(swapper, begin, end, comp);
  }

}
