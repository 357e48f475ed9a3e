/*
 * Shared contract for vertex and edge properties whose values point into entity tables. Each table
 * is named by an int code from a table dictionary or from a table-with-properties dictionary, and
 * that code is packed with an entity index into one long. Implementations provide the encoding,
 * decoding and storage, while the default methods chain them: decode the table code, then look it
 * up in the right dictionary. The dictionaries must be set before the lookups run.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.EntityTableDictionary;
import oracle.pgx.runtime.EntityTableWithProperties;
import oracle.pgx.runtime.EntityTableWithPropertiesDictionary;

public interface GmGraphProperty<
    TableType extends EntityTable,
    TableWithPropertiesType extends EntityTableWithProperties<TableType>,
    TableDictionaryType extends EntityTableDictionary<TableType>,
    TableWithPropertiesDictionaryType extends EntityTableWithPropertiesDictionary<TableType, TableWithPropertiesType>>
    extends Measurable {

  boolean supportsHeterogeneous();

  void setTableDictionary(TableDictionaryType tableDictionary);

  TableDictionaryType getTableDictionary();

  /**
   * Goes straight to getTableDictionary() without a null check, so the dictionary must already be
   * set.
   */
  default int getTableIndex(TableType table) {
    return getTableDictionary().getCodeWord(table);
  }

  default TableType getTableFromIndex(int tableIndex) {
    // Negative table codes map to null without consulting the dictionary, so a value with no table
    // decodes to no table.
    if (tableIndex < 0) {
      return null;
    } else {
      return getTableDictionary().getObject(tableIndex);
    }
  }

  void setTableWithPropertiesDictionary(TableWithPropertiesDictionaryType tableWithPropertiesDictionary);

  TableWithPropertiesDictionaryType getTableWithPropertiesDictionary();

  default int getTableWithPropertiesIndex(TableWithPropertiesType table) {
    TableWithPropertiesDictionaryType tableWithPropertiesDictionary = getTableWithPropertiesDictionary();
    // Unlike the plain dictionary path, a missing table-with-properties dictionary fails fast with
    // IllegalStateException.
    if (tableWithPropertiesDictionary == null) {
      throw new IllegalStateException(ErrorMessages.getMessage("NO_TABLE_WITH_PROPERTIES_DICTIONARY_PRESENT"));
    }
    return tableWithPropertiesDictionary.getCodeWord(table);
  }

  default TableWithPropertiesType getTableWithPropertiesFromIndex(int tableIndex) {
    TableWithPropertiesDictionaryType tableWithPropertiesDictionary = getTableWithPropertiesDictionary();
    if (tableWithPropertiesDictionary == null) {
      throw new IllegalStateException(ErrorMessages.getMessage("NO_TABLE_WITH_PROPERTIES_DICTIONARY_PRESENT"));
    }
    // The dictionary check above runs first, so a null dictionary throws even when the code is
    // negative and would otherwise give null.
    if (tableIndex < 0) {
      return null;
    } else {
      return tableWithPropertiesDictionary.getObject(tableIndex);
    }
  }

  long getEncodedTableAndIndex(long globalEntityIndex);

  int decodeTableIndex(long encodedTableAndIndex);

  long decodeEntityIndex(long encodedTableAndIndex);

  /**
   * Decodes the table code and resolves it, so a negative code gives null and an unknown code
   * gives whatever the dictionary returns.
   */
  default TableType getTableFromEncodedIndex(long encodedTableAndIndex) {
    return getTableFromIndex(decodeTableIndex(encodedTableAndIndex));
  }

  default TableWithPropertiesType getTableWithPropertiesFromEncodedIndex(long encodedTableAndIndex) {
    return getTableWithPropertiesFromIndex(decodeTableIndex(encodedTableAndIndex));
  }

  /**
   * Inverse of decodeTableIndex and decodeEntityIndex: both decoders applied to its result should
   * give back tableIndex and entityIndex.
   */
  long encodeTableAndIndex(int tableIndex, long entityIndex);

  void setEncodedTableAndIndex(long globalEntityIndex, long encodedTableAndIndex);
}
