package oracle.pgx.common.types;

/**
 * Types of vertex and edge keys.
 */
public enum IdType {
  INTEGER(Integer.class),
  LONG(Long.class),
  STRING(String.class);

  private final Class<?> typeClass;

  IdType(Class<?> typeClass) {
    this.typeClass = typeClass;
  }

  public Class<?> getTypeClass() {
    return typeClass;
  }

  /**
   * @return the id type whose values are of class {@code c}
   * @throws IllegalArgumentException if no id type has values of that class
   */
  public static IdType getTypeFor(Class<?> c) {
    for (IdType t : values()) {
      // The class must match exactly, so a subclass or a primitive class such as int.class finds
      // no id type.
      if (t.typeClass.equals(c)) {
        return t;
      }
    }
    throw new IllegalArgumentException("no id type for " + c);
  }

  /**
   * @return the property type that holds keys of this id type
   */
  public static PropertyType toPropertyType(IdType idType) {
    switch (idType) {
      case INTEGER:
        return PropertyType.INTEGER;
      case LONG:
        return PropertyType.LONG;
      case STRING:
        return PropertyType.STRING;
      // This branch is reached only if a constant gets added without a mapping here.
      default:
        throw new IllegalArgumentException("unknown id type " + idType);
    }
  }
}
