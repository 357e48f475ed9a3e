package oracle.pgx.common;

/**
 * Something that can tell how much memory it occupies.
 */
public interface Measurable {

  /**
   * @return the size in bytes
   */
  long getSizeInBytes();
}
