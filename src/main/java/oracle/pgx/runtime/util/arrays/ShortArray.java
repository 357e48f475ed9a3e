package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;

/**
 * An array of short values.
 */
public interface ShortArray extends ArrayInterface, SynchronizedMemoryResource {

  /**
   * This constant is implicitly public static final. getElementType returns it, so every
   * implementation reports short.class.
   */
  Class<?> ELEMENT_TYPE = short.class;

  /**
   * @return the short value stored at the given index
   */
  short get(long idx);

  /**
   * Writes a value to the given index.
   */
  void set(long idx, short val);

  /**
   * Atomically writes a value at the given index only if the current value equals {@code expectedValue}.
   *
   * @return whether the value was written
   */
  boolean compareAndSet(long idx, short expectedValue, short value);

  /**
   * Returns a copy of this array.
   */
  ShortArray clone();

  @Override
  boolean isAllocated();

  @Override
  default Class<?> getElementType() {
    return ELEMENT_TYPE;
  }

  /**
   * The address is treated as an element index, not a byte offset. It is passed unchanged to get.
   */
  default short getValueAt(long address) {
    return get(address);
  }

  default void setValueAt(long address, short value) {
    set(address, value);
  }

  @Override
  default long getSizeInBytes() {
    // Size is element count times the size of a short. For example, 1000 elements at 2 bytes each
    // gives 2000 bytes. Any per-element null bookkeeping that an implementation keeps is not
    // counted.
    return length() * UnsafeUtils.SIZE_OF_Short;
  }
}
