/*
 * Parses an external method signature from a JSON node into an immutable holder, reading the
 * interface name, namespace, method name, return type and an ordered list of argument types. Each
 * argument type is parsed by MetaType.createFromJsonNode in array order. The getters carry the
 * same snake_case JSON names as the input keys, so serializing an instance reproduces the parsed
 * field layout.
 */
package oracle.pgx.runtime.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import oracle.pgx.common.types.ReturnType;

/**
 * Signature of an external method.
 */
public class ExternalMethodInformation {

  private final String interfaceName;
  private final String namespace;
  private final String methodName;

  private final ReturnType returnType;

  private final List<MetaType> argumentTypes;

  /**
   * Private, so instances come only from createFromJsonNode.
   */
  private ExternalMethodInformation(String interfaceName, String namespace, String methodName, ReturnType returnType, List<MetaType> argumentTypes) {
    this.interfaceName = interfaceName;
    this.namespace = namespace;
    this.methodName = methodName;
    this.returnType = returnType;
    this.argumentTypes = argumentTypes;
  }

  /**
   * Instantiate a new ExternalMethodInformation instance based on the signature of an external method represented as a JSON node.
   *
   * @param rawMethodInformation The raw info about the method.
   * @return The ExternalMethodInformation representation of the provided info.
   */
  static ExternalMethodInformation createFromJsonNode(JsonNode rawMethodInformation) {

    // JsonNode.get returns null for a missing key, so each of these required fields throws a
    // NullPointerException when absent.
    String interfaceName = rawMethodInformation.get("interface_name").asText();
    String namespace = rawMethodInformation.get("namespace").asText();
    String methodName = rawMethodInformation.get("method_name").asText();

    // "INT" is mapped to INTEGER
    String returnTypeText = rawMethodInformation.get("return_type").asText().toUpperCase();
    // Any other text must match a ReturnType constant name after upper-casing, e.g. "void" becomes
    // "VOID"; a name with no matching constant makes valueOf throw IllegalArgumentException.
    ReturnType returnType = returnTypeText.equals("INT") ? ReturnType.INTEGER : ReturnType.valueOf(returnTypeText);

    // Each element of the "argument_types" array becomes one MetaType, kept in array order.
    List<MetaType> argumentTypes = getStreamFromIterator(rawMethodInformation.get("argument_types").iterator())
        .map(MetaType::createFromJsonNode).collect(Collectors.toList());

    return new ExternalMethodInformation(interfaceName, namespace, methodName, returnType, argumentTypes);
  }

  /**
   * Wraps the iterator as a sequential, ordered stream of unknown size so the element order
   * survives collection.
   */
  private static Stream<JsonNode> getStreamFromIterator(Iterator<JsonNode> it) {
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED), false);
  }

  @JsonProperty("interface_name")
  public String getInterfaceName() {
    return interfaceName;
  }

  @JsonProperty("namespace")
  public String getNamespace() {
    return namespace;
  }

  /**
   * Exposed under "method_name", the same key the parser reads, despite the getter's name.
   */
  @JsonProperty("method_name")
  public String getFunctionName() {
    return methodName;
  }

  @JsonProperty("return_type")
  public ReturnType getReturnType() {
    return returnType;
  }

  @JsonProperty("argument_types")
  public List<MetaType> getArgumentTypes() {
    // Returns the list built during parsing as is, not a copy.
    return argumentTypes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses instanceof, so subclass instances can compare equal; the return type is an enum and is
    // compared by identity.
    if (!(o instanceof ExternalMethodInformation)) {
      return false;
    }
    ExternalMethodInformation that = (ExternalMethodInformation) o;
    return Objects.equals(interfaceName, that.interfaceName) &&
        Objects.equals(namespace, that.namespace) &&
        Objects.equals(methodName, that.methodName) &&
        returnType == that.returnType &&
        Objects.equals(argumentTypes, that.argumentTypes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(interfaceName, namespace, methodName, returnType, argumentTypes);
  }
}
