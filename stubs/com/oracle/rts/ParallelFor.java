/*
 * Stands in for com.oracle.rts.ParallelFor of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs parallel loops on the scheduler's workers. A loop's range is cut into segments of batchSize
 * iterations that at most maxThreads workers take in turn; the call returns when all segments are
 * done. A loop called from a loop body runs on the same workers, the waiting worker helping with
 * it, so nesting does not deadlock. If a body fails, no new segment is started and the call throws
 * a {@link ParallelError} whose cause is the first failure.
 */
public final class ParallelFor {

  private ParallelFor() {
  }

  /** Runs the given loops, one after the other, and returns when all are done. */
  public static void foreach(List<ForEachGeneric<?>> loops, TagContext tagContext) {
    for (ForEachGeneric<?> loop : loops) {
      run(loop, tagContext);
    }
  }

  static <T> void run(ForEachGeneric<T> loop, TagContext tagContext) {
    long from = loop.start();
    long to = loop.end();
    if (from >= to) {
      return;
    }
    ForkJoinPool pool = RTS.pool();
    int maxThreads = tagContext.maxThreads > 0 ? tagContext.maxThreads : pool.getParallelism();
    long length = to - from;
    long batchSize = tagContext.batchSize > 0 ? tagContext.batchSize : Math.max(1, length / (4L * maxThreads));
    int workers = (int) Math.min(maxThreads, (length + batchSize - 1) / batchSize);

    AtomicLong next = new AtomicLong(from);
    AtomicReference<Throwable> failure = new AtomicReference<>();
    List<RecursiveAction> tasks = new ArrayList<>(workers);
    for (int i = 0; i < workers; i++) {
      tasks.add(new RecursiveAction() {
        @Override
        protected void compute() {
          runWorker(loop, to, batchSize, next, failure);
        }
      });
    }
    if (ForkJoinTask.getPool() == pool) {
      ForkJoinTask.invokeAll(tasks);
    } else {
      pool.invoke(new RecursiveAction() {
        @Override
        protected void compute() {
          invokeAll(tasks);
        }
      });
    }
    Throwable cause = failure.get();
    if (cause != null) {
      String name = tagContext.loopName == null ? "" : " " + tagContext.loopName;
      throw new ParallelError("parallel loop" + name + " failed: " + cause, cause);
    }
  }

  private static <T> void runWorker(ForEachGeneric<T> loop, long to, long batchSize, AtomicLong next,
      AtomicReference<Throwable> failure) {
    T state;
    try {
      state = loop.threadInit();
    } catch (Throwable e) {
      failure.compareAndSet(null, e);
      return;
    }
    try {
      while (failure.get() == null) {
        long segmentFrom = next.getAndAdd(batchSize);
        if (segmentFrom >= to) {
          break;
        }
        loop.segment(segmentFrom, Math.min(to, segmentFrom + batchSize), state);
      }
    } catch (Throwable e) {
      failure.compareAndSet(null, e);
    } finally {
      try {
        loop.threadEnd(state);
      } catch (Throwable e) {
        failure.compareAndSet(null, e);
      }
    }
  }
}
