/*
 * Presents an Object[][] in Array2DHelper's row layout as a GenericArray of E indexed by long. The
 * element class is kept alongside because the rows themselves are untyped. Every read and write
 * splits the index with Array2DHelper.getRowIdx and getColIdx. close and free both drop the row
 * reference, after which get, set and fill throw NullPointerException.
 */
package oracle.pgx.runtime.util.arrays.array2d;

import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.impl.AbstractJavaArray;

public class JavaGenericArray2D<E> extends AbstractJavaArray implements GenericArray<E>, Cloneable {

  /**
   * Not final because close and free set it to null.
   */
  private Object[][] array;
  private final long length;
  private final Class<E> genericClass;

  @SuppressWarnings("unchecked")
  public JavaGenericArray2D(final long length, final Class<E> clazz) {
    this.array = Array2DHelper.allocateObjectArray(length);
    this.length = length;
    this.genericClass = clazz;
  }

  @Override
  public final void close() {
    this.array = null;
  }

  @Override
  public final void free() {
    this.array = null;
  }


  private JavaGenericArray2D(Object[][] array, long length, Class<E> clazz) {
    this.array = array;
    this.length = length;
    this.genericClass = clazz;
  }

  @SuppressWarnings("unchecked")
  public JavaGenericArray2D(E[] array) {
    this.array = Array2DHelper.toArray2D(array);
    this.length = array.length;
    // For a String[] argument the runtime component type is String.class, so the element class
    // comes from the array itself.
    this.genericClass = (Class<E>) array.getClass().getComponentType();
  }

  @SuppressWarnings("unchecked")
  public JavaGenericArray2D(E[][] array) {
    // Stores the caller's array without copying, so later writes through either reference are seen
    // by both.
    this.array = array;
    this.length = Array2DHelper.length(array);
    // Two component steps go from E[][] to E[] to E.
    this.genericClass = (Class<E>) array.getClass().getComponentType().getComponentType();
  }

  @SuppressWarnings("unchecked")
  @Override
  public final E get(long idx) {
    int rowIdx = Array2DHelper.getRowIdx(idx);
    int colIdx = Array2DHelper.getColIdx(idx);
    return (E) array[rowIdx][colIdx];
  }

  @Override
  public E get(final long idx, final Class<E> expectedClass) {
    int rowIdx = Array2DHelper.getRowIdx(idx);
    int colIdx = Array2DHelper.getColIdx(idx);
    // Throws ClassCastException when the stored element is not an expectedClass; null passes
    // through.
    return expectedClass.cast(array[rowIdx][colIdx]);
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void set(long idx, E value) {
    int rowIdx = Array2DHelper.getRowIdx(idx);
    int colIdx = Array2DHelper.getColIdx(idx);
    array[rowIdx][colIdx] = value;
  }

  @Override
  public final long length() {
    return length;
  }

  @Override
  public Class<?> getElementType() {
    return getGenericClass();
  }

  @SuppressWarnings("unchecked")
  @Override
  public final JavaGenericArray2D<E> clone() {
    // The cloned rows are built as Object[][], so the element class is passed on from genericClass.
    return new JavaGenericArray2D<>(Array2DHelper.clone(array), length, genericClass);
  }

  /**
   * Half-open range: the slot at toIndex is left unchanged, and fromIndex ≥ toIndex writes
   * nothing.
   */
  public void fill(E val, long fromIndex, long toIndex) {
    for (long i = fromIndex; i < toIndex; i++) {
      int rowIdx = Array2DHelper.getRowIdx(i);
      int colIdx = Array2DHelper.getColIdx(i);
      array[rowIdx][colIdx] = val;
    }
  }

  @Override
  public Class<E> getGenericClass() {
    return this.genericClass;
  }

}
