/*
 * Orders int positions by the strings stored at them, using String.compareTo, so a sort can
 * permute indices instead of the strings themselves.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.impl.JavaGenericArray;

final class StringIndexComparator extends AbstractIndexComparator {
  private final GenericArray<String> data;

  StringIndexComparator(String[] data) {
    this.data = new JavaGenericArray<String>(data);
  }

  public StringIndexComparator(GenericArray<String> data) {
    this.data = data;
  }

  @Override
  protected int dataCompare(int o1, int o2) {
    // Negative when the string at o1 sorts before the one at o2.
    return data.get(o1).compareTo(data.get(o2));
  }
}
