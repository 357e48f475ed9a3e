/*
 * Stands in for com.oracle.rts.ThreadPoolKind of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

/** Kind of worker threads the scheduler runs on; this replacement always uses Java threads. */
public enum ThreadPoolKind {
  OPENMP,
  PTHREAD
}
