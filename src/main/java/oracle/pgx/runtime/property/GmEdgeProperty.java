/*
 * Edge property whose stored long packs a table index and an entity index into one encoded value.
 * The set overloads turn an edge table or a table with properties into its dictionary index,
 * encode it together with the value through encodeTableAndIndex, and store the result with
 * setEncodedTableAndIndex.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableDictionary;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEdgeTableWithPropertiesDictionary;

public interface GmEdgeProperty
    extends GmGraphProperty<GmEdgeTable, GmEdgeTableWithProperties, GmEdgeTableDictionary, GmEdgeTableWithPropertiesDictionary>, GmProperty<Long> {

  /**
   * Strips the table part and returns only the entity index decoded from the packed value.
   */
  default long getIndexFromEncodedIndex(long encodedTableAndIndex) {
    return decodeEntityIndex(encodedTableAndIndex);
  }

  long get(long destinationEncodedGlobalEdgeIndex);

  void set(long edgeIndex, long val);

  default void set(long edgeIndex, GmEdgeTable table, long val) {
    set(edgeIndex, getTableIndex(table), val);
  }

  default void set(long edgeIndex, GmEdgeTableWithProperties table, long val) {
    set(edgeIndex, getTableWithPropertiesIndex(table), val);
  }

  /**
   * Both table-based overloads above reach here, because their arguments (long, int, long) match
   * this signature exactly rather than set(long, long).
   */
  default void set(long edgeIndex, int tableIndex, long localValueToSet) {
    setEncodedTableAndIndex(edgeIndex, encodeTableAndIndex(tableIndex, localValueToSet));
  }

}
