/*
 * Declares the getters a graph config must supply and builds derived views on top of them. These
 * are date and time formatters built from the pattern strings, property counts and names by index,
 * and label switches that tolerate null. Each helper calls the abstract getter anew, so it
 * reflects whatever the subclass returns at that moment.
 */
package oracle.pgx.config;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pgx.common.types.IdType;

/**
 * Describes a graph: its properties, key type, labels and how its values are parsed.
 */
public abstract class GraphConfig {

  public abstract List<GraphPropertyConfig> getVertexProps();

  public abstract List<GraphPropertyConfig> getEdgeProps();

  public abstract GraphErrorHandlingConfig getErrorHandling();

  public abstract IdType getVertexIdType();

  public abstract String getDateFormat();

  public abstract List<String> getLocalDateFormat();

  public abstract List<String> getTimeFormat();

  public abstract List<String> getTimestampFormat();

  public abstract List<String> getTimeWithTimezoneFormat();

  public abstract List<String> getTimestampWithTimezoneFormat();

  public abstract Boolean hasEdgeLabel();

  public abstract Boolean hasVertexLabels();

  /**
   * The vertex key type, asked for under its other name.
   *
   * @return the same as {@link #getVertexIdType()}
   */
  public IdType getNodeKeyType() {
    return getVertexIdType();
  }

  public DateFormat createDateFormat() {
    // Builds a new SimpleDateFormat on each call, so callers do not share an instance.
    return new SimpleDateFormat(getDateFormat());
  }

  public List<DateTimeFormatter> createLocalDateFormat() {
    return toFormatters(getLocalDateFormat());
  }

  public List<DateTimeFormatter> createTimeFormat() {
    return toFormatters(getTimeFormat());
  }

  public List<DateTimeFormatter> createTimestampFormat() {
    return toFormatters(getTimestampFormat());
  }

  public List<DateTimeFormatter> createTimeWithTimezoneFormat() {
    return toFormatters(getTimeWithTimezoneFormat());
  }

  public List<DateTimeFormatter> createTimestampWithTimezoneFormat() {
    return toFormatters(getTimestampWithTimezoneFormat());
  }

  private static List<DateTimeFormatter> toFormatters(List<String> patterns) {
    // The pattern order is kept; an invalid pattern throws IllegalArgumentException from
    // DateTimeFormatter.ofPattern.
    return patterns.stream().map(DateTimeFormatter::ofPattern).collect(Collectors.toList());
  }

  public int numNodeProperties() {
    // Counts the list from getVertexProps, so it bounds the indexes that getNodePropertyName
    // accepts.
    return getVertexProps().size();
  }

  public int numEdgeProperties() {
    return getEdgeProps().size();
  }

  public String getNodePropertyName(int i) {
    // i indexes the vertex property list in its order; an index outside 0 to size-1 throws from
    // List.get.
    return getVertexProps().get(i).getName();
  }

  public String getEdgePropertyName(int i) {
    return getEdgeProps().get(i).getName();
  }

  public boolean isEdgeLabelLoadingEnabled() {
    // A null label flag counts as disabled.
    return Boolean.TRUE.equals(hasEdgeLabel());
  }

  public boolean isVertexLabelsLoadingEnabled() {
    return Boolean.TRUE.equals(hasVertexLabels());
  }
}
