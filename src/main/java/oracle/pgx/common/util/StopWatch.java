package oracle.pgx.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures the time of the named steps of a task and logs them. A live watch logs each step when it ends (debug
 * level), a verbose watch too but at info level, a summary watch only the total when it is stopped (debug level).
 * The class is a target of static injection at the start of the runtime.
 */
public final class StopWatch {

  private static final Logger LOG = LoggerFactory.getLogger(StopWatch.class);

  private enum Mode {
    LIVE,
    SUMMARY,
    VERBOSE
  }

  private final String name;
  private final Mode mode;
  private final List<String> steps = new ArrayList<>();
  private final List<Long> stepNanos = new ArrayList<>();
  private final long startNanos;
  private long lastNanos;
  /**
   * -1 marks a running watch. stop() sets it once, so later calls neither log again nor move the
   * end.
   */
  private long stopNanos = -1;

  private StopWatch(String name, Mode mode) {
    this.name = name;
    this.mode = mode;
    // System.nanoTime is meaningful only as a difference, so only durations are kept.
    this.startNanos = System.nanoTime();
    this.lastNanos = startNanos;
  }

  public static StopWatch startLiveWatch(String name) {
    return new StopWatch(name, Mode.LIVE);
  }

  public static StopWatch startSummaryWatch(String name) {
    return new StopWatch(name, Mode.SUMMARY);
  }

  public static StopWatch startVerboseWatch(String name) {
    return new StopWatch(name, Mode.VERBOSE);
  }

  /**
   * Ends the current step, naming it, and starts the next one.
   */
  public void split(String step) {
    long now = System.nanoTime();
    // A step spans from the previous split, or from the start for the first one.
    long duration = now - lastNanos;
    lastNanos = now;
    steps.add(step);
    stepNanos.add(duration);
    // A summary watch logs nothing per step.
    if (mode == Mode.LIVE) {
      LOG.debug("{}: {} took {} ms", name, step, TimeUnit.NANOSECONDS.toMillis(duration));
    } else if (mode == Mode.VERBOSE) {
      LOG.info("{}: {} took {} ms", name, step, TimeUnit.NANOSECONDS.toMillis(duration));
    }
  }

  /**
   * Ends the last step, naming it, and stops the watch.
   */
  public void splitAndStop(String step) {
    split(step);
    stop();
  }

  /**
   * Stops the watch.
   */
  public void stop() {
    if (stopNanos < 0) {
      stopNanos = System.nanoTime();
      // This is logged at debug level in every mode. It is the only output of a summary watch.
      LOG.debug("{}: total {} ms", name, TimeUnit.NANOSECONDS.toMillis(stopNanos - startNanos));
    }
  }

  /**
   * Logs the steps and their times as a table (debug level).
   */
  public void printTimepointsAsTable() {
    if (!LOG.isDebugEnabled()) {
      return;
    }
    // The step column is at least as wide as "total" so the last row lines up, e.g. steps "load"
    // and "sort" give width 5.
    int width = "total".length();
    for (String step : steps) {
      width = Math.max(width, step.length());
    }
    StringBuilder table = new StringBuilder(name).append(System.lineSeparator());
    for (int i = 0; i < steps.size(); i++) {
      appendRow(table, width, steps.get(i), stepNanos.get(i));
    }
    // A running watch reports the time up to now without being stopped.
    long end = stopNanos < 0 ? System.nanoTime() : stopNanos;
    appendRow(table, width, "total", end - startNanos);
    LOG.debug(table.toString());
  }

  private static void appendRow(StringBuilder table, int width, String step, long nanos) {
    // The width goes into the format, e.g. "%-5s". The millisecond column is padded to 10
    // characters.
    table.append(String.format("| %-" + width + "s | %10d ms |%n", step, TimeUnit.NANOSECONDS.toMillis(nanos)));
  }
}
