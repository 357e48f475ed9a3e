package oracle.pgx.runtime;

/**
 * Interface representing an index on a given table (i.e. a vertex or edge table).
 */
public interface GraphIndex {

  /**
   * @return if the index is usable
   */
  boolean isValid();

  /**
   * Marks the index as not usable (it still needs to be dropped later
   * with {@link #dropIndex()}).
   */
  void invalidate();

  /**
   * Drops this index.
   */
  void dropIndex();
}
