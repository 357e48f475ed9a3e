package oracle.pgx.runtime;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.runtime.util.dictionaries.SmallDictionary;

/**
 * A dictionary used in GmGraph to track instances of GmEntityTableWithProperties associated with that graph.
 *
 * <p>Speculatively, it could be used to track subsequences of vertex or edge tables.</p>
 *
 * @param <TableType>               The type of {@link EntityTable} contained in {@link EntityTableWithProperties}
 *                                  instances tracked by the dictionary.
 *                                  It should extend {@link EntityTable}.
 * @param <TableWithPropertiesType> The type of {@link EntityTableWithProperties}
 *                                  instances tracked by the dictionary.
 *                                  It should extend {@link EntityTableWithProperties}.
 */
public class EntityTableWithPropertiesDictionary<
    TableType extends EntityTable,
    TableWithPropertiesType extends EntityTableWithProperties<TableType>>
    extends SmallDictionary<TableWithPropertiesType> {
  /**
   * Construct an empty dictionary.
   */
  EntityTableWithPropertiesDictionary() {
  }

  /**
   * Construct a dictionary from a collection of {@link EntityTableWithProperties} instances and an
   * {@link EntityTableDictionary} instance.
   *
   * <p>The ordering of the dictionary of tables with properties matches the ordering of the dictionary of tables.
   * </p>
   *
   * @param tables      A collection of tables
   * @param tableDictionary The dictionary of tables
   */
  EntityTableWithPropertiesDictionary(
      Collection<? extends TableWithPropertiesType> tables,
      EntityTableDictionary<TableType> tableDictionary) {
    // Keys are compared with the tables' equals and hashCode; if two entries share a table, the
    // later one wins.
    Map<TableType, TableWithPropertiesType> tableToTableWithProperties = new HashMap<>();

    tables.forEach(tableWithPropertiesType ->
        tableToTableWithProperties.put(tableWithPropertiesType.getEntityTable(), tableWithPropertiesType));

    // Walking the table dictionary, not the input collection, is what makes each code word match
    // the code of its table.
    List<TableType> tablesFromDictionary = tableDictionary.getObjects();

    for (int t = 0; t < tablesFromDictionary.size(); ++t) {
      TableType table = tablesFromDictionary.get(t);

      TableWithPropertiesType tableWithProperties = tableToTableWithProperties.get(table);
      // A table without a matching entry leaves a gap. The next putIfAbsent then returns the next
      // free code, and the assert expects t. That only holds when every table up to the last one
      // present has an entry.
      if (tableWithProperties != null) {
        int codeWord = putIfAbsent(tableWithProperties, t);
        assert (codeWord == t);
      }
    }
  }

  /**
   * Creates an entity table with properties dictionary from another one.
   *
   * @param other The entity table with properties dictionary to copy.
   */
  EntityTableWithPropertiesDictionary(EntityTableWithPropertiesDictionary<TableType, TableWithPropertiesType> other) {
    super(other);
  }

  @Override
  public EntityTableWithPropertiesDictionary<TableType, TableWithPropertiesType> clone() {
    return new EntityTableWithPropertiesDictionary<>(this);
  }
}
