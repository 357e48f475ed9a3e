/*
 * Passes each message the RTS engine delivers through the LoggingReceiver callback to one SLF4J
 * logger, choosing the level from the message's LoggingKind. deliver first asks whether that level
 * is enabled, and only then builds the argument array and writes one formatted line. The two
 * switches must map each kind to the same level, or the enabled check would guard a different
 * level than the one that writes.
 */
package oracle.pgx.runtime.util;

import com.oracle.rts.LoggingKind;
import com.oracle.rts.LoggingReceiver;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Provides a simple logging callback that can be used inside the RTS engine. */
public final class RtsLoggingAdapter implements LoggingReceiver {

  private static final Logger LOG = LoggerFactory.getLogger(RtsLoggingAdapter.class);

  /**
   * Used for any kind not named in the switches, so such kinds log at debug level and are gated by
   * the matching debug check.
   */
  private static final BiConsumer<String, Object[]> DEFAULT_LOGGER = LOG::debug;
  private static final BooleanSupplier DEFAULT_LOGGER_ENABLED = LOG::isDebugEnabled;

  private static BiConsumer<String, Object[]> getLoggerForLoggingKind(LoggingKind kind) {
    switch (kind) {
      case DEBUG:
      case LOG:
        return LOG::debug;
      case STATE:
      case PROFILING:
      case CONFIGURATION:
      case ALLOCATION:
        return LOG::info;
      case WARN:
        return LOG::warn;
      case ERROR:
        return LOG::error;
      default:
        return DEFAULT_LOGGER;
    }
  }

  private static boolean isLoggingEnabled(LoggingKind kind) {
    switch (kind) {
      case DEBUG:
      case LOG:
        return LOG.isDebugEnabled();
      case STATE:
      case PROFILING:
      case CONFIGURATION:
      case ALLOCATION:
        return LOG.isInfoEnabled();
      case WARN:
        return LOG.isWarnEnabled();
      case ERROR:
        return LOG.isErrorEnabled();
      default:
        return DEFAULT_LOGGER_ENABLED.getAsBoolean();
    }
  }

  @Override
  public void deliver(LoggingKind loggingKind, long timestampMs, long sourceThread, String message) {
    if (isLoggingEnabled(loggingKind)) {
      Object[] arguments = new Object[]{timestampMs, sourceThread, loggingKind, message};
      // Argument order follows the four placeholders: for example, a WARN message at 1500 ms from
      // thread 7 is written at warn level as "1500 ms [rts thread 7]", then the kind and the
      // message.
      getLoggerForLoggingKind(loggingKind).accept("{} ms [rts thread {}] {} - {}", arguments);
    }
  }
}
