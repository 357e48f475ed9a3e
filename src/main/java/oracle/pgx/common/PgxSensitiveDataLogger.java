package oracle.pgx.common;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Logs messages that may contain user data (e.g. values of a loaded graph) under the SENSITIVE marker, so that
 * a logging configuration can filter them out.
 */
public final class PgxSensitiveDataLogger {

  /**
   * MarkerFactory returns the same marker for the same name, so logging filters can match
   * "SENSITIVE" by name.
   */
  private static final Marker SENSITIVE = MarkerFactory.getMarker("SENSITIVE");

  private PgxSensitiveDataLogger() {
  }

  public static void error(Logger logger, String message) {
    logger.error(SENSITIVE, message);
  }

  public static void warn(Logger logger, String message) {
    logger.warn(SENSITIVE, message);
  }
}
