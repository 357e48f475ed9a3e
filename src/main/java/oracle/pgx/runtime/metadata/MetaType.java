/*
 * Describes the declared type of a procedure argument read from JSON metadata. The textual
 * generated type is resolved to a runtime Class when the object is built, and getArgumentType maps
 * the type to an ArgumentType constant. createFromJsonNode looks at which optional fields are
 * present (key_type, content_type, binding, dimension), builds the matching subclass, and recurses
 * into nested content, key and value types. Several subclasses pass an upper-cased name through
 * adjustType to add an input or output suffix before calling ArgumentType.valueOf. Equality and
 * hashing cover the resolved class and the type string.
 */
package oracle.pgx.runtime.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

import oracle.pgx.common.MutableDate;
import oracle.pgx.common.MutableString;
import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.collection.order.EdgeOrder;
import oracle.pgx.runtime.collection.order.GenericOrder;
import oracle.pgx.runtime.collection.order.VertexOrder;
import oracle.pgx.runtime.collection.sequence.BooleanSequence;
import oracle.pgx.runtime.collection.sequence.DoubleSequence;
import oracle.pgx.runtime.collection.sequence.EdgeSequence;
import oracle.pgx.runtime.collection.sequence.GenericSequence;
import oracle.pgx.runtime.collection.sequence.IntSequence;
import oracle.pgx.runtime.collection.sequence.LongSequence;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.collection.set.BooleanSet;
import oracle.pgx.runtime.collection.set.DoubleSet;
import oracle.pgx.runtime.collection.set.EdgeSet;
import oracle.pgx.runtime.collection.set.GenericSet;
import oracle.pgx.runtime.collection.set.IntSet;
import oracle.pgx.runtime.collection.set.LongSet;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.map.GmMap;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicFloat;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.scalar.GmAtomicLong;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;
import oracle.pgx.runtime.util.vectors.FloatVectProperty;
import oracle.pgx.runtime.util.vectors.IntVectProperty;
import oracle.pgx.runtime.util.vectors.LongVectProperty;

/**
 * Abstract Meta Type.
 *
 */
public abstract class MetaType {

  /**
   * Suffixes that adjustType appends so input and output variants of the same type map to
   * different ArgumentType constants.
   */
  private static final String IN = "_IN";
  private static final String OUT = "_OUT";

  /**
   * The generated type.
   */
  protected final Class generatedType;

  /**
   * The argument type.
   */
  protected final String type;

  /**
   * The class is resolved here, so an unsupported generated type fails when the object is
   * constructed, with IllegalArgumentException, rather than later when it is used.
   */
  MetaType(String type, String generatedType) {
    this.generatedType = getClass(generatedType);
    this.type = type;
  }

  /**
   * Only the last dot-separated segment is matched, so a qualified name such as "x.y.VertexSet"
   * and the plain "VertexSet" both resolve to VertexSet.class. This overload takes a String, so
   * the no-argument getClass() call in equals still refers to Object.getClass.
   */
  private Class getClass(String generatedType) {
    // split takes a regular expression, so the dot must be escaped. A name with no dot gives a
    // one-element array holding the whole string.
    String[] splitedClassName = generatedType.split("\\.");
    String className = splitedClassName[splitedClassName.length - 1];

    switch (className) {
      case "GmGraphWithProperties":
        return GmGraphWithProperties.class;
      // Both graph spellings resolve to the same class, so two meta types that differ only in this
      // spelling compare equal on generatedType.
      case "GmGraph":
        return GmGraphWithProperties.class;
      case "int":
        return int.class;
      case "float":
        return float.class;
      case "long":
        return long.class;
      case "double":
        return double.class;
      // "bool" and "boolean" both resolve to the primitive boolean class.
      case "bool":
        return boolean.class;
      case "String":
        return String.class;
      case "boolean":
        return boolean.class;
      case "Integer":
        return Integer.class;
      case "Float":
        return Float.class;
      case "Long":
        return Long.class;
      case "Double":
        return Double.class;
      case "GmBooleanProperty":
        return GmBooleanProperty.class;
      case "GmDoubleProperty":
        return GmDoubleProperty.class;
      case "GmNodeProperty":
        return GmNodeProperty.class;
      case "GmEdgeProperty":
        return GmEdgeProperty.class;
      case "GmIntegerProperty":
        return GmIntegerProperty.class;
      case "GmLongProperty":
        return GmLongProperty.class;
      case "GmFloatProperty":
        return GmFloatProperty.class;
      case "GmStringProperty":
        return GmStringProperty.class;
      case "GmMap":
        return GmMap.class;
      case "GmAtomicBoolean":
        return GmAtomicBoolean.class;
      case "GmAtomicDouble":
        return GmAtomicDouble.class;
      case "GmAtomicInteger":
        return GmAtomicInteger.class;
      case "GmAtomicFloat":
        return GmAtomicFloat.class;
      case "GmAtomicLong":
        return GmAtomicLong.class;
      case "MutableString":
        return MutableString.class;
      case "MutableDate":
        return MutableDate.class;
      case "VertexSet":
        return VertexSet.class;
      case "VertexSequence":
        return VertexSequence.class;
      case "VertexOrder":
        return VertexOrder.class;
      case "EdgeSet":
        return EdgeSet.class;
      case "EdgeSequence":
        return EdgeSequence.class;
      case "EdgeOrder":
        return EdgeOrder.class;
      case "ConcurrentFilterEvaluator":
        return ConcurrentFilterEvaluator.class;
      case "IntVectProperty":
        return IntVectProperty.class;
      case "LongVectProperty":
        return LongVectProperty.class;
      case "DoubleVectProperty":
        return DoubleVectProperty.class;
      case "FloatVectProperty":
        return FloatVectProperty.class;
      case "IntSequence":
        return IntSequence.class;
      case "DoubleSequence":
        return DoubleSequence.class;
      case "BooleanSequence":
        return BooleanSequence.class;
      case "LongSequence":
        return LongSequence.class;
      case "IntSet":
        return IntSet.class;
      case "LongSet":
        return LongSet.class;
      case "DoubleSet":
        return DoubleSet.class;
      case "BooleanSet":
        return BooleanSet.class;
      case "GenericSet":
        return GenericSet.class;
      case "GenericSequence":
        return GenericSequence.class;
      case "GenericOrder":
        return GenericOrder.class;
      default:
        // The message shows the full string as passed in, including any package prefix.
        throw new IllegalArgumentException("type : " + generatedType + " is not supported");
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // The exact runtime class is compared, so a ScalarMetaType never equals a GraphMetaType that
    // has the same fields. The subclasses shown here rely on this when they call super.equals.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MetaType metaType = (MetaType) o;

    return Objects.equals(generatedType, metaType.generatedType) && Objects
        .equals(type, metaType.type);
  }

  @Override
  public int hashCode() {
    return Objects.hash(generatedType, type);
  }

  /**
   * These JSON property names match the keys that createFromJsonNode reads.
   */
  @JsonProperty("generated_type")
  public Class getGeneratedType() {
    return generatedType;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  /**
   * Fields are checked in this order. With no key_type and no content_type, the result is a
   * scalar, or a graph if binding is present. With content_type but no key_type, the result is a
   * property if binding is present, otherwise a vector if dimension is present, otherwise a
   * collection. Any key_type gives a map. For example, a node with generated_type
   * "GmNodeProperty", binding "G", node_edge "node" and a content_type object gives a
   * PropertyMetaType whose content type is built by a recursive call. type and generated_type must
   * be present, since Jackson's get returns null for a missing field and asText would then throw.
   */
  static MetaType createFromJsonNode(JsonNode rawArgument) {
    String type = rawArgument.get("type").asText();
    String generatedType = rawArgument.get("generated_type").asText();

    JsonNode nodeEdge = rawArgument.get("node_edge");
    JsonNode keyType = rawArgument.get("key_type");
    JsonNode contentType = rawArgument.get("content_type");
    JsonNode valueType = rawArgument.get("value_type");
    JsonNode binding = rawArgument.get("binding");
    JsonNode dimension = rawArgument.get("dimension");

    if (keyType == null && contentType == null) { // then scalar
      if (binding == null) { // not graph
        return new ScalarMetaType(type, generatedType);
      } else { // graph
        return new GraphMetaType(type, generatedType, binding.asText());
      }
    } else if (keyType == null) {
      // A property also needs node_edge, because its text is read directly here.
      if (binding != null) { // property
        return new PropertyMetaType(type, generatedType, binding.asText(), nodeEdge.asText(),
            createFromJsonNode(contentType));
      } else if (dimension == null) { // Collection
        return new CollectionMetaType(type, generatedType, createFromJsonNode(contentType));
      } else { // Vector
        return new VectorMetaType(type, generatedType, dimension.asText(),
            createFromJsonNode(contentType));
      }
    } else { // map
      // In the map case, content_type is ignored and value_type must also be present, because it
      // is passed straight into the recursive call.
      return new MapMetaType(type, generatedType, createFromJsonNode(keyType),
          createFromJsonNode(valueType));
    }
  }

  /**
   * Appends to a name that the caller has already upper-cased. For example, "INT" with INPUT
   * becomes "INT_IN". Any other kind, including null, takes the output branch, so "INT" becomes
   * "INT_OUT".
   */
  protected static String adjustType(String adjustedType,
                                     ArgumentKind argumentKind) {
    if (argumentKind == ArgumentKind.INPUT) {
      adjustedType += IN;
    } else {
      adjustedType += OUT;
    }
    return adjustedType;
  }

  public abstract ArgumentType getArgumentType(ArgumentKind argumentKind);
}
