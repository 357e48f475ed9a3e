package oracle.pgx.runtime.util.collections.lists;

import java.util.List;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Base of the float lists: keeps the factory that allocates their memory and compares element by
 * element with other float lists and with java.util lists.
 * Elements are compared with Float.compare, so NaN equals NaN and 0.0 differs from -0.0, as in
 * a comparison of the stored bits.
 */
public abstract class AbstractBigFloatList implements BigFloatList {

  private final DataStructureFactory dataStructureFactory;

  protected AbstractBigFloatList(DataStructureFactory dataStructureFactory) {
    this.dataStructureFactory = dataStructureFactory;
  }

  public DataStructureFactory getDataStructureFactory() {
    return dataStructureFactory;
  }

  /**
   * Equal when both lists have the same size and the same elements in the same order, whatever
   * their storage.
   */
  public boolean equalsBigFloatList(BigFloatList other) {
    // Comparing sizes first keeps other.get(i) within bounds.
    if (size() != other.size()) {
      return false;
    }
    // A long index, because size() is a long.
    for (long i = 0; i < size(); i++) {
      if (Float.compare(get(i), other.get(i)) != 0) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean equalsGenericList(List<Float> other) {
    if (size() != other.size()) {
      return false;
    }
    // A null element in other throws NullPointerException when it is unboxed.
    for (int i = 0; i < other.size(); i++) {
      // The boxed element is unboxed before the comparison. The sizes are equal, so the int index
      // reaches every element.
      if (Float.compare(get(i), other.get(i)) != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * The covariant return type means a clone keeps this base type.
   */
  @Override
  public abstract AbstractBigFloatList clone();
}
