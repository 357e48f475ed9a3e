/*
 * Stands in for com.oracle.rts.ProfilingKind of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

/** Form of the scheduler's profiling output. */
public enum ProfilingKind {
  NONE,
  TXT
}
