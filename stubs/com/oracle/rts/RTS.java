/*
 * Stands in for com.oracle.rts.RTS of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

import java.util.concurrent.ForkJoinPool;

/**
 * Starts and stops the scheduler. Here its workers are a {@link ForkJoinPool} of
 * {@link Configuration#setPThreadPoolSize} threads, started at first use or by {@link #restart()}.
 */
public final class RTS {

  private static ForkJoinPool pool = null;

  private RTS() {
  }

  /** @return true: this replacement needs no native library */
  public static boolean isSupported() {
    return true;
  }

  /** @return null: there is no native library that could fail to link */
  public static Throwable getUnsatisfiedLinkError() {
    return null;
  }

  public static synchronized boolean isAvailable() {
    return pool != null;
  }

  /** Starts the workers if they are not running. */
  public static synchronized void restart() {
    if (pool == null) {
      Configuration.makeFinal();
      pool = new ForkJoinPool(Configuration.getPThreadPoolSize());
      Configuration.log(LoggingKind.CONFIGURATION,
          "scheduler started with " + pool.getParallelism() + " worker threads");
    }
  }

  /** Stops the workers once their queued work is done; a later use starts them again. */
  public static synchronized void shutdown() {
    if (pool != null) {
      pool.shutdown();
      pool = null;
      Configuration.log(LoggingKind.LOG, "scheduler shut down");
    }
  }

  static synchronized ForkJoinPool pool() {
    restart();
    return pool;
  }
}
