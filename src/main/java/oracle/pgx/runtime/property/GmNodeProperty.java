/*
 * Vertex property whose values pack a vertex-table code and a vertex index into one long through
 * the GmGraphProperty encoding. Callers can pass a table or a table with properties. The defaults
 * resolve it to its dictionary code, encode it with the vertex index and store the result through
 * setEncodedTableAndIndex.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableDictionary;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithPropertiesDictionary;

public interface GmNodeProperty
    extends GmGraphProperty<GmVertexTable, GmVertexTableWithProperties, GmVertexTableDictionary, GmVertexTableWithPropertiesDictionary>, GmProperty<Integer> {

  /**
   * The decoded entity index is narrowed to int by a cast, so it must fit in an int or its high
   * bits are lost.
   */
  default int getIndexFromEncodedIndex(long encodedTableAndIndex) {
    return (int) decodeEntityIndex(encodedTableAndIndex);
  }

  int get(long destinationEncodedGlobalVertexIndex);

  void set(long vertexIndex, int val);

  default void set(long vertexIndex, GmVertexTable table, int val) {
    set(vertexIndex, getTableIndex(table), val);
  }

  default void set(long vertexIndex, GmVertexTableWithProperties table, int val) {
    set(vertexIndex, getTableWithPropertiesIndex(table), val);
  }

  /**
   * The table overloads above reach here: their int value widens to long, and no other
   * three-argument set takes an int code.
   */
  default void set(long vertexIndex, int tableIndex, long localValueToSet) {
    setEncodedTableAndIndex(vertexIndex, encodeTableAndIndex(tableIndex, localValueToSet));
  }
}
