/*
 * Describes a property argument bound to a graph: its binding, whether it lives on vertices or
 * edges, and the meta type of its values. Its ArgumentType depends only on node_edge, not on the
 * argument kind or the content type.
 */
package oracle.pgx.runtime.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import oracle.pgx.common.types.ArgumentType;

/**
 * Property Meta Type.
 */
public class PropertyMetaType extends MetaType {

  private static final String PROPERTY = "_PROPERTY";

  /**
   * The binding of the property.
   */
  private final String binding;

  /**
   * Whether this is a vertex property
   */
  private final boolean isVertexProperty;

  /**
   * The content type
   */
  private final MetaType contentType;

  /**
   * The object type - node or edge
   */
  private final String nodeEdge;

  public PropertyMetaType(String type, String generatedType, String binding, String nodeEdge,
                          MetaType contentType) {
    super(type, generatedType);
    // Only the exact lowercase "node" makes this true. nodeEdge must be non-null here.
    this.isVertexProperty = nodeEdge.equals("node");
    this.binding = binding;
    this.contentType = contentType;
    this.nodeEdge = nodeEdge;
  }

  @Override
  public ArgumentType getArgumentType(ArgumentKind argumentKind) {
    // The argument kind is ignored, so input and output properties map to the same constant. For
    // example, "node" gives "NODE_PROPERTY" and "edge" gives "EDGE_PROPERTY". A node_edge value
    // with no matching constant makes valueOf throw IllegalArgumentException.
    String adjustedType = nodeEdge.toUpperCase() + PROPERTY;
    return ArgumentType.valueOf(adjustedType);
  }

  @JsonProperty("binding")
  public String getBinding() {
    return binding;
  }

  @JsonProperty("node_edge")
  public String getNodeEdge() {
    return nodeEdge;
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

    PropertyMetaType that = (PropertyMetaType) o;

    // Content types are compared recursively through their own equals, so nested meta types must
    // match all the way down.
    return isVertexProperty == that.isVertexProperty && Objects
        .equals(binding, that.binding) && Objects.equals(contentType,
            that.contentType) && Objects.equals(nodeEdge, that.nodeEdge);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), binding, isVertexProperty, contentType, nodeEdge);
  }
}
