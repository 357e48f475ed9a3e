/*
 * Lists graph directedness kinds and maps them to and from lower-case JSON text; parsing is
 * case-insensitive, e.g. "Directed" or "directed" both give DIRECTED.
 */
package oracle.pgx.runtime.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of a graph.
 */
public enum GraphKind {
  DIRECTED,
  UNDIRECTED,
  BOTH;

  @JsonValue
  @Override
  public String toString() {
    return name().toLowerCase();
  }

  /**
   * Unrecognized text makes valueOf throw IllegalArgumentException; null input throws a
   * NullPointerException.
   */
  @JsonCreator
  public static GraphKind parseGraphKind(String input) {
    return GraphKind.valueOf(input.toUpperCase());
  }

}
