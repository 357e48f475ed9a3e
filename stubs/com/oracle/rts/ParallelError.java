/*
 * Stands in for com.oracle.rts.ParallelError of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

/** Thrown by a parallel loop whose body failed; the body's exception is the cause. */
public class ParallelError extends RuntimeException {

  public ParallelError(String message, Throwable cause) {
    super(message, cause);
  }
}
