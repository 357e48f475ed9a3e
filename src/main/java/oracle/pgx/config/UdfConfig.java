package oracle.pgx.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pgx.common.util.JsonUtil;

/**
 * The user-defined functions of one config file, a JSON object of the form
 * <pre>
 * {"user_defined_functions": [{"namespace": "my", "function_name": "concat",
 *   "language": "javascript", "return_type": "string",
 *   "arguments": [{"type": "string"}, {"type": "string"}],
 *   "source_code": "exports.concat = function (a, b) { return a + b; }"}]}
 * </pre>
 * Each function takes the fields of {@link UdfFunctionConfig.Field} in lower case.
 */
public final class UdfConfig extends AbstractUdfConfig {

  /** The file fields. */
  public enum Field {
    USER_DEFINED_FUNCTIONS
  }

  private UdfConfig(List<UdfFunctionConfig> udfs) {
    super(udfs);
  }

  /**
   * Parses a UDF config file.
   *
   * @param in the JSON content
   * @param strict whether unknown keys are refused
   * @param parentPath where the content comes from, for messages; may be null
   * @return the UDF config
   * @throws IOException if the content cannot be read or is no JSON object
   */
  @SuppressWarnings("unchecked")
  public static UdfConfig parse(InputStream in, boolean strict, String parentPath) throws IOException {
    // The top level must be a JSON object. If the content cannot be read or mapped to a Map,
    // readValue throws an IOException.
    Map<String, ?> raw = JsonUtil.OBJECT_MAPPER.readValue(in, Map.class);
    Map<Field, Object> values = ConfigFields.parse(Field.class, raw, strict, parentPath);
    // This cast checks that the value is a List and throws ClassCastException if not. The element
    // types are checked only when each element is parsed.
    List<Map<String, ?>> functions = (List<Map<String, ?>>) values.get(Field.USER_DEFINED_FUNCTIONS);
    // A file without user_defined_functions gives an empty config, not an error.
    if (functions == null) {
      return new UdfConfig(Collections.emptyList());
    }
    // Every function is parsed with the same strict flag and parentPath. So an unknown key inside
    // a function is refused exactly as it is at the top level.
    return new UdfConfig(functions.stream()
        .map(function -> UdfFunctionConfig.parse(function, strict, parentPath))
        .collect(Collectors.toList()));
  }
}
