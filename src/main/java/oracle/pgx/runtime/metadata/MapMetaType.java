/*
 * Describes a map-typed argument with its key and value type descriptions; equality and hashing
 * combine the base fields with both.
 */
package oracle.pgx.runtime.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import oracle.pgx.common.types.ArgumentType;

/**
 * Type of an argument that is of type map.
 */
public class MapMetaType extends MetaType {

  private final MetaType keyType;
  private final MetaType valueType;

  public MapMetaType(String type, String generatedType, MetaType key, MetaType value) {
    super(type, generatedType);
    this.keyType = key;
    this.valueType = value;
  }

  /**
   * Every map argument becomes MAP, independent of whether it is input or output.
   */
  @Override
  public ArgumentType getArgumentType(ArgumentKind argumentKind) {
    return ArgumentType.MAP;
  }

  /**
   * Serialized as a nested type under "key_type"; the value type follows under "value_type".
   */
  @JsonProperty("key_type")
  public MetaType getKeyType() {
    return keyType;
  }

  @JsonProperty("value_type")
  public MetaType getValueType() {
    return valueType;
  }

  /**
   * Requires the same concrete class, equal base fields and both key and value types equal, with
   * nulls matching nulls.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    MapMetaType mapType = (MapMetaType) o;
    return Objects.equals(keyType, mapType.keyType) && Objects.equals(valueType, mapType.valueType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), keyType, valueType);
  }

}
