/*
 * Holds one user-defined function read from its JSON object. The field values are stored as read,
 * the argument list is parsed right away, and each getter converts its value on every call.
 * ConfigFields.parse handles unknown keys according to strict, and the same strict and parentPath
 * are passed to every argument.
 */
package oracle.pgx.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pgx.common.types.PropertyType;

/**
 * A user-defined function: its name, signature, language and where its code is.
 */
public final class UdfFunctionConfig {

  /** The function fields. */
  public enum Field {
    NAMESPACE,
    FUNCTION_NAME,
    /** name of the function in its code; the function name when absent. */
    SOURCE_FUNCTION_NAME,
    RETURN_TYPE,
    ARGUMENTS,
    /** java (default) or javascript. */
    LANGUAGE,
    SOURCE_LOCATION,
    SOURCE_CODE,
    /** the class holding a Java function. */
    IMPLEMENTATION_REFERENCE
  }

  /**
   * Raw values keyed by field; a key absent from this map reads as null through the getters.
   */
  private final Map<Field, Object> values;
  private final List<UdfFunctionArgumentConfig> arguments;

  private UdfFunctionConfig(Map<Field, Object> values, List<UdfFunctionArgumentConfig> arguments) {
    this.values = values;
    this.arguments = arguments;
  }

  @SuppressWarnings("unchecked")
  static UdfFunctionConfig parse(Map<String, ?> raw, boolean strict, String parentPath) {
    Map<Field, Object> values = ConfigFields.parse(Field.class, raw, strict, parentPath);
    // Only the List cast is checked here, so an arguments value that is not a list throws
    // ClassCastException.
    List<Map<String, ?>> rawArguments = (List<Map<String, ?>>) values.get(Field.ARGUMENTS);
    // A missing arguments list gives an empty list, so a function with no arguments has zero
    // parameters rather than a null list.
    List<UdfFunctionArgumentConfig> arguments = rawArguments == null ? Collections.emptyList()
        : rawArguments.stream()
            .map(argument -> UdfFunctionArgumentConfig.parse(argument, strict, parentPath))
            .collect(Collectors.toList());
    return new UdfFunctionConfig(values, arguments);
  }

  private String getString(Field field) {
    // A value that is not a string, such as a JSON number, throws ClassCastException here.
    return (String) values.get(field);
  }

  public String getNamespace() {
    return getString(Field.NAMESPACE);
  }

  public String getFunctionName() {
    return getString(Field.FUNCTION_NAME);
  }

  public String getSourceFunctionName() {
    String sourceFunctionName = getString(Field.SOURCE_FUNCTION_NAME);
    return sourceFunctionName == null ? getFunctionName() : sourceFunctionName;
  }

  public PropertyType getReturnType() {
    // The type text is parsed on every call and is not examined when the function is parsed.
    return PropertyType.parsePropertyType(getString(Field.RETURN_TYPE));
  }

  public List<UdfFunctionArgumentConfig> getArguments() {
    return arguments;
  }

  public UdfLanguage getLanguage() {
    Object language = values.get(Field.LANGUAGE);
    // An absent language means JAVA; any other value is converted by ConfigFields.toEnum.
    return language == null ? UdfLanguage.JAVA : ConfigFields.toEnum(UdfLanguage.class, language);
  }

  public String getSourceLocation() {
    return getString(Field.SOURCE_LOCATION);
  }

  public String getSourceCode() {
    return getString(Field.SOURCE_CODE);
  }

  public String getImplementationReference() {
    return getString(Field.IMPLEMENTATION_REFERENCE);
  }
}
