package oracle.pgx.runtime.util.arrays;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.util.arrays.wrappers.ToIntWrapper;
import oracle.pgx.runtime.util.arrays.wrappers.ToLongWrapper;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

/**
 * Utility functions for array types.
 */
public final class ArrayUtils {

  public static final int MAX_VALUES = 1000;

  private ArrayUtils() {}

  /**
   * This defaults to the sequential comparison. Use arrayEqualsParallel for the multi-threaded
   * form.
   */
  public static boolean arrayEquals(ArrayInterface source, ArrayInterface dest) {
    return arrayEqualsSequential(source, dest);
  }

  public static boolean arrayEquals(ArrayInterface source, ArrayInterface dest, long start, long length) {
    return arrayEqualsSequential(source, dest, start, length);
  }

  public static boolean arrayEqualsSequential(ArrayInterface source, ArrayInterface dest) {
    // Comparison covers the range 0 to source.length(). How a dest of a different length is
    // treated is up to the helper.
    return ArrayUtilsHelper.sequential().arrayEquals(source, dest, 0, source.length());
  }

  public static boolean arrayEqualsSequential(ArrayInterface source, ArrayInterface dest, long start, long length) {
    return ArrayUtilsHelper.sequential().arrayEquals(source, dest, start, length);
  }

  public static boolean arrayEqualsParallel(ArrayInterface source, ArrayInterface dest) {
    return ArrayUtilsHelper.parallel().arrayEquals(source, dest, 0, source.length());
  }

  public static boolean arrayEqualsParallel(ArrayInterface source, ArrayInterface dest, long start, long length) {
    return ArrayUtilsHelper.parallel().arrayEquals(source, dest, start, length);
  }

  /**
   * This defaults to the sequential copy. Use arrayCopyParallel for the multi-threaded form.
   */
  public static void arrayCopy(ArrayInterface source, long sourceIndex, ArrayInterface dest, long destIndex, long length) {
    arrayCopySequential(source, sourceIndex, dest, destIndex, length);
  }

  public static void arrayCopySequential(ArrayInterface source, long sourceIndex, ArrayInterface dest, long destIndex, long length) {
    ArrayUtilsHelper.sequential().arrayCopy(source, sourceIndex, dest, destIndex, length);
  }

  public static void arrayCopy(ArrayInterface source, ArrayInterface dest) {
    arrayCopySequential(source, dest);
  }

  public static void arrayCopySequential(ArrayInterface source, ArrayInterface dest) {
    // The whole-array copy demands equal lengths. The ranged overload does not check lengths here
    // and leaves bounds to the helper.
    if (source.length() != dest.length()) {
      throw new IllegalArgumentException("source.length != dest.length");
    }
    ArrayUtilsHelper.sequential().arrayCopy(source, 0, dest, 0, source.length());
  }


  public static void arrayCopyParallel(ArrayInterface source, long sourceIndex, ArrayInterface dest, long destIndex, long length) {
    ArrayUtilsHelper.parallel().arrayCopy(source, sourceIndex, dest, destIndex, length);
  }

  public static void arrayCopyParallel(ArrayInterface source, ArrayInterface dest) {
    // This is the same equal-length rule as the sequential whole-array copy.
    if (source.length() != dest.length()) {
      throw new IllegalArgumentException("source.length != dest.length");
    }
    ArrayUtilsHelper.parallel().arrayCopy(source, 0, dest, 0, source.length());
  }

  /**
   * The fill overloads without a range cover 0 to array.length() and run sequentially. Use
   * fillParallel for the multi-threaded form.
   */
  public static void fill(IntArray array, int value) {
    fillSequential(array, value, 0, array.length());
  }

  public static void fill(LongArray array, long value) {
    fillSequential(array, value, 0, array.length());
  }

  public static void fill(FloatArray array, float value) {
    fillSequential(array, value, 0, array.length());
  }

  public static void fill(DoubleArray array, double value) {
    fillSequential(array, value, 0, array.length());
  }

  public static void fill(ShortArray array, short value) {
    fillSequential(array, value, 0, array.length());
  }

  public static void fill(BooleanArray array, boolean value) {
    fillSequential(array, value, 0, array.length());
  }

  public static <E> void fill(GenericArray<E> array, E value) {
    fillSequential(array, value, 0, array.length());
  }

  /**
   * The hash is always computed sequentially.
   */
  public static int hash(ArrayInterface array) {
    return ArrayUtilsHelper.sequential().hash(array);
  }

  ///////////////////////////////////////////////////////////////////////////////
  //////////////////////////// toString Methods /////////////////////////////////
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * Returns a string representation of the contents of the specified array. The string representation
   * consists of a list of the array's elements, enclosed in square brackets
   * ({@code "[]"}). Adjacent elements are separated by the characters {@code ", "}.
   * Elements are converted to strings as by {@code String.valueOf(element)}.  Returns {@code "null"}
   * if {@code array} is {@code null}.
   *
   * @param array the array to be converted to a string
   * @return a string representation of the contents of the specified array
   */
  public static String toString(IntArray array) {
    return arrayContentToString(array, 0L, null, IntArray::get);
  }

  /**
   * Returns a string representation of the contents of the specified array. The string representation
   * consists of a list of the array's elements, enclosed in square brackets
   * ({@code "[]"}). Adjacent elements are separated by the characters {@code ", "}.
   * Elements are converted to strings as by {@code String.valueOf(element)}.  Returns {@code "null"}
   * if {@code array} is {@code null}.
   *
   * @param from start index
   * @param to end index (exclusive)
   * @param array the array to be converted to a string
   * @return a string representation of the contents of the specified array
   */
  public static String toString(IntArray array, long from, long to) {
    return arrayContentToString(array, from, to, IntArray::get);
  }

  /**
   * Returns a string representation of the contents of the specified array. The string representation
   * consists of a list of the array's elements, enclosed in square brackets
   * ({@code "[]"}). Adjacent elements are separated by the characters {@code ", "}.
   * Elements are converted to strings as by {@code String.valueOf(element)}.  Returns {@code "null"}
   * if {@code array} is {@code null}.
   *
   * @param array the array to be converted to a string
   * @return a string representation of the contents of the specified array
   */
  public static String toString(LongArray array) {
    return arrayContentToString(array, 0L, null, LongArray::get);
  }

  /**
   * Returns a string representation of the contents of the specified array. The string representation
   * consists of a list of the array's elements, enclosed in square brackets
   * ({@code "[]"}). Adjacent elements are separated by the characters {@code ", "}.
   * Elements are converted to strings as by {@code String.valueOf(element)}.  Returns {@code "null"}
   * if {@code array} is {@code null}.
   *
   * @param array the array to be converted to a string
   * @param from start index
   * @param to end index (exclusive)
   * @return a string representation of the contents of the specified array
   */
  public static String toString(LongArray array, long from, long to) {
    return arrayContentToString(array, from, to, LongArray::get);
  }

  /**
   * Returns a string representation of the contents of the specified array. The string representation
   * consists of a list of the array's elements, enclosed in square brackets
   * ({@code "[]"}). Adjacent elements are separated by the characters {@code ", "}.
   * Elements are converted to strings as by {@code String.valueOf(element)}.  Returns {@code "null"}
   * if {@code array} is {@code null}.
   *
   * @param array the array to be converted to a string
   * @return a string representation of the contents of the specified array
   */
  public static String toString(FloatArray array) {
    return arrayContentToString(array, 0L, null, FloatArray::get);
  }


  /**
   * Returns a string representation of the contents of the specified array. The string representation
   * consists of a list of the array's elements, enclosed in square brackets
   * ({@code "[]"}). Adjacent elements are separated by the characters {@code ", "}.
   * Elements are converted to strings as by {@code String.valueOf(element)}.  Returns {@code "null"}
   * if {@code array} is {@code null}.
   *
   * @param array the array to be converted to a string
   * @param from start index
   * @param to end index
   * @return a string representation of the contents of the specified array
   */
  public static String toString(FloatArray array, long from, long to) {
    return arrayContentToString(array, from, to, FloatArray::get);
  }

  /**
   * Returns a string representation of the contents of the specified array. The string representation
   * consists of a list of the array's elements, enclosed in square brackets
   * ({@code "[]"}). Adjacent elements are separated by the characters {@code ", "}.
   * Elements are converted to strings as by {@code String.valueOf(element)}.  Returns {@code "null"}
   * if {@code array} is {@code null}.
   *
   * @param array the array to be converted to a string
   * @return a string representation of the contents of the specified array
   */
  public static String toString(DoubleArray array) {
    return arrayContentToString(array, 0L, null, DoubleArray::get);
  }

  /**
   * Returns a string representation of the contents of the specified array. The string representation
   * consists of a list of the array's elements, enclosed in square brackets
   * ({@code "[]"}). Adjacent elements are separated by the characters {@code ", "}.
   * Elements are converted to strings as by {@code String.valueOf(element)}.  Returns {@code "null"}
   * if {@code array} is {@code null}.
   *
   * @param array the array to be converted to a string
   * @param from start index
   * @param to end index
   * @return a string representation of the contents of the specified array
   */
  public static String toString(DoubleArray array, long from, long to) {
    return arrayContentToString(array, from, to, DoubleArray::get);
  }

  /**
   * Returns a string representation of the contents of the specified array. The string representation
   * consists of a list of the array's elements, enclosed in square brackets
   * ({@code "[]"}). Adjacent elements are separated by the characters {@code ", "}.
   * Elements are converted to strings as by {@code String.valueOf(element)}.  Returns {@code "null"}
   * if {@code array} is {@code null}.
   *
   * @param array the array to be converted to a string
   * @return a string representation of the contents of the specified array
   */
  public static String toString(ShortArray array) {
    return arrayContentToString(array, 0L, null, ShortArray::get);
  }

  /**
   * Returns a string representation of the contents of the specified array. The string representation
   * consists of a list of the array's elements, enclosed in square brackets
   * ({@code "[]"}). Adjacent elements are separated by the characters {@code ", "}.
   * Elements are converted to strings as by {@code String.valueOf(element)}.  Returns {@code "null"}
   * if {@code array} is {@code null}.
   *
   * @param array the array to be converted to a string
   * @param from start index
   * @param to end index (exclusive)
   * @return a string representation of the contents of the specified array
   */
  public static String toString(ShortArray array, long from, long to) {
    return arrayContentToString(array, from, to, ShortArray::get);
  }

  /**
   * Returns a string representation of the contents of the specified array. The string representation
   * consists of a list of the array's elements, enclosed in square brackets
   * ({@code "[]"}). Adjacent elements are separated by the characters {@code ", "}.
   * Elements are converted to strings as by {@code String.valueOf(element)}.  Returns {@code "null"}
   * if {@code array} is {@code null}.
   *
   * @param array the array to be converted to a string
   * @return a string representation of the contents of the specified array
   */
  public static String toString(BooleanArray array) {
    return arrayContentToString(array, 0L, null, BooleanArray::get);
  }

  /**
   * Returns a string representation of the contents of the specified array. The string representation
   * consists of a list of the array's elements, enclosed in square brackets
   * ({@code "[]"}). Adjacent elements are separated by the characters {@code ", "}.
   * Elements are converted to strings as by {@code String.valueOf(element)}.  Returns {@code "null"}
   * if {@code array} is {@code null}.
   *
   * @param array the array to be converted to a string
   * @param from start index
   * @param to end index (exclusive)
   * @return a string representation of the contents of the specified array
   */
  public static String toString(BooleanArray array, long from, long to) {
    return arrayContentToString(array, from, to, BooleanArray::get);
  }

  /**
   * Returns a string representation of the contents of the specified array. The string representation
   * consists of a list of the array's elements, enclosed in square brackets
   * ({@code "[]"}). Adjacent elements are separated by the characters {@code ", "}.
   * Elements are converted to strings as by {@code String.valueOf(element)}.  Returns {@code "null"}
   * if {@code array} is {@code null}.
   *
   * @param array the array to be converted to a string
   * @return a string representation of the contents of the specified array
   */
  public static String toString(GenericArray<?> array) {
    return arrayContentToString(array, 0L, null, GenericArray::get);
  }


  /**
   * Returns a string representation of the contents of the specified array. The string representation
   * consists of a list of the array's elements, enclosed in square brackets
   * ({@code "[]"}). Adjacent elements are separated by the characters {@code ", "}.
   * Elements are converted to strings as by {@code String.valueOf(element)}.  Returns {@code "null"}
   * if {@code array} is {@code null}.
   *
   * @param array the array to be converted to a string
   * @param from start index
   * @param to end index (exclusive)
   * @return a string representation of the contents of the specified array
   */
  public static String toString(GenericArray<?> array, long from, long to) {
    return arrayContentToString(array, from, to, GenericArray::get);
  }

  /**
   * to is a boxed Long so that null can mean "up to the current length". The public overloads
   * without bounds pass null here.
   */
  private static <Array extends ArrayInterface> String arrayContentToString(Array array, long from,
                                                                            Long to, BiFunction<Array, Long, ?> elementGetter) {
    // A null array gives the text "null" before any bounds are checked, so from and to are ignored
    // in that case.
    if (array == null) {
      return "null";
    }
    if (to == null) {
      to = array.length();
    }
    // from may equal length, and then the result is "[]". A from greater than to is not rejected
    // here. LongStream.range then yields nothing, and the result is "[]".
    if (from < 0L || from > array.length()) {
      throw new IndexOutOfBoundsException("from: " + from + " length: " + array.length());
    }
    if (to < 0L || to > array.length()) {
      throw new IndexOutOfBoundsException("to: " + to + " length: " + array.length());
    }

    // Objects::toString turns null elements of a GenericArray into "null" rather than throwing.
    String content = LongStream.range(from, to)
        .mapToObj(i -> elementGetter.apply(array, i))
        .map(Objects::toString)
        .collect(Collectors.joining(", "));
    // For example, elements 1, 2, 3 with from 0 and to 3 give "[1, 2, 3]".
    return "[" + content + "]";
  }

  ///////////////////////////////////////////////////////////////////////////////
  ////////////////////////////// Fill Methods ///////////////////////////////////
  ///////////////////////////////////////////////////////////////////////////////

  public static void fillSequential(IntArray array, int val, long fromIdx, long toIdx) {
    ArrayUtilsHelper.sequential().fill(array, val, fromIdx, toIdx);
  }

  public static void fillSequential(LongArray array, long val, long fromIdx, long toIdx) {
    ArrayUtilsHelper.sequential().fill(array, val, fromIdx, toIdx);
  }

  public static void fillSequential(FloatArray array, float val, long fromIdx, long toIdx) {
    ArrayUtilsHelper.sequential().fill(array, val, fromIdx, toIdx);
  }

  public static void fillSequential(DoubleArray array, double val, long fromIdx, long toIdx) {
    ArrayUtilsHelper.sequential().fill(array, val, fromIdx, toIdx);
  }

  public static void fillSequential(ShortArray array, short val, long fromIdx, long toIdx) {
    ArrayUtilsHelper.sequential().fill(array, val, fromIdx, toIdx);
  }

  public static void fillSequential(BooleanArray array, boolean val, long fromIdx, long toIdx) {
    ArrayUtilsHelper.sequential().fill(array, val, fromIdx, toIdx);
  }

  public static <E> void fillSequential(GenericArray<E> array, E val, long fromIdx, long toIdx) {
    ArrayUtilsHelper.sequential().fill(array, val, fromIdx, toIdx);
  }

  /**
   * This runs the fill through the parallel helper over fromIdx to toIdx. The overloads without a
   * range cover the whole array.
   */
  public static void fillParallel(IntArray array, int val, long fromIdx, long toIdx) {
    ArrayUtilsHelper.parallel().fill(array, val, fromIdx, toIdx);
  }

  public static void fillParallel(IntArray array, int val) {
    ArrayUtilsHelper.parallel().fill(array, val, 0, array.length());
  }

  public static void fillParallel(LongArray array, long val, long fromIdx, long toIdx) {
    ArrayUtilsHelper.parallel().fill(array, val, fromIdx, toIdx);
  }

  public static void fillParallel(LongArray array, long val) {
    ArrayUtilsHelper.parallel().fill(array, val, 0, array.length());
  }

  public static void fillParallel(FloatArray array, float val, long fromIdx, long toIdx) {
    ArrayUtilsHelper.parallel().fill(array, val, fromIdx, toIdx);
  }

  public static void fillParallel(FloatArray array, float val) {
    ArrayUtilsHelper.parallel().fill(array, val, 0, array.length());
  }

  public static void fillParallel(DoubleArray array, double val, long fromIdx, long toIdx) {
    ArrayUtilsHelper.parallel().fill(array, val, fromIdx, toIdx);
  }

  public static void fillParallel(DoubleArray array, double val) {
    ArrayUtilsHelper.parallel().fill(array, val, 0, array.length());
  }

  public static void fillParallel(ShortArray array, short val, long fromIdx, long toIdx) {
    ArrayUtilsHelper.parallel().fill(array, val, fromIdx, toIdx);
  }

  public static void fillParallel(ShortArray array, short val) {
    ArrayUtilsHelper.parallel().fill(array, val, 0, array.length());
  }

  public static void fillParallel(BooleanArray array, boolean val, long fromIdx, long toIdx) {
    ArrayUtilsHelper.parallel().fill(array, val, fromIdx, toIdx);
  }

  public static void fillParallel(BooleanArray array, boolean val) {
    ArrayUtilsHelper.parallel().fill(array, val, 0, array.length());
  }

  public static <E> void fillParallel(GenericArray<E> array, E val, long fromIdx, long toIdx) {
    ArrayUtilsHelper.parallel().fill(array, val, fromIdx, toIdx);
  }

  public static <E> void fillParallel(GenericArray<E> array, E val) {
    ArrayUtilsHelper.parallel().fill(array, val, 0, array.length());
  }

  ///////////////////////////////////////////////////////////////////////////////
  //////////////////////////// Util Methods /////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////////////

  public static <E> E nullableGetter(AtomicLongBitSet nullBitSet, long idx, Getter<E> getter) {
    // A set bit in nullBitSet means the slot holds null. When the bit is set, the getter is not
    // called and whatever is stored in the slot is ignored.
    return nullBitSet.get(idx) ? null : getter.get(idx);
  }

  /**
   * A null value only sets the bit and leaves the stored slot as it was. Readers must go through
   * nullableGetter to see the null.
   */
  public static <E> void nullableSetter(AtomicLongBitSet nullBitSet, long idx, E value, Setter<E> setter) {
    if (value == null) {
      nullBitSet.set(idx);
    } else {
      // The value is written before the null bit is cleared, so a reader that sees the cleared bit
      // finds the new value there.
      setter.set(idx, value);
      nullBitSet.clear(idx);
    }
  }

  /**
   * Examines the input array and shrinks it when possible. The newly allocated array may be a
   * {@link ByteToLongArray}, {@link ShortToLongArray}, or {@link IntToLongArray} (in this order
   * of precedence).
   * <p>
   * This method will only replace the input array, if it manages to shrink it. The smallest possible
   * array type that can still represent the entire input is chosen and the values are copied to
   * the new smaller array.
   * <p>
   * When the input array is successfully replaced in this manner, the old array will be
   * {@link ArrayInterface#close() closed}.
   *
   * @param dataStructureFactory Data structure factory used to allocate a possibly smaller array
   * @param array Input array to examine and possibly shrink
   * @return Replacement array, i.e. new smaller array if input could be shrunk. If not, the input
   *         is returned unchanged.
   */
  public static LongArray tryTypeStrengthReduction(
      DataStructureFactory dataStructureFactory,
      LongArray array) {
    // Arrays that are already a ToLongWrapper are returned as they are, so a second call on a
    // returned array never allocates or copies again.
    if (array != null && !(array instanceof ToLongWrapper)) {
      final AtomicLong minValueAtomic = new AtomicLong(Long.MAX_VALUE);
      final AtomicLong maxValueAtomic = new AtomicLong(Long.MIN_VALUE);

      // Each worker keeps its own min and max in thread-local state and merges them only once in
      // threadEnd, so the hot loop never touches the shared atomics.
      Parallel.foreach(new ThreadPool.ForEachLongWithState<LongRange>(array.length()) {
        @Override
        public LongRange threadInit() {
          return new LongRange();
        }

        @Override
        public void doSegment(long from, long to, LongRange threadState) throws InterruptedException {
          long min = threadState.currentMin;
          long max = threadState.currentMax;

          for (long i = from; i < to; i++) {
            min = Math.min(min, array.get(i));
            max = Math.max(max, array.get(i));
          }

          threadState.currentMin = min;
          threadState.currentMax = max;
        }

        @Override
        public void threadEnd(LongRange threadState) {
          // Several workers may finish at once, so the merge uses updateAndGet on the atomics
          // rather than a plain read and write.
          minValueAtomic.updateAndGet(v -> Math.min(v, threadState.currentMin));
          maxValueAtomic.updateAndGet(v -> Math.max(v, threadState.currentMax));
        }
      });

      // These reads come after Parallel.foreach has returned, and they are taken to hold the
      // merged extremes of every segment.
      long minValue = minValueAtomic.get();
      long maxValue = maxValueAtomic.get();

      // Both extremes must fit for a narrower type to hold every element, because every value lies
      // between minValue and maxValue.
      boolean fitsInByte = ToLongWrapper.ByteToLongArray.fits(minValue) && ToLongWrapper.ByteToLongArray.fits(maxValue);
      boolean fitsInShort = ToLongWrapper.ShortToLongArray.fits(minValue) && ToLongWrapper.ShortToLongArray.fits(maxValue);
      boolean fitsInInt = ToLongWrapper.IntToLongArray.fits(minValue) && ToLongWrapper.IntToLongArray.fits(maxValue);

      // The checks run from narrowest to widest; replaceWithShrinkedLongArray picks the first true
      // flag, so the byte form wins when several fit.
      boolean canBeShrinked = fitsInByte || fitsInShort || fitsInInt;

      if (canBeShrinked) {
        return replaceWithShrinkedLongArray(dataStructureFactory, array, fitsInByte, fitsInShort, fitsInInt);
      }
    }

    return array;
  }

  private static final class LongRange {
    /**
     * The starting values are the identities for min and max, so the first element replaces them.
     * A worker that gets no segment adds nothing to the merge.
     */
    long currentMin = Long.MAX_VALUE;
    long currentMax = Long.MIN_VALUE;
  }

  private static LongArray replaceWithShrinkedLongArray(
      DataStructureFactory dataStructureFactory,
      LongArray array, boolean fitsInByte, boolean fitsInShort, boolean fitsInInt) {
    LongArray optimizedArray;

    // The order of these branches sets the precedence byte, then short, then int. Reordering them
    // would pick a wider type than needed.
    if (fitsInByte) {
      // NO_INIT skips zero-filling, because the parallel copy below writes every slot from 0 to
      // array.length().
      optimizedArray = new ToLongWrapper.ByteToLongArray(dataStructureFactory, array.length(), Initialize.NO_INIT);
    } else if (fitsInShort) {
      optimizedArray = new ToLongWrapper.ShortToLongArray(dataStructureFactory, array.length(), Initialize.NO_INIT);
    } else if (fitsInInt) {
      optimizedArray = new ToLongWrapper.IntToLongArray(dataStructureFactory, array.length(), Initialize.NO_INIT);
    } else {
      // This branch is reached only if a caller passes all flags false, since
      // tryTypeStrengthReduction calls this method only when one of them is true.
      throw new IllegalStateException("The array should be shrinkable, but apparently it is not");
    }

    // The copy must finish before close, because the source is read during the copy. Lengths match
    // by construction, so the length check in arrayCopyParallel passes.
    arrayCopyParallel(array, optimizedArray);
    // Ownership moves to the caller through the returned array. The input must not be used after
    // this point.
    array.close();

    return optimizedArray;
  }

  /**
   * Examines the input array and shrinks it when possible. The newly allocated array may be a
   * {@link ByteToIntArray} or {@link ShortToIntArray} (in this order of precedence).
   * <p>
   * This method will only replace the input array, if it manages to shrink it. The smallest possible
   * array type that can still represent the entire input is chosen and the values are copied to
   * the new smaller array.
   * <p>
   * When the input array is successfully replaced in this manner, the old array will be
   * {@link ArrayInterface#close() closed}.
   *
   * @param dataStructureFactory Data structure factory used to allocate a possibly smaller array
   * @param array Input array to examine and possibly shrink
   * @return Replacement array, i.e. new smaller array if input could be shrunk. If not, the input
   *         is returned unchanged.
   */
  public static IntArray tryTypeStrengthReduction(
      DataStructureFactory dataStructureFactory,
      IntArray array) {
    // This is the int form of the long reduction. Arrays that are already a ToIntWrapper are left
    // alone, and no int-sized wrapper is tried because the input already uses that width.
    if (array != null && !(array instanceof ToIntWrapper)) {
      final AtomicInteger minValueAtomic = new AtomicInteger(Integer.MAX_VALUE);
      final AtomicInteger maxValueAtomic = new AtomicInteger(Integer.MIN_VALUE);

      // Each worker reduces its own IntRange and merges into the atomics only once, in threadEnd.
      Parallel.foreach(new ThreadPool.ForEachLongWithState<IntRange>(array.length()) {
        @Override
        public IntRange threadInit() {
          return new IntRange();
        }

        @Override
        public void doSegment(long from, long to, IntRange threadState) throws InterruptedException {
          int min = threadState.currentMin;
          int max = threadState.currentMax;

          for (long i = from; i < to; i++) {
            min = Math.min(min, array.get(i));
            max = Math.max(max, array.get(i));
          }

          threadState.currentMin = min;
          threadState.currentMax = max;
        }

        @Override
        public void threadEnd(IntRange threadState) {
          // The merge is atomic because workers can end at the same time.
          minValueAtomic.updateAndGet(v -> Math.min(v, threadState.currentMin));
          maxValueAtomic.updateAndGet(v -> Math.max(v, threadState.currentMax));
        }
      });

      int minValue = minValueAtomic.get();
      int maxValue = maxValueAtomic.get();

      // Both the smallest and the largest value must fit, since they bound every element. For
      // example, with min -5 and max 300 the byte check fails on 300, and the short form is chosen
      // if it fits.
      boolean fitsInByte = ToIntWrapper.ByteToIntArray.fits(minValue) && ToIntWrapper.ByteToIntArray.fits(maxValue);
      boolean fitsInShort = ToIntWrapper.ShortToIntArray.fits(minValue) && ToIntWrapper.ShortToIntArray.fits(maxValue);

      boolean canBeShrinked = fitsInByte || fitsInShort;

      if (canBeShrinked) {
        return replaceWithShrinkedIntArray(dataStructureFactory, array, fitsInByte, fitsInShort);
      }
    }

    return array;
  }

  private static final class IntRange {
    /**
     * These start as identities for min and max, so an empty segment leaves the merged result
     * unchanged.
     */
    int currentMin = Integer.MAX_VALUE;
    int currentMax = Integer.MIN_VALUE;
  }

  private static IntArray replaceWithShrinkedIntArray(
      DataStructureFactory dataStructureFactory,
      IntArray array, boolean fitsInByte, boolean fitsInShort) {
    IntArray optimizedArray;

    // Byte is tested before short so the narrowest type that fits is used.
    if (fitsInByte) {
      // The slots are left uninitialized because the copy below overwrites all of them.
      optimizedArray = new ToIntWrapper.ByteToIntArray(dataStructureFactory, array.length(), Initialize.NO_INIT);
    } else if (fitsInShort) {
      optimizedArray = new ToIntWrapper.ShortToIntArray(dataStructureFactory, array.length(), Initialize.NO_INIT);
    } else {
      // This branch is reached only when both flags are false, which tryTypeStrengthReduction
      // never passes.
      throw new IllegalStateException("The array should be shrinkable, but apparently it is not");
    }

    // The copy must finish before the source is closed, and the lengths match by construction.
    arrayCopyParallel(array, optimizedArray);
    array.close();

    return optimizedArray;
  }
}
