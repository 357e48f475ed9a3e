package oracle.pgx.common.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shared JSON support.
 */
public final class JsonUtil {

  /**
   * A mapper shared by all (an ObjectMapper is thread safe once configured); unknown properties are ignored.
   */
  public static final ObjectMapper OBJECT_MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private JsonUtil() {
  }
}
