/*
 * Copies a run of len elements from one array position to another, with each nested class handling
 * one pairing of source and destination storage. Two Java-heap arrays go through System.arraycopy
 * on their backing arrays, and any pairing that involves an UnsafeArray goes through
 * UnsafeUtils.arrayCopy. Each typed interface pair uses a front-to-back get/set loop, and
 * FallbackCopier finds get and set by reflection on the runtime classes.
 */
package oracle.pgx.runtime.util.arrays;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.impl.JavaArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeArray;

/**
 * Copies elements from one array to another
 *
 * @param <TSrc> the source array type
 * @param <TDst> the destination array type
 */
interface ArrayCopier<TSrc extends ArrayInterface, TDst extends ArrayInterface> {
  /**
   * Copies elements from the source array to the destination array
   *
   * @param src
   *          the array from which to copy
   * @param srcIdx
   *          copying starts from this position in the source array
   * @param dst
   *          the array to which to copy
   * @param dstIdx
   *          copying starts at this position in the destination array
   * @param len
   *          number of elements to copy
   */
  void copy(TSrc src, long srcIdx, TDst dst, long dstIdx, long len);

  /**
   * System.arraycopy takes int positions, so the long indices and length are narrowed. It throws
   * IndexOutOfBoundsException for a range past either end and ArrayStoreException when the backing
   * arrays' element types differ, and it copies overlapping ranges of one array as if through a
   * temporary copy.
   */
  final class JavaToJavaCopier<S extends JavaArray<?>, D extends JavaArray<?>>
      implements ArrayCopier<S, D> {
    @Override
    public void copy(S src, long srcIdx, D dst, long dstIdx, long len) {
      System.arraycopy(src.getJavaArray(), (int) srcIdx, dst.getJavaArray(), (int) dstIdx,
          (int) len);
    }
  }

  /**
   * The same UnsafeUtils.arrayCopy call serves this class and the two mixed Java/unsafe copiers
   * below; only the static parameter types differ.
   */
  final class UnsafeToUnsafeCopier implements ArrayCopier<UnsafeArray, UnsafeArray> {
    @Override
    public void copy(UnsafeArray src, long srcIdx, UnsafeArray dst, long dstIdx, long len) {
      UnsafeUtils.arrayCopy(src, srcIdx, dst, dstIdx, len);
    }
  }

  final class JavaToUnsafeCopier<S extends JavaArray<?>> implements ArrayCopier<S, UnsafeArray> {
    @Override
    public void copy(S src, long srcIdx, UnsafeArray dst, long dstIdx, long len) {
      UnsafeUtils.arrayCopy(src, srcIdx, dst, dstIdx, len);
    }
  }

  final class UnsafeToJavaCopier<D extends JavaArray<?>> implements ArrayCopier<UnsafeArray, D> {
    @Override
    public void copy(UnsafeArray src, long srcIdx, D dst, long dstIdx, long len) {
      UnsafeUtils.arrayCopy(src, srcIdx, dst, dstIdx, len);
    }
  }

  /**
   * Copies front to back through get and set, so len 0 does nothing, and srcIdx 2, dstIdx 5, len 3
   * writes src[2], src[3], src[4] into dst[5], dst[6], dst[7]. Within one array, an overlapping
   * copy keeps its source intact only when dstIdx is not after srcIdx.
   */
  final class BooleanArrayCopier implements ArrayCopier<BooleanArray, BooleanArray> {
    @Override
    public void copy(BooleanArray src, long srcIdx, BooleanArray dst, long dstIdx, long len) {
      for (long j = 0; j < len; ++j) {
        dst.set(dstIdx++, src.get(srcIdx++));
      }
    }
  }

  final class ShortArrayCopier implements ArrayCopier<ShortArray, ShortArray> {
    @Override
    public void copy(ShortArray src, long srcIdx, ShortArray dst, long dstIdx, long len) {
      for (long j = 0; j < len; ++j) {
        dst.set(dstIdx++, src.get(srcIdx++));
      }
    }
  }

  final class IntArrayCopier implements ArrayCopier<IntArray, IntArray> {
    @Override
    public void copy(IntArray src, long srcIdx, IntArray dst, long dstIdx, long len) {
      for (long j = 0; j < len; ++j) {
        dst.set(dstIdx++, src.get(srcIdx++));
      }
    }
  }

  final class LongArrayCopier implements ArrayCopier<LongArray, LongArray> {
    @Override
    public void copy(LongArray src, long srcIdx, LongArray dst, long dstIdx, long len) {
      for (long j = 0; j < len; ++j) {
        dst.set(dstIdx++, src.get(srcIdx++));
      }
    }
  }

  final class FloatArrayCopier implements ArrayCopier<FloatArray, FloatArray> {
    @Override
    public void copy(FloatArray src, long srcIdx, FloatArray dst, long dstIdx, long len) {
      for (long j = 0; j < len; ++j) {
        dst.set(dstIdx++, src.get(srcIdx++));
      }
    }
  }

  final class DoubleArrayCopier implements ArrayCopier<DoubleArray, DoubleArray> {
    @Override
    public void copy(DoubleArray src, long srcIdx, DoubleArray dst, long dstIdx, long len) {
      for (long j = 0; j < len; ++j) {
        dst.set(dstIdx++, src.get(srcIdx++));
      }
    }
  }

  /**
   * Same front-to-back loop as the typed copiers above, with E tying both arrays to one element
   * type.
   */
  final class GenericCopier<E> implements ArrayCopier<GenericArray<E>, GenericArray<E>> {
    @Override
    public void copy(GenericArray<E> src, long srcIdx, GenericArray<E> dst, long dstIdx, long len) {
      for (long j = 0; j < len; ++j) {
        dst.set(dstIdx++, src.get(srcIdx++));
      }
    }
  }

  final class FallbackCopier implements ArrayCopier<ArrayInterface, ArrayInterface> {
    @Override
    public final void copy(ArrayInterface src, long srcIdx, ArrayInterface dst, long dstIdx,
        long len) {
      Class<?> srcArrayClass = src.getClass();
      Class<?> dstArrayClass = dst.getClass();
      try {
        // Both methods are looked up once before the loop, on the runtime classes, so a missing
        // method fails even when len is 0. getMethod matches parameter types exactly, so the
        // destination needs a public set(long, T) where T is the getter's exact return type; for
        // example, int get(long) requires set(long, int).
        Method getterMethod = srcArrayClass.getMethod("get", long.class);
        Method setterMethod = dstArrayClass.getMethod("set", long.class, getterMethod.getReturnType());
        for (long j = 0; j < len; ++j) {
          setterMethod.invoke(dst, dstIdx + j, getterMethod.invoke(src, srcIdx + j));
        }
      } catch (NoSuchMethodException | SecurityException | IllegalAccessException
          | IllegalArgumentException | InvocationTargetException e) {
        // Every reflective failure is rethrown unchecked, including an exception thrown inside get
        // or set, which arrives wrapped in InvocationTargetException.
        throw new RuntimeException(e);
      }
    }
  }

}
