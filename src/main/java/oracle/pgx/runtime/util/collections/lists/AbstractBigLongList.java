package oracle.pgx.runtime.util.collections.lists;

import java.util.List;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Base of the long lists: keeps the factory that allocates their memory and compares element by
 * element with other long lists and with java.util lists.
 */
public abstract class AbstractBigLongList implements BigLongList {

  private final DataStructureFactory dataStructureFactory;

  protected AbstractBigLongList(DataStructureFactory dataStructureFactory) {
    this.dataStructureFactory = dataStructureFactory;
  }

  public DataStructureFactory getDataStructureFactory() {
    return dataStructureFactory;
  }

  /**
   * Equal when both lists have the same size and the same elements in the same order, whatever
   * their storage.
   */
  public boolean equalsBigLongList(BigLongList other) {
    // Comparing sizes first keeps other.get(i) within bounds.
    if (size() != other.size()) {
      return false;
    }
    // A long index, because size() is a long.
    for (long i = 0; i < size(); i++) {
      if (get(i) != other.get(i)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean equalsGenericList(List<Long> other) {
    if (size() != other.size()) {
      return false;
    }
    // A null element in other throws NullPointerException when it is unboxed.
    for (int i = 0; i < other.size(); i++) {
      // The Long is unboxed, so values are compared, not references.
      if (get(i) != other.get(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The covariant return type means a clone keeps this base type.
   */
  @Override
  public abstract AbstractBigLongList clone();
}
