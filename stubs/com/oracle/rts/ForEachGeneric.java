/*
 * Stands in for com.oracle.rts.ForEachGeneric of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

/**
 * A parallel loop over a range, run by {@link TagContext#foreach} or {@link ParallelFor}. Each
 * worker calls {@link #threadInit()} once, then the loop body on its segments with the state it
 * got, then {@link #threadEnd} with that state. Extend {@link ForEachIntGeneric} or
 * {@link ForEachLongGeneric}.
 *
 * @param <T> type of the per-worker state
 */
public abstract class ForEachGeneric<T> {

  public T threadInit() {
    return null;
  }

  public void threadEnd(T state) {
  }

  abstract long start();

  abstract long end();

  abstract void segment(long from, long to, T state);
}
