package oracle.pgx.runtime.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.runtime.collection.GmCollection;

/**
 * Type of an argument of a graph type.
 */
public class GraphMetaType extends MetaType {

  private static final String ID = "_ID";
  private static final String GENERIC_FILTER = "GENERIC_FILTER";

  private final String binding;

  public GraphMetaType(String type, String generatedType, String binding) {
    super(type, generatedType);
    this.binding = binding;
  }

  @Override
  public ArgumentType getArgumentType(ArgumentKind argumentKind) {
    // Collection types are checked before the filter and ID mapping, so they return COLLECTION
    // even if the type name ends with "Filter".
    if (GmCollection.class.isAssignableFrom(generatedType)) {
      return ArgumentType.COLLECTION;
    }

    String adjustedType;

    if (type.endsWith("Filter")) {
      /*
       * All filter types (vertex/edge/element) are represented by the same value.
       * All filter data is contained in the filter object.
       */
      adjustedType = GENERIC_FILTER;
    } else {
      /*
       * Graph types are represented by their ID.
       * The type is transformed to uppercase and appended by "_ID".
       */
      adjustedType = type.toUpperCase() + ID;
      // For example, "vertex" becomes "VERTEX_ID" before adjustType may change it according to the
      // argument kind.
      adjustedType = adjustType(adjustedType, argumentKind);
    }

    // If the built name has no ArgumentType constant, valueOf throws IllegalArgumentException.
    return ArgumentType.valueOf(adjustedType);
  }

  @JsonProperty("binding")
  public String getBinding() {
    return binding;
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
    GraphMetaType graphType = (GraphMetaType) o;
    return Objects.equals(binding, graphType.binding);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), binding);
  }

}
