package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.util.MemoryResource;

/**
 * Common super-interface for all types of array implementations
 */
public interface ArrayInterface extends MemoryResource, Cloneable, Measurable {

  /**
   * Returns the length of the array
   *
   * @return the length of the array
   */
  long length();

  /**
   * Returns the element type of the array
   *
   * @return the element type of the array
   */
  Class<?> getElementType();

  /**
   * Returns the address (usually aligned, may be physical) containing the array's storage for element at logical index
   *
   * @param index the logical index
   * @return the address (usually aligned, may be physical) containing the array's storage for element at logical index
   */
  default long getAddressOf(long index) {
    // By default address equals index, so getIndexOf(getAddressOf(i)) == i; implementations that
    // override one of these methods must override the other to keep them inverse.
    return index;
  }

  /**
   * Returns the increment of elements within this array (usually 1, but may be > 1)
   *
   * @return the increment of elements within this array (usually 1, but may be > 1)
   */
  default long getIncrement() {
    // Gives the distance between the addresses of neighbouring elements; with an increment of 2,
    // index 3 would map to address 6 if the address methods are overridden to match.
    return 1;
  }

  /**
   * Returns the logical index of a given physical address within this array
   *
   * @param address the address
   * @return the logical index of a given physical address within this array
   */
  default long getIndexOf(long address) {
    // Inverse of getAddressOf; the default identity mapping fits contiguous storage with an
    // increment of 1.
    return address;
  }

}
