/*
 * Stands in for com.oracle.rts.SchedulingClass of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

import java.util.concurrent.ExecutorService;

/** A class of jobs that run on their own threads, apart from the loop workers. */
public final class SchedulingClass {

  final ExecutorService executor;

  SchedulingClass(ExecutorService executor) {
    this.executor = executor;
  }
}
