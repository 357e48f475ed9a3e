/*
 * Stands in for com.oracle.rts.ForEachLongGeneric of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

/**
 * A parallel loop over the longs of [from, to).
 *
 * @param <T> type of the per-worker state
 */
public abstract class ForEachLongGeneric<T> extends ForEachGeneric<T> {

  private final long from;
  private final long to;

  public ForEachLongGeneric(long from, long to) {
    this.from = from;
    this.to = to;
  }

  /** Runs the loop body on [from, to). */
  public abstract void doSegment(long from, long to, T state);

  @Override
  final long start() {
    return from;
  }

  @Override
  final long end() {
    return to;
  }

  @Override
  final void segment(long from, long to, T state) {
    doSegment(from, to, state);
  }
}
