package oracle.pgx.common;

/**
 * A value that can be read and replaced in place.
 */
public interface Mutable<T> {

  /**
   * GET reads the current value, and SET replaces it for later GET calls.
   */
  T GET();

  void SET(T value);
}
