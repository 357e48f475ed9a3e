/*
 * Stands in for com.oracle.rts.IOSchedulingClassBuilder of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds a scheduling class for jobs that may block (I/O): each job gets a thread of its own, so
 * it never holds up a loop worker. Here every job runs on one thread, whatever threadsPerJob says.
 */
public final class IOSchedulingClassBuilder {

  private final String name;

  public IOSchedulingClassBuilder(String name) {
    this.name = name;
  }

  public IOSchedulingClassBuilder setThreadsPerJob(int threadsPerJob) {
    return this;
  }

  public SchedulingClass build() {
    AtomicInteger count = new AtomicInteger();
    ThreadFactory threadFactory = runnable -> {
      Thread thread = new Thread(runnable, "rts-" + name + "-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    };
    return new SchedulingClass(Executors.newCachedThreadPool(threadFactory));
  }
}
