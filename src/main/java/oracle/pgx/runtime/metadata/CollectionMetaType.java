/*
 * Describes a collection-typed argument by adding the element type to the base type names;
 * equality and hashing include that element type on top of the base fields.
 */
package oracle.pgx.runtime.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import oracle.pgx.common.types.ArgumentType;

/**
 * Type of an argument that is a collection of primitive or object type.
 */
public class CollectionMetaType extends MetaType {

  private final MetaType contentType;

  public CollectionMetaType(String type, String generatedType, MetaType contentType) {
    super(type, generatedType);
    this.contentType = contentType;
  }

  /**
   * Serialized under "content_type" as a nested type description.
   */
  @JsonProperty("content_type")
  public MetaType getContentType() {
    return contentType;
  }

  /**
   * Equal only for the same concrete class with equal base fields and equal element types, both
   * possibly null.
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
    CollectionMetaType that = (CollectionMetaType) o;
    return Objects.equals(contentType, that.contentType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), contentType);
  }

  /**
   * Every collection maps to COLLECTION, whatever the argument kind.
   */
  @Override
  public ArgumentType getArgumentType(ArgumentKind argumentKind) {
    return ArgumentType.COLLECTION;
  }

}
