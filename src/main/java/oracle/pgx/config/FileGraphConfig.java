/*
 * Stores a graph's settings in an enum map that the constructor fills from the caller's values or
 * each Field's default. It answers each abstract getter of GraphConfig by an unchecked generic
 * read of that map. The defaults give an integer key type, no properties, no labels, a default
 * error-handling config, and lists of date and time patterns that GraphConfig turns into
 * formatters.
 */
package oracle.pgx.config;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.IdType;

/**
 * A graph config whose values are kept by {@link Field}; a field not given takes its default.
 */
public final class FileGraphConfig extends GraphConfig {

  /** The graph fields with their default values. */
  public enum Field {
    VERTEX_ID_TYPE(IdType.INTEGER),
    VERTEX_PROPS(Collections.emptyList()),
    EDGE_PROPS(Collections.emptyList()),
    HAS_EDGE_LABEL(false),
    HAS_VERTEX_LABELS(false),
    /**
     * Built when the enum class initializes, from an empty map, so every error-handling field
     * falls back to its own default.
     */
    ERROR_HANDLING(GraphErrorHandlingConfig.parse(Collections.emptyMap(), true, null)),
    DATE_FORMAT("yyyy-MM-dd HH:mm:ss"),
    LOCAL_DATE_FORMAT(List.of("yyyy-MM-dd")),
    TIME_FORMAT(List.of("HH:mm[:ss][.SSS]")),
    /**
     * There are two patterns, one with a space and one with a literal T between date and time. The
     * square brackets mark seconds and milliseconds as optional in DateTimeFormatter patterns.
     */
    TIMESTAMP_FORMAT(List.of("yyyy-MM-dd HH:mm[:ss][.SSS]", "yyyy-MM-dd'T'HH:mm[:ss][.SSS]")),
    TIME_WITH_TIMEZONE_FORMAT(List.of("HH:mm[:ss][.SSS]XXX")),
    TIMESTAMP_WITH_TIMEZONE_FORMAT(
        List.of("yyyy-MM-dd HH:mm[:ss][.SSS]XXX", "yyyy-MM-dd'T'HH:mm[:ss][.SSS]XXX"));

    private final Object defaultVal;

    Field(Object defaultVal) {
      this.defaultVal = defaultVal;
    }

    public Object getDefaultVal() {
      return defaultVal;
    }
  }

  private final Map<Field, Object> values = new EnumMap<>(Field.class);

  /**
   * Creates a graph config from the given values; fields not given take their defaults.
   *
   * @param values the values by field
   */
  public FileGraphConfig(Map<Field, Object> values) {
    for (Field field : Field.values()) {
      // A key present with a null value keeps null rather than the default.
      this.values.put(field, values.containsKey(field) ? values.get(field) : field.getDefaultVal());
    }
  }

  @SuppressWarnings("unchecked")
  private <T> T get(Field field) {
    // The cast is unchecked and erased, so a value of the wrong type surfaces only where the
    // caller uses the result, not here.
    return (T) values.get(field);
  }

  @Override
  public List<GraphPropertyConfig> getVertexProps() {
    return get(Field.VERTEX_PROPS);
  }

  @Override
  public List<GraphPropertyConfig> getEdgeProps() {
    return get(Field.EDGE_PROPS);
  }

  @Override
  public GraphErrorHandlingConfig getErrorHandling() {
    return get(Field.ERROR_HANDLING);
  }

  @Override
  public IdType getVertexIdType() {
    return get(Field.VERTEX_ID_TYPE);
  }

  @Override
  public String getDateFormat() {
    return get(Field.DATE_FORMAT);
  }

  @Override
  public List<String> getLocalDateFormat() {
    return get(Field.LOCAL_DATE_FORMAT);
  }

  @Override
  public List<String> getTimeFormat() {
    return get(Field.TIME_FORMAT);
  }

  @Override
  public List<String> getTimestampFormat() {
    return get(Field.TIMESTAMP_FORMAT);
  }

  @Override
  public List<String> getTimeWithTimezoneFormat() {
    return get(Field.TIME_WITH_TIMEZONE_FORMAT);
  }

  @Override
  public List<String> getTimestampWithTimezoneFormat() {
    return get(Field.TIMESTAMP_WITH_TIMEZONE_FORMAT);
  }

  @Override
  public Boolean hasEdgeLabel() {
    return get(Field.HAS_EDGE_LABEL);
  }

  @Override
  public Boolean hasVertexLabels() {
    return get(Field.HAS_VERTEX_LABELS);
  }
}
