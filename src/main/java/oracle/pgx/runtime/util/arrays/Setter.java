package oracle.pgx.runtime.util.arrays;

/**
 * Takes an index and a value to write there.
 *
 * @param <T> type of the values that are set by this setter
 */
public interface Setter<T> {
  /**
   * Sets the value at the given index
   *
   * @param index the index where the value should be set
   * @param value the value to set
   */
  void set(long index, T value);
}
