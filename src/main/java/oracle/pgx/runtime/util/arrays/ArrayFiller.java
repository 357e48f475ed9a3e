/*
 * Sets every element in the half-open range [fromIdx, toIdx) of a typed array to one value. Each
 * nested class overloads fill for six primitive element kinds plus generic arrays, and each class
 * stands for one strategy. The strategies are plain set loops that work on any implementation,
 * Arrays.fill on the backing Java array, delegation to the unsafe array classes' own fill, and a
 * set loop that leaves its arguments untouched.
 */
package oracle.pgx.runtime.util.arrays;

import java.util.Arrays;
import java.util.Date;

import oracle.pgx.runtime.util.arrays.array2d.JavaGenericArray2D;
import oracle.pgx.runtime.util.arrays.impl.JavaArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeBooleanArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDateArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDoubleArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeFloatArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeShortArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeStringArray;

/**
 * toIdx is exclusive. The loop-based fillers treat fromIdx >= toIdx as an empty range, while
 * Arrays.fill in JavaArrayFiller throws IllegalArgumentException when fromIdx > toIdx.
 */
interface ArrayFiller {
  void fill(BooleanArray array, boolean val, long fromIdx, long toIdx);

  void fill(IntArray array, int val, long fromIdx, long toIdx);

  void fill(LongArray array, long val, long fromIdx, long toIdx);

  void fill(ShortArray array, short val, long fromIdx, long toIdx);

  void fill(FloatArray array, float val, long fromIdx, long toIdx);

  void fill(DoubleArray array, double val, long fromIdx, long toIdx);

  <E> void fill(GenericArray<E> array, E val, long fromIdx, long toIdx);

  /**
   * Uses only the set method every typed array exposes, so it fills any implementation one element
   * at a time. fromIdx doubles as the cursor; for example, fromIdx 3 and toIdx 6 set indices 3, 4
   * and 5.
   */
  final class PrimTypeArrayFiller implements ArrayFiller {
    @Override
    public void fill(BooleanArray array, boolean val, long fromIdx, long toIdx) {
      while (fromIdx < toIdx) {
        array.set(fromIdx++, val);
      }
    }

    @Override
    public void fill(IntArray array, int val, long fromIdx, long toIdx) {
      while (fromIdx < toIdx) {
        array.set(fromIdx++, val);
      }
    }

    @Override
    public void fill(LongArray array, long val, long fromIdx, long toIdx) {
      while (fromIdx < toIdx) {
        array.set(fromIdx++, val);
      }
    }

    @Override
    public void fill(ShortArray array, short val, long fromIdx, long toIdx) {
      while (fromIdx < toIdx) {
        array.set(fromIdx++, val);
      }
    }

    @Override
    public void fill(FloatArray array, float val, long fromIdx, long toIdx) {
      while (fromIdx < toIdx) {
        array.set(fromIdx++, val);
      }
    }

    @Override
    public void fill(DoubleArray array, double val, long fromIdx, long toIdx) {
      while (fromIdx < toIdx) {
        array.set(fromIdx++, val);
      }
    }

    @Override
    public <E> void fill(GenericArray<E> array, E val, long fromIdx, long toIdx) {
      while (fromIdx < toIdx) {
        array.set(fromIdx++, val);
      }
    }
  }

  /**
   * Writes straight into the backing Java array. Each overload casts the array to JavaArray and
   * its backing object to the matching primitive array, so any other implementation, or a backing
   * array of another type, raises ClassCastException. Arrays.fill then checks the int-narrowed
   * range and throws ArrayIndexOutOfBoundsException for fromIdx < 0 or toIdx past the length.
   */
  final class JavaArrayFiller implements ArrayFiller {
    @Override
    public void fill(IntArray array, int val, long fromIdx, long toIdx) {
      int[] phys = (int[]) ((JavaArray<?>) array).getJavaArray();
      Arrays.fill(phys, (int) fromIdx, (int) toIdx, val);
    }

    @Override
    public void fill(LongArray array, long val, long fromIdx, long toIdx) {
      long[] phys = (long[]) ((JavaArray<?>) array).getJavaArray();
      Arrays.fill(phys, (int) fromIdx, (int) toIdx, val);
    }

    @Override
    public void fill(ShortArray array, short val, long fromIdx, long toIdx) {
      short[] phys = (short[]) ((JavaArray<?>) array).getJavaArray();
      Arrays.fill(phys, (int) fromIdx, (int) toIdx, val);
    }

    @Override
    public void fill(FloatArray array, float val, long fromIdx, long toIdx) {
      float[] phys = (float[]) ((JavaArray<?>) array).getJavaArray();
      Arrays.fill(phys, (int) fromIdx, (int) toIdx, val);
    }

    @Override
    public void fill(DoubleArray array, double val, long fromIdx, long toIdx) {
      double[] phys = (double[]) ((JavaArray<?>) array).getJavaArray();
      Arrays.fill(phys, (int) fromIdx, (int) toIdx, val);
    }

    @Override
    public <E> void fill(GenericArray<E> array, E val, long fromIdx, long toIdx) {
      // Generic arrays are backed by Object[]. If the backing array's runtime component type is
      // narrower, storing an incompatible val raises ArrayStoreException.
      Object[] phys = (Object[]) ((JavaArray<?>) array).getJavaArray();
      Arrays.fill(phys, (int) fromIdx, (int) toIdx, val);
    }

    @Override
    public void fill(BooleanArray array, boolean val, long fromIdx, long toIdx) {
      boolean[] phys = (boolean[]) ((JavaArray<?>) array).getJavaArray();
      Arrays.fill(phys, (int) fromIdx, (int) toIdx, val);
    }
  }

  /**
   * Each overload casts to the concrete unsafe class for that element kind and calls its own range
   * fill. Passing an array of any other implementation raises ClassCastException.
   */
  final class UnsafeArrayFiller implements ArrayFiller {
    @Override
    public void fill(IntArray array, int val, long fromIdx, long toIdx) {
      ((UnsafeIntArray) array).fill(val, fromIdx, toIdx);
    }

    @Override
    public void fill(LongArray array, long val, long fromIdx, long toIdx) {
      ((UnsafeLongArray) array).fill(val, fromIdx, toIdx);
    }

    @Override
    public void fill(ShortArray array, short val, long fromIdx, long toIdx) {
      ((UnsafeShortArray) array).fill(val, fromIdx, toIdx);
    }

    @Override
    public void fill(FloatArray array, float val, long fromIdx, long toIdx) {
      ((UnsafeFloatArray) array).fill(val, fromIdx, toIdx);
    }

    @Override
    public void fill(DoubleArray array, double val, long fromIdx, long toIdx) {
      ((UnsafeDoubleArray) array).fill(val, fromIdx, toIdx);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> void fill(GenericArray<E> array, E val, long fromIdx, long toIdx) {
      // Generic arrays have no single unsafe class, so the runtime type picks the target. Date and
      // string arrays, including their subclasses, take val cast to Date or String, and a
      // mismatched value throws ClassCastException.
      if (array instanceof UnsafeDateArray) {
        UnsafeDateArray dateArray = (UnsafeDateArray) array;
        dateArray.fill((Date) val, fromIdx, toIdx);
      } else if (array instanceof UnsafeStringArray) {
        UnsafeStringArray stringArray = (UnsafeStringArray) array;
        stringArray.fill((String) val, fromIdx, toIdx);
      } else if (array.getClass() == JavaGenericArray2D.class) {
        JavaGenericArray2D<E> generic2dArray = (JavaGenericArray2D<E>) array;
        generic2dArray.fill(val, fromIdx, toIdx);
      } else {
        // Any other generic array type has no range fill here.
        throw new IllegalArgumentException("Fill not defined for array type: " + array.getClass());
      }
    }

    @Override
    public void fill(BooleanArray array, boolean val, long fromIdx, long toIdx) {
      ((UnsafeBooleanArray) array).fill(val, fromIdx, toIdx);
    }
  }

  /**
   * Same per-element set loops as PrimTypeArrayFiller, but with a separate loop variable, so the
   * fromIdx argument is left unchanged.
   */
  final class FallbackFiller implements ArrayFiller {
    @Override
    public void fill(IntArray array, int val, long fromIdx, long toIdx) {
      for (long i = fromIdx; i < toIdx; ++i) {
        array.set(i, val);
      }
    }

    @Override
    public void fill(LongArray array, long val, long fromIdx, long toIdx) {
      for (long i = fromIdx; i < toIdx; ++i) {
        array.set(i, val);
      }
    }

    @Override
    public void fill(ShortArray array, short val, long fromIdx, long toIdx) {
      for (long i = fromIdx; i < toIdx; ++i) {
        array.set(i, val);
      }
    }

    @Override
    public void fill(FloatArray array, float val, long fromIdx, long toIdx) {
      for (long i = fromIdx; i < toIdx; ++i) {
        array.set(i, val);
      }
    }

    @Override
    public void fill(DoubleArray array, double val, long fromIdx, long toIdx) {
      for (long i = fromIdx; i < toIdx; ++i) {
        array.set(i, val);
      }
    }

    @Override
    public <E> void fill(GenericArray<E> array, E val, long fromIdx, long toIdx) {
      for (long i = fromIdx; i < toIdx; ++i) {
        array.set(i, val);
      }
    }

    @Override
    public void fill(BooleanArray array, boolean val, long fromIdx, long toIdx) {
      // The range is empty when fromIdx >= toIdx; for example, fromIdx 4 and toIdx 4 write
      // nothing.
      for (long i = fromIdx; i < toIdx; ++i) {
        array.set(i, val);
      }
    }
  }

}
