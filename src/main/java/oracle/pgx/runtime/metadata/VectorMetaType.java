/*
 * Vector argument type that keeps the dimension as the text read from JSON, along with the meta
 * type of its elements. Its ArgumentType comes from the resolved generated class rather than the
 * type string.
 */
package oracle.pgx.runtime.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import oracle.pgx.common.types.ArgumentType;

/**
 * Vector Meta Type.
 */
public class VectorMetaType extends MetaType {

  /**
   * The dimension of the Vector
   */
  private final String dimension;

  /**
   * MetaType of the content
   */
  private final MetaType contentType;

  public VectorMetaType(String type, String generatedType, String dimension,
                        MetaType contentType) {
    super(type, generatedType);

    this.dimension = dimension;
    this.contentType = contentType;
  }

  @Override
  public ArgumentType getArgumentType(ArgumentKind argumentKind) {
    // Uses the simple name of the Class resolved by MetaType, so any package prefix in the JSON
    // has already been dropped. For example, IntVectProperty as an input gives
    // "INTVECTPROPERTY_IN", which must exist as an ArgumentType constant or valueOf throws
    // IllegalArgumentException.
    String adjustedType = generatedType.getSimpleName().toUpperCase();
    adjustedType = adjustType(adjustedType, argumentKind);
    return ArgumentType.valueOf(adjustedType);
  }

  @JsonProperty("dimension")
  public String getDimension() {
    return dimension;
  }

  @JsonProperty("content_type")
  public MetaType getContentType() {
    return contentType;
  }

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

    VectorMetaType that = (VectorMetaType) o;

    // The dimension is compared as a string, so "3" and "03" count as different.
    return Objects.equals(dimension, that.dimension) && Objects
        .equals(contentType, that.contentType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), dimension, contentType);
  }
}
