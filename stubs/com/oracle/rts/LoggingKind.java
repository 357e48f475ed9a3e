/*
 * Stands in for com.oracle.rts.LoggingKind of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

/** Kind of a message of the scheduler. */
public enum LoggingKind {
  DEBUG,
  LOG,
  STATE,
  PROFILING,
  CONFIGURATION,
  ALLOCATION,
  WARN,
  ERROR
}
