package oracle.pgx.common.types;

/**
 * Conversions between type enums.
 */
public final class TypeConverter {

  private TypeConverter() {
  }

  /**
   * @param type a property type
   * @param rowsAsEntities whether a non-entity type stands for a row
   * @return VERTEX or EDGE for the entity property types, ROW for any other type if {@code rowsAsEntities}, else
   *     null
   */
  public static EntityType propertyTypeToEntityType(PropertyType type, boolean rowsAsEntities) {
    switch (type) {
      case VERTEX:
        return EntityType.VERTEX;
      case EDGE:
        return EntityType.EDGE;
      default:
        // The result is null for every non-entity type when rows are not entities, so callers must
        // handle null.
        return rowsAsEntities ? EntityType.ROW : null;
    }
  }
}
