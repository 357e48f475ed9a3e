package oracle.pgx.runtime;

import java.util.Collection;

import oracle.pgx.runtime.util.dictionaries.SmallDictionary;

/**
 * A dictionary used in GmGraph to track instances of GmEntityTable associated with that graph.
 *
 * <p>Speculatively, it could be used to track subsequences of vertex or edge tables.</p>
 *
 * @param <TableType> The type of tables tracked by the dictionary. It should extend {@link EntityTable}.
 */
public class EntityTableDictionary<TableType extends EntityTable> extends SmallDictionary<TableType> {
  /**
   * Construct an empty dictionary.
   */
  EntityTableDictionary() {
  }

  /**
   * Construct a dictionary from a collection of tables.
   *
   * <p>The ordering of the dictionary matches the ordering of the input collection.</p>
   *
   * @param tables A collection of tables
   */
  EntityTableDictionary(Collection<? extends TableType> tables) {
    // Duplicate tables keep their first position, so the codes follow first occurrence in the
    // collection.
    tables.forEach(this::putIfAbsent);
  }

  /**
   * Creates an entity table dictionary from another one.
   *
   * @param other The entity table dictionary to copy.
   */
  EntityTableDictionary(EntityTableDictionary<TableType> other) {
    // Copies the codes of other, so every table keeps the same code word in the copy.
    super(other);
  }

  @Override
  public EntityTableDictionary<TableType> clone() {
    return new EntityTableDictionary<>(this);
  }
}
