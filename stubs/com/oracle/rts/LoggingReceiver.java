/*
 * Stands in for com.oracle.rts.LoggingReceiver of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

/** Receives the messages of the scheduler (see {@link Configuration#setLoggingReceiver}). */
public interface LoggingReceiver {
  void deliver(LoggingKind loggingKind, long timestampMs, long sourceThread, String message);
}
