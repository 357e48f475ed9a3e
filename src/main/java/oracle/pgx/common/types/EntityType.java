package oracle.pgx.common.types;

/**
 * The kinds of entities a table holds.
 */
public enum EntityType {
  VERTEX,
  EDGE,
  /**
   * TypeConverter maps every non-entity property type to ROW when rows count as entities.
   */
  ROW
}
