package oracle.pgx.runtime.metadata;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of an argument of an algorithm or function.
 */
public enum ArgumentKind {
  INPUT,
  OUTPUT;

  /**
   * Serialized as the lowercase name, for example "input".
   */
  @JsonValue
  @Override
  public String toString() {
    return name().toLowerCase();
  }
}
