/*
 * Stands in for com.oracle.rts.Configuration of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global settings of the scheduler, to be made before its first use. This replacement acts on the
 * thread pool size and the logging receiver; the other settings are kept and have no effect.
 */
public final class Configuration {

  private static volatile boolean isFinal = false;
  private static volatile LoggingReceiver loggingReceiver = null;
  private static volatile int pThreadPoolSize = Runtime.getRuntime().availableProcessors();
  private static final Map<String, Object> SETTINGS = new ConcurrentHashMap<>();

  private Configuration() {
  }

  /** @return whether the scheduler has been used, after which the settings are fixed */
  public static boolean isFinal() {
    return isFinal;
  }

  static void makeFinal() {
    isFinal = true;
  }

  static int getPThreadPoolSize() {
    return pThreadPoolSize;
  }

  /** Sends a message to the logging receiver, or warnings and errors to stderr if there is none. */
  static void log(LoggingKind kind, String message) {
    LoggingReceiver receiver = loggingReceiver;
    if (receiver != null) {
      receiver.deliver(kind, System.currentTimeMillis(), Thread.currentThread().getId(), message);
    } else if (kind == LoggingKind.WARN || kind == LoggingKind.ERROR) {
      System.err.println("[rts] " + kind + " - " + message);
    }
  }

  /** This replacement reads no settings from the environment. */
  public static void readEnvironment(boolean override) {
  }

  public static void setLoggingReceiver(LoggingReceiver receiver) {
    loggingReceiver = receiver;
  }

  public static void setThreadPool(ThreadPoolKind kind) {
    SETTINGS.put("threadPool", kind);
  }

  public static void setPThreadPoolSize(int size) {
    pThreadPoolSize = size;
  }

  public static void showLogging(boolean value) {
    SETTINGS.put("showLogging", value);
  }

  public static void showWarnings(boolean value) {
    SETTINGS.put("showWarnings", value);
  }

  public static void showEnvironment(boolean value) {
    SETTINGS.put("showEnvironment", value);
  }

  public static void showProfiling(ProfilingKind kind) {
    SETTINGS.put("showProfiling", kind);
  }

  public static void showAllocations(boolean value) {
    SETTINGS.put("showAllocations", value);
  }

  public static void showSchedulerState(boolean value) {
    SETTINGS.put("showSchedulerState", value);
  }

  public static void showDebug(boolean value) {
    SETTINGS.put("showDebug", value);
  }

  public static void overrideCoresPerSocket(int value) {
    SETTINGS.put("overrideCoresPerSocket", value);
  }

  public static void overrideMemoryPlacement(boolean value) {
    SETTINGS.put("overrideMemoryPlacement", value);
  }

  public static void markLoopForProfiling(String value) {
    SETTINGS.put("markLoopForProfiling", value);
  }

  public static void selectPerformanceCounters(String value) {
    SETTINGS.put("selectPerformanceCounters", value);
  }

  public static void selectRegionPerformanceCounters(String value) {
    SETTINGS.put("selectRegionPerformanceCounters", value);
  }

  public static void selectPerformanceCountersLibrary(String value) {
    SETTINGS.put("selectPerformanceCountersLibrary", value);
  }

  public static void selectPerformanceCountersPCMShowCodes(boolean value) {
    SETTINGS.put("selectPerformanceCountersPCMShowCodes", value);
  }

  public static void selectPerformanceCountersJobRegions(boolean value) {
    SETTINGS.put("selectPerformanceCountersJobRegions", value);
  }

  public static void selectPerformanceCountersShowStats(boolean value) {
    SETTINGS.put("selectPerformanceCountersShowStats", value);
  }

  public static void showDeterministicOutput(boolean value) {
    SETTINGS.put("showDeterministicOutput", value);
  }

  public static void fixThreadsUsedFromMain(boolean value) {
    SETTINGS.put("fixThreadsUsedFromMain", value);
  }

  public static void enableDebugSignal(boolean value) {
    SETTINGS.put("enableDebugSignal", value);
  }

  public static void spinOnExit(boolean value) {
    SETTINGS.put("spinOnExit", value);
  }
}
