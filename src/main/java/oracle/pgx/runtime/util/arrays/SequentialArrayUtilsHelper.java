/*
 * Carries out the fill, copy, range-compare and hash operations of ArrayUtilsHelper on the calling
 * thread. Each call goes straight to the filler, copier, comparer or hasher for the array in a
 * single call, and the range is never split into chunks.
 */
package oracle.pgx.runtime.util.arrays;

/**
 * {@link ArrayUtilsHelper} implementation that hands each operation directly to the given filler, copier, comparer
 * or hasher.
 */
final class SequentialArrayUtilsHelper extends ArrayUtilsHelper {
  @Override
  public void fill(IntArray array, int val, long fromIdx, long toIdx) {
    // Runs the inherited allocation check first, before the filler for this array type is looked
    // up. Every fill overload below keeps this same order.
    assertArrayIsAllocated(array, "array");
    getFillerFor(array).fill(array, val, fromIdx, toIdx);
  }

  @Override
  public void fill(LongArray array, long val, long fromIdx, long toIdx) {
    assertArrayIsAllocated(array, "array");
    getFillerFor(array).fill(array, val, fromIdx, toIdx);
  }

  @Override
  public void fill(ShortArray array, short val, long fromIdx, long toIdx) {
    assertArrayIsAllocated(array, "array");
    getFillerFor(array).fill(array, val, fromIdx, toIdx);
  }

  @Override
  public void fill(FloatArray array, float val, long fromIdx, long toIdx) {
    assertArrayIsAllocated(array, "array");
    getFillerFor(array).fill(array, val, fromIdx, toIdx);
  }

  @Override
  public void fill(DoubleArray array, double val, long fromIdx, long toIdx) {
    assertArrayIsAllocated(array, "array");
    getFillerFor(array).fill(array, val, fromIdx, toIdx);
  }

  @Override
  public void fill(BooleanArray array, boolean val, long fromIdx, long toIdx) {
    assertArrayIsAllocated(array, "array");
    getFillerFor(array).fill(array, val, fromIdx, toIdx);
  }

  @Override
  public <E> void fill(GenericArray<E> array, E val, long fromIdx, long toIdx) {
    assertArrayIsAllocated(array, "array");
    getFillerFor(array).fill(array, val, fromIdx, toIdx);
  }

  @Override
  public <S extends ArrayInterface, D extends ArrayInterface> void copy(ArrayCopier<S, D> copier, S source, long sourceIndex,
      D dest, long destIndex, long length) {
    // Copy and range comparison make no allocation check here. The whole range goes to the given
    // strategy object unchanged in one call.
    copier.copy(source, sourceIndex, dest, destIndex, length);
  }

  @Override
  public <T extends ArrayInterface> boolean arrayRangeEquals(ArrayComparer<T, T> comparer, T source, T dest,
      long startIndex, long length) {
    return comparer.arrayRangeEquals(source, dest, startIndex, length);
  }

  @Override
  <T extends ArrayInterface> int hash(ArrayHasher<T> hasher, T array) {
    // Hashes the whole array in one call, passing 0 as the start and the array's length as the end
    // bound. An array of length 5 reaches the hasher as the pair 0 and 5.
    return hasher.hash(array, 0L, array.length());
  }
}
