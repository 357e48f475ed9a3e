package oracle.pgx.config;

import java.util.Map;

import oracle.pgx.common.types.PropertyType;

/**
 * Name and type of a vertex or edge property of a graph.
 */
public final class GraphPropertyConfig {

  /** The property fields. */
  public enum Field {
    NAME,
    TYPE;

    public String toKey() {
      return ConfigFields.toKey(this);
    }
  }

  private final String name;
  private final PropertyType type;

  private GraphPropertyConfig(String name, PropertyType type) {
    this.name = name;
    this.type = type;
  }

  /**
   * Parses a property config from values keyed by {@link Field#toKey()}.
   *
   * @param raw the values
   * @param strict whether unknown keys are refused
   * @param parentPath where the values come from, for messages; may be null
   * @return the property config
   */
  public static GraphPropertyConfig parse(Map<String, ?> raw, boolean strict, String parentPath) {
    Map<Field, Object> values = ConfigFields.parse(Field.class, raw, strict, parentPath);
    Object type = values.get(Field.TYPE);
    // NAME must be a String or absent; an absent name gives a null name.
    return new GraphPropertyConfig((String) values.get(Field.NAME),
        type instanceof PropertyType ? (PropertyType) type
            : PropertyType.parsePropertyType(String.valueOf(type)));
  }

  public String getName() {
    return name;
  }

  public PropertyType getType() {
    return type;
  }

  /**
   * @return the value a property takes where none is given: the default of its type
   */
  public Object getParsedDefaultValue() {
    // Depends only on the type; no default value is read from the config.
    return type.getDefaultValue();
  }
}
