package oracle.pgx.common.util.vector;

import oracle.pgx.common.Measurable;

/**
 * A vector of fixed dimension.
 *
 * @param <T> the type of the components
 */
public interface Vect<T> extends Measurable {

  int getDimension();

  T[] toArray();

  T get(int index);

  /**
   * Changes one component in place; the dimension stays the same.
   */
  void set(int index, T value);
}
