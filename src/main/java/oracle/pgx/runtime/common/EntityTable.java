package oracle.pgx.runtime.common;

/**
 * A table of vertices, edges or rows, seen only through the number of its elements.
 */
public interface EntityTable {

  /**
   * Returns the number of elements (vertices, edges or rows) in this table.
   */
  long numElements();
}
