/*
 * Stands in for com.oracle.rts.ForEachIntGeneric of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

/**
 * A parallel loop over the ints of [from, to).
 *
 * @param <T> type of the per-worker state
 */
public abstract class ForEachIntGeneric<T> extends ForEachGeneric<T> {

  private final int from;
  private final int to;

  public ForEachIntGeneric(int from, int to) {
    this.from = from;
    this.to = to;
  }

  /** Runs the loop body on [from, to). */
  public abstract void doSegment(int from, int to, T state);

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
    doSegment((int) from, (int) to, state);
  }
}
