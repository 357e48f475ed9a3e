/*
 * Stores very long sequences of elements in Java arrays of arrays. A flat long index is split into
 * a row (the bits above 30) and a column (the low 30 bits), so every row but the last holds
 * exactly MAX_COLS_LENGTH elements. The allocate methods build that shape for a given size, and
 * get, set and length read it back using the same split. toArray2D fills the shape from a
 * one-level array, and clone builds a new outer array whose rows are produced by the shared
 * allocation helper. Each group of methods repeats the same logic once per element type.
 */
package oracle.pgx.runtime.util.arrays.array2d;

import java.util.Date;

import oracle.pgx.runtime.Parallel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Array2DHelper {

  private Array2DHelper() {
  }

  private static final Logger LOG = LoggerFactory.getLogger(Array2DHelper.class);
  /**
   * Used by every allocate method for the full-length rows and by every clone method for creating
   * and copying each row.
   */
  private static final Array2DAllocationHelper ALLOCATION_HELPER = new Array2DAllocationHelper();

  /**
   * Equals 2^61 − 1, one less than the 2^31 row indices getRowIdx can yield times the 2^30 columns
   * per row.
   */
  public static final long SIZE_MAX = 2305843009213693951L;
  /**
   * The low 30 bits of a flat index select the column; getRowIdx shifts by the same 30 bits, so
   * the two parts never overlap.
   */
  private static final int COLS_MASK = 0x3fff_ffff;

  /**
   * 2^30 = 1073741824 elements per full row; every length method relies on all rows before the
   * last having exactly this size.
   */
  public static final int MAX_COLS_LENGTH = COLS_MASK + 1;

  // a flat index is split into a row (upper bits) and a column within a row of MAX_COLS_LENGTH elements
  static final int getRowIdx(long idx) {
    // For idx 3000000000 the row is 2 and getColIdx gives 3000000000 − 2·1073741824 = 852516352.
    // For idx −1 the row comes out as 0x7fff_ffff, which is past the end of any outer array, so
    // the access throws.
    return (int) ((idx >> 30) & 0x7fff_ffff);
  }

  static final int getColIdx(long idx) {
    // A size that is an exact multiple of MAX_COLS_LENGTH yields 0 here, which the allocate
    // methods read as having no partial last row.
    return (int) (idx & COLS_MASK);
  }

  /**
   * Builds floor(size / 2^30) full rows plus one shorter row for any remainder. For size 2^30 + 5
   * that is one full row and a last row of 5. For size 2^31 it is two full rows and no extra row.
   * For size 0 the outer array is empty.
   */
  public static final short[][] allocateShortArray(long size) {
    int numOverflowCols = getColIdx(size);
    int numFullRows = getRowIdx(size);
    boolean needOverflowArray = numOverflowCols != 0;
    int numRows = needOverflowArray ? numFullRows + 1 : numFullRows;
    LOG.debug("Allocated a short[" + numRows + "][] array.");
    short[][] result = new short[numRows][];
    // Only the full-length rows are delegated, given their count and width; the remainder row at
    // index numRows − 1 is created below, so the helper never handles it.
    ALLOCATION_HELPER.allocateArrayParallel(numFullRows, MAX_COLS_LENGTH, result);
    if (needOverflowArray) {
      LOG.debug("Allocated short[" + (numRows - 1) + "][" + numOverflowCols + "] array.");
      // This row is shorter than MAX_COLS_LENGTH, which is why the length methods read the last
      // row's own length instead of assuming a full row.
      result[numRows - 1] = new short[numOverflowCols];
    }
    return result;
  }

  /**
   * Same row split as allocateShortArray; every slot starts as null.
   */
  public static final String[][] allocateStringArray(long size) {
    int numOverflowCols = getColIdx(size);
    int numFullRows = getRowIdx(size);
    boolean needOverflowArray = numOverflowCols != 0;
    int numRows = needOverflowArray ? numFullRows + 1 : numFullRows;
    LOG.debug("Allocated a String[" + numRows + "][] array.");
    String[][] result = new String[numRows][];
    ALLOCATION_HELPER.allocateArrayParallel(numFullRows, MAX_COLS_LENGTH, result);
    if (needOverflowArray) {
      LOG.debug("Allocated String[" + (numRows - 1) + "][" + numOverflowCols + "] array.");
      result[numRows - 1] = new String[numOverflowCols];
    }
    return result;
  }

  /**
   * Same row split as allocateShortArray; every slot starts at 0.
   */
  public static final int[][] allocateIntArray(long size) {
    int numOverflowCols = getColIdx(size);
    int numFullRows = getRowIdx(size);
    boolean needOverflowArray = numOverflowCols != 0;
    int numRows = needOverflowArray ? numFullRows + 1 : numFullRows;
    LOG.debug("Allocated a int[" + numRows + "][] array.");
    int[][] result = new int[numRows][];
    ALLOCATION_HELPER.allocateArrayParallel(numFullRows, MAX_COLS_LENGTH, result);
    if (needOverflowArray) {
      LOG.debug("Allocated int[" + (numRows - 1) + "][" + numOverflowCols + "] array.");
      result[numRows - 1] = new int[numOverflowCols];
    }
    return result;
  }

  /**
   * Same row split as allocateShortArray; every slot starts at 0.0.
   */
  public static final double[][] allocateDoubleArray(long size) {
    int numOverflowCols = getColIdx(size);
    int numFullRows = getRowIdx(size);
    boolean needOverflowArray = numOverflowCols != 0;
    int numRows = needOverflowArray ? numFullRows + 1 : numFullRows;
    LOG.debug("Allocated a double[" + numRows + "][] array.");
    double[][] result = new double[numRows][];
    ALLOCATION_HELPER.allocateArrayParallel(numFullRows, MAX_COLS_LENGTH, result);
    if (needOverflowArray) {
      LOG.debug("Allocated double[" + (numRows - 1) + "][" + numOverflowCols + "] array.");
      result[numRows - 1] = new double[numOverflowCols];
    }
    return result;
  }

  /**
   * Same row split as allocateShortArray; every slot starts at 0.0f.
   */
  public static final float[][] allocateFloatArray(long size) {
    int numOverflowCols = getColIdx(size);
    int numFullRows = getRowIdx(size);
    boolean needOverflowArray = numOverflowCols != 0;
    int numRows = needOverflowArray ? numFullRows + 1 : numFullRows;
    LOG.debug("Allocated a float[" + numRows + "][] array.");
    float[][] result = new float[numRows][];
    ALLOCATION_HELPER.allocateArrayParallel(numFullRows, MAX_COLS_LENGTH, result);
    if (needOverflowArray) {
      LOG.debug("Allocated float[" + (numRows - 1) + "][" + numOverflowCols + "] array.");
      result[numRows - 1] = new float[numOverflowCols];
    }
    return result;
  }

  /**
   * Same row split as allocateShortArray; every slot starts at 0L.
   */
  public static final long[][] allocateLongArray(long size) {
    int numOverflowCols = getColIdx(size);
    int numFullRows = getRowIdx(size);
    boolean needOverflowArray = numOverflowCols != 0;
    int numRows = needOverflowArray ? numFullRows + 1 : numFullRows;
    LOG.debug("Allocated a long[" + numRows + "][] array.");
    long[][] result = new long[numRows][];
    ALLOCATION_HELPER.allocateArrayParallel(numFullRows, MAX_COLS_LENGTH, result);
    if (needOverflowArray) {
      LOG.debug("Allocated long[" + (numRows - 1) + "][" + numOverflowCols + "] array.");
      result[numRows - 1] = new long[numOverflowCols];
    }
    return result;
  }

  /**
   * Rows start with null references; JavaGenericArray2D builds its storage through this method.
   */
  public static final Object[][] allocateObjectArray(long size) {
    int numOverflowCols = getColIdx(size);
    int numFullRows = getRowIdx(size);
    boolean needOverflowArray = numOverflowCols != 0;
    int numRows = needOverflowArray ? numFullRows + 1 : numFullRows;
    LOG.debug("Allocated a Object[" + numRows + "][] array.");
    Object[][] result = new Object[numRows][];
    ALLOCATION_HELPER.allocateArrayParallel(numFullRows, MAX_COLS_LENGTH, result);
    if (needOverflowArray) {
      LOG.debug("Allocated Object[" + (numRows - 1) + "][" + numOverflowCols + "] array.");
      result[numRows - 1] = new Object[numOverflowCols];
    }
    return result;
  }

  /**
   * Same row split as allocateShortArray; every slot starts as false.
   */
  public static final boolean[][] allocateBooleanArray(long size) {
    int numOverflowCols = getColIdx(size);
    int numFullRows = getRowIdx(size);
    boolean needOverflowArray = numOverflowCols != 0;
    int numRows = needOverflowArray ? numFullRows + 1 : numFullRows;
    LOG.debug("Allocated a boolean[" + numRows + "][] array.");
    boolean[][] result = new boolean[numRows][];
    ALLOCATION_HELPER.allocateArrayParallel(numFullRows, MAX_COLS_LENGTH, result);
    if (needOverflowArray) {
      LOG.debug("Allocated boolean[" + (numRows - 1) + "][" + numOverflowCols + "] array.");
      result[numRows - 1] = new boolean[numOverflowCols];
    }
    return result;
  }

  /**
   * Same row split as allocateShortArray; every slot starts as null.
   */
  public static final Date[][] allocateDateArray(long size) {
    int numOverflowCols = getColIdx(size);
    int numFullRows = getRowIdx(size);
    boolean needOverflowArray = numOverflowCols != 0;
    int numRows = needOverflowArray ? numFullRows + 1 : numFullRows;
    LOG.debug("Allocated a Date[" + numRows + "][] array.");
    Date[][] result = new Date[numRows][];
    ALLOCATION_HELPER.allocateArrayParallel(numFullRows, MAX_COLS_LENGTH, result);
    if (needOverflowArray) {
      LOG.debug("Allocated Date[" + (numRows - 1) + "][" + numOverflowCols + "] array.");
      result[numRows - 1] = new Date[numOverflowCols];
    }
    return result;
  }

  /**
   * Same row split as allocateShortArray; every slot starts at zero.
   */
  public static final byte[][] allocateByteArray(long size) {
    int numOverflowCols = getColIdx(size);
    int numFullRows = getRowIdx(size);
    boolean needOverflowArray = numOverflowCols != 0;
    int numRows = needOverflowArray ? numFullRows + 1 : numFullRows;
    LOG.debug("Allocated a byte[" + numRows + "][] array.");
    byte[][] result = new byte[numRows][];
    ALLOCATION_HELPER.allocateArrayParallel(numFullRows, MAX_COLS_LENGTH, result);
    if (needOverflowArray) {
      LOG.debug("Allocated byte[" + (numRows - 1) + "][" + numOverflowCols + "] array.");
      result[numRows - 1] = new byte[numOverflowCols];
    }
    return result;
  }

  /**
   * An idx whose row or column falls outside the allocated rows throws
   * ArrayIndexOutOfBoundsException from the Java array access. This includes a column past the end
   * of the shorter last row.
   */
  public static final short get(short[][] array, long idx) {
    return array[getRowIdx(idx)][getColIdx(idx)];
  }

  /**
   * Uses the same row and column split as get, so a value stored here is read back by get with the
   * same idx.
   */
  public static final void set(short[][] array, long idx, short value) {
    array[getRowIdx(idx)][getColIdx(idx)] = value;
  }

  /**
   * Counts every row before the last as full: for 2 rows with a last row of 5 it returns
   * 1·1073741824 + 5. The empty check comes first because array[array.length − 1] would otherwise
   * index −1.
   */
  public static final long length(short[][] array) {
    if (array.length == 0) {
      return 0;
    }
    // The cast to long before multiplying matters: with three rows, 2·2^30 = 2^31 would already
    // overflow an int.
    return ((long) (array.length - 1)) * MAX_COLS_LENGTH + array[array.length - 1].length;
  }

  public static final String get(String[][] array, long idx) {
    return array[getRowIdx(idx)][getColIdx(idx)];
  }

  public static final void set(String[][] array, long idx, String value) {
    array[getRowIdx(idx)][getColIdx(idx)] = value;
  }

  /**
   * Gives the right count only for layouts whose rows before the last all hold MAX_COLS_LENGTH
   * elements, as the allocate methods produce.
   */
  public static final long length(String[][] array) {
    if (array.length == 0) {
      return 0;
    }
    return ((long) (array.length - 1)) * MAX_COLS_LENGTH + array[array.length - 1].length;
  }

  public static final int get(int[][] array, long idx) {
    return array[getRowIdx(idx)][getColIdx(idx)];
  }

  public static final void set(int[][] array, long idx, int value) {
    array[getRowIdx(idx)][getColIdx(idx)] = value;
  }

  public static final long length(int[][] array) {
    if (array.length == 0) {
      return 0;
    }
    return ((long) (array.length - 1)) * MAX_COLS_LENGTH + array[array.length - 1].length;
  }

  public static final double get(double[][] array, long idx) {
    return array[getRowIdx(idx)][getColIdx(idx)];
  }

  public static final void set(double[][] array, long idx, double value) {
    array[getRowIdx(idx)][getColIdx(idx)] = value;
  }

  public static final long length(double[][] array) {
    if (array.length == 0) {
      return 0;
    }
    return ((long) (array.length - 1)) * MAX_COLS_LENGTH + array[array.length - 1].length;
  }

  public static final float get(float[][] array, long idx) {
    return array[getRowIdx(idx)][getColIdx(idx)];
  }

  public static final void set(float[][] array, long idx, float value) {
    array[getRowIdx(idx)][getColIdx(idx)] = value;
  }

  public static final long length(float[][] array) {
    if (array.length == 0) {
      return 0;
    }
    return ((long) (array.length - 1)) * MAX_COLS_LENGTH + array[array.length - 1].length;
  }

  /**
   * idx 1073741824 is the first element of row 1, column 0.
   */
  public static final long get(long[][] array, long idx) {
    return array[getRowIdx(idx)][getColIdx(idx)];
  }

  public static final void set(long[][] array, long idx, long value) {
    array[getRowIdx(idx)][getColIdx(idx)] = value;
  }

  /**
   * A size that was an exact multiple of 2^30 leaves a full last row, so this returns rows · 2^30.
   */
  public static final long length(long[][] array) {
    if (array.length == 0) {
      return 0;
    }
    return ((long) (array.length - 1)) * MAX_COLS_LENGTH + array[array.length - 1].length;
  }

  public static final Object get(Object[][] array, long idx) {
    return array[getRowIdx(idx)][getColIdx(idx)];
  }

  public static final void set(Object[][] array, long idx, Object value) {
    array[getRowIdx(idx)][getColIdx(idx)] = value;
  }

  public static final long length(Object[][] array) {
    if (array.length == 0) {
      return 0;
    }
    return ((long) (array.length - 1)) * MAX_COLS_LENGTH + array[array.length - 1].length;
  }

  public static final boolean get(boolean[][] array, long idx) {
    return array[getRowIdx(idx)][getColIdx(idx)];
  }

  public static final void set(boolean[][] array, long idx, boolean value) {
    array[getRowIdx(idx)][getColIdx(idx)] = value;
  }

  public static final long length(boolean[][] array) {
    if (array.length == 0) {
      return 0;
    }
    return ((long) (array.length - 1)) * MAX_COLS_LENGTH + array[array.length - 1].length;
  }

  public static final Date get(Date[][] array, long idx) {
    return array[getRowIdx(idx)][getColIdx(idx)];
  }

  public static final void set(Date[][] array, long idx, Date value) {
    array[getRowIdx(idx)][getColIdx(idx)] = value;
  }

  public static final long length(Date[][] array) {
    if (array.length == 0) {
      return 0;
    }
    return ((long) (array.length - 1)) * MAX_COLS_LENGTH + array[array.length - 1].length;
  }

  public static final byte get(byte[][] array, long idx) {
    return array[getRowIdx(idx)][getColIdx(idx)];
  }

  public static final void set(byte[][] array, long idx, byte value) {
    array[getRowIdx(idx)][getColIdx(idx)] = value;
  }

  public static final long length(byte[][] array) {
    if (array.length == 0) {
      return 0;
    }
    return ((long) (array.length - 1)) * MAX_COLS_LENGTH + array[array.length - 1].length;
  }

  /**
   * Returns null for a null source. A Java array has at most Integer.MAX_VALUE = 2^31 − 1
   * elements, fewer than two full rows, so the result has at most two rows and only rows 0 and 1
   * need filling.
   */
  public static final short[][] toArray2D(final short[] copy) {
    if (copy == null) {
      return null;
    }
    short[][] newArray = Array2DHelper.allocateShortArray(copy.length);
    // The test is strictly greater, so a source of exactly 2^30 elements fits in row 0 and takes
    // the else branch. For length 2^30 + 10, row 0 is passed to Parallel.arrayCopy with the whole
    // source, and the last 10 elements, from source offset 2^30, go to row 1 at offset 0.
    if (copy.length > MAX_COLS_LENGTH) {
      Parallel.arrayCopy(copy, newArray[0]);
      System.arraycopy(copy, MAX_COLS_LENGTH, newArray[1], 0, copy.length - MAX_COLS_LENGTH);
    } else if (copy.length > 0) {
      Parallel.arrayCopy(copy, newArray[0]);
    }
    return newArray;
  }


  public static final String[][] toArray2D(final String[] copy) {
    if (copy == null) {
      return null;
    }
    String[][] newArray = Array2DHelper.allocateStringArray(copy.length);
    if (copy.length > MAX_COLS_LENGTH) {
      Parallel.arrayCopy(copy, newArray[0]);
      System.arraycopy(copy, MAX_COLS_LENGTH, newArray[1], 0, copy.length - MAX_COLS_LENGTH);
    } else if (copy.length > 0) {
      Parallel.arrayCopy(copy, newArray[0]);
    }
    return newArray;
  }


  public static final int[][] toArray2D(final int[] copy) {
    if (copy == null) {
      return null;
    }
    int[][] newArray = Array2DHelper.allocateIntArray(copy.length);
    if (copy.length > MAX_COLS_LENGTH) {
      Parallel.arrayCopy(copy, newArray[0]);
      System.arraycopy(copy, MAX_COLS_LENGTH, newArray[1], 0, copy.length - MAX_COLS_LENGTH);
    } else if (copy.length > 0) {
      Parallel.arrayCopy(copy, newArray[0]);
    }
    return newArray;
  }


  public static final double[][] toArray2D(final double[] copy) {
    if (copy == null) {
      return null;
    }
    double[][] newArray = Array2DHelper.allocateDoubleArray(copy.length);
    if (copy.length > MAX_COLS_LENGTH) {
      Parallel.arrayCopy(copy, newArray[0]);
      System.arraycopy(copy, MAX_COLS_LENGTH, newArray[1], 0, copy.length - MAX_COLS_LENGTH);
    } else if (copy.length > 0) {
      Parallel.arrayCopy(copy, newArray[0]);
    }
    return newArray;
  }


  public static final float[][] toArray2D(final float[] copy) {
    if (copy == null) {
      return null;
    }
    float[][] newArray = Array2DHelper.allocateFloatArray(copy.length);
    if (copy.length > MAX_COLS_LENGTH) {
      Parallel.arrayCopy(copy, newArray[0]);
      System.arraycopy(copy, MAX_COLS_LENGTH, newArray[1], 0, copy.length - MAX_COLS_LENGTH);
    } else if (copy.length > 0) {
      Parallel.arrayCopy(copy, newArray[0]);
    }
    return newArray;
  }


  public static final long[][] toArray2D(final long[] copy) {
    if (copy == null) {
      return null;
    }
    long[][] newArray = Array2DHelper.allocateLongArray(copy.length);
    if (copy.length > MAX_COLS_LENGTH) {
      Parallel.arrayCopy(copy, newArray[0]);
      System.arraycopy(copy, MAX_COLS_LENGTH, newArray[1], 0, copy.length - MAX_COLS_LENGTH);
    } else if (copy.length > 0) {
      Parallel.arrayCopy(copy, newArray[0]);
    }
    return newArray;
  }


  /**
   * JavaGenericArray2D's E[] constructor converts through this overload.
   */
  public static final Object[][] toArray2D(final Object[] copy) {
    if (copy == null) {
      return null;
    }
    Object[][] newArray = Array2DHelper.allocateObjectArray(copy.length);
    if (copy.length > MAX_COLS_LENGTH) {
      Parallel.arrayCopy(copy, newArray[0]);
      System.arraycopy(copy, MAX_COLS_LENGTH, newArray[1], 0, copy.length - MAX_COLS_LENGTH);
    } else if (copy.length > 0) {
      Parallel.arrayCopy(copy, newArray[0]);
    }
    return newArray;
  }


  public static final boolean[][] toArray2D(final boolean[] copy) {
    if (copy == null) {
      return null;
    }
    boolean[][] newArray = Array2DHelper.allocateBooleanArray(copy.length);
    if (copy.length > MAX_COLS_LENGTH) {
      Parallel.arrayCopy(copy, newArray[0]);
      System.arraycopy(copy, MAX_COLS_LENGTH, newArray[1], 0, copy.length - MAX_COLS_LENGTH);
    } else if (copy.length > 0) {
      Parallel.arrayCopy(copy, newArray[0]);
    }
    return newArray;
  }


  public static final Date[][] toArray2D(final Date[] copy) {
    if (copy == null) {
      return null;
    }
    Date[][] newArray = Array2DHelper.allocateDateArray(copy.length);
    if (copy.length > MAX_COLS_LENGTH) {
      Parallel.arrayCopy(copy, newArray[0]);
      System.arraycopy(copy, MAX_COLS_LENGTH, newArray[1], 0, copy.length - MAX_COLS_LENGTH);
    } else if (copy.length > 0) {
      Parallel.arrayCopy(copy, newArray[0]);
    }
    return newArray;
  }


  public static final byte[][] toArray2D(final byte[] copy) {
    if (copy == null) {
      return null;
    }
    byte[][] newArray = Array2DHelper.allocateByteArray(copy.length);
    if (copy.length > MAX_COLS_LENGTH) {
      Parallel.arrayCopy(copy, newArray[0]);
      System.arraycopy(copy, MAX_COLS_LENGTH, newArray[1], 0, copy.length - MAX_COLS_LENGTH);
    } else if (copy.length > 0) {
      Parallel.arrayCopy(copy, newArray[0]);
    }
    return newArray;
  }


  /**
   * Allocates only the outer array with the source's row count; creating each row and copying its
   * contents is left to the allocation helper, which receives source and dest together. A null
   * source throws NullPointerException at source.length, unlike toArray2D, which returns null.
   */
  public static final short[][] clone(short[][] source) {
    short[][] dest = new short[source.length][];
    Array2DHelper.ALLOCATION_HELPER.allocateAndCopyArrayParallel(source, dest);
    return dest;
  }

  public static final String[][] clone(String[][] source) {
    String[][] dest = new String[source.length][];
    Array2DHelper.ALLOCATION_HELPER.allocateAndCopyArrayParallel(source, dest);
    return dest;
  }

  public static final int[][] clone(int[][] source) {
    int[][] dest = new int[source.length][];
    Array2DHelper.ALLOCATION_HELPER.allocateAndCopyArrayParallel(source, dest);
    return dest;
  }

  public static final double[][] clone(double[][] source) {
    double[][] dest = new double[source.length][];
    Array2DHelper.ALLOCATION_HELPER.allocateAndCopyArrayParallel(source, dest);
    return dest;
  }

  public static final float[][] clone(float[][] source) {
    float[][] dest = new float[source.length][];
    Array2DHelper.ALLOCATION_HELPER.allocateAndCopyArrayParallel(source, dest);
    return dest;
  }

  public static final long[][] clone(long[][] source) {
    long[][] dest = new long[source.length][];
    Array2DHelper.ALLOCATION_HELPER.allocateAndCopyArrayParallel(source, dest);
    return dest;
  }

  /**
   * JavaGenericArray2D.clone uses this overload for its storage.
   */
  public static final Object[][] clone(Object[][] source) {
    Object[][] dest = new Object[source.length][];
    Array2DHelper.ALLOCATION_HELPER.allocateAndCopyArrayParallel(source, dest);
    return dest;
  }

  public static final boolean[][] clone(boolean[][] source) {
    boolean[][] dest = new boolean[source.length][];
    Array2DHelper.ALLOCATION_HELPER.allocateAndCopyArrayParallel(source, dest);
    return dest;
  }

  public static final Date[][] clone(Date[][] source) {
    Date[][] dest = new Date[source.length][];
    Array2DHelper.ALLOCATION_HELPER.allocateAndCopyArrayParallel(source, dest);
    return dest;
  }

  public static final byte[][] clone(byte[][] source) {
    byte[][] dest = new byte[source.length][];
    Array2DHelper.ALLOCATION_HELPER.allocateAndCopyArrayParallel(source, dest);
    return dest;
  }

}
