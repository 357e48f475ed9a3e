/*
 * Stands in for com.oracle.rts.Job of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

/** An asynchronous job: {@link #submit()} returns at once and {@link #run()} runs later. */
public abstract class Job {

  private SchedulingClass schedulingClass;

  public abstract void run();

  public void setSchedulingClass(SchedulingClass schedulingClass) {
    this.schedulingClass = schedulingClass;
  }

  /** Runs the job on its scheduling class, or on the scheduler's workers if it has none. */
  public void submit() {
    if (schedulingClass != null) {
      schedulingClass.executor.execute(this::run);
    } else {
      RTS.pool().execute(this::run);
    }
  }
}
