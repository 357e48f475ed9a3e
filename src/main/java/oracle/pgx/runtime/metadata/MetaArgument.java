/*
 * Holds one argument of an algorithm or function: its name, generated name, input/output kind and
 * type description. createFromJsonNode reads all four from a single JSON object, with the type
 * fields sitting beside the argument fields, and getMetaType is unwrapped on output so
 * serialization keeps that flat layout.
 */
package oracle.pgx.runtime.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

/**
 * Argument of an algorithm or map function.
 */
public class MetaArgument {

  private final String name;
  private final String generatedName;
  private final ArgumentKind argumentKind;
  private final MetaType metaType;

  public MetaArgument(String name, String generatedName, ArgumentKind argumentKind, MetaType metaType) {
    this.name = name;
    this.generatedName = generatedName;
    this.argumentKind = argumentKind;
    this.metaType = metaType;
  }

  /**
   * JsonNode.get returns null for absent keys, so a missing "generated_name", "name" or "in_out"
   * field ends in a NullPointerException.
   */
  static MetaArgument createFromJsonNode(JsonNode rawArgument) {

    String generatedName = rawArgument.get("generated_name").asText();
    String name = rawArgument.get("name").asText();
    // Upper-casing lets "input" or "Output" match the INPUT or OUTPUT constants; any other text
    // makes valueOf throw IllegalArgumentException.
    ArgumentKind argumentKind = ArgumentKind.valueOf(rawArgument.get("in_out").asText().toUpperCase());
    // Given the whole argument node, not a sub-node, since the type fields share the argument's
    // JSON object.
    MetaType metaType = MetaType.createFromJsonNode(rawArgument);

    return new MetaArgument(name, generatedName, argumentKind, metaType);
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("generated_name")
  public String getGeneratedName() {
    return generatedName;
  }

  @JsonProperty("in_out")
  public ArgumentKind getArgumentKind() {
    return argumentKind;
  }

  /**
   * Flattens the type's properties into the argument's own JSON object, matching how
   * createFromJsonNode reads them.
   */
  @JsonUnwrapped
  public MetaType getMetaType() {
    return metaType;
  }

  /**
   * Needs the same concrete class and equality of all four fields; the enum kind is compared by
   * identity.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MetaArgument argument = (MetaArgument) o;
    return Objects.equals(name, argument.name) &&
        Objects.equals(generatedName, argument.generatedName) &&
        argumentKind == argument.argumentKind &&
        Objects.equals(metaType, argument.metaType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, generatedName, argumentKind, metaType);
  }
}
