/*
 * Stands in for com.oracle.rts.TagContext of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

import java.util.function.IntConsumer;

/** Settings of a parallel loop, and the calls that run loops with them. */
public final class TagContext {

  /** iterations per segment; 0 lets the loop choose. */
  long batchSize = 0;
  /** most workers on the loop; 0 means all of the scheduler's. */
  int maxThreads = 0;
  String loopName = null;

  public TagContext batchSize(long batchSize) {
    this.batchSize = batchSize;
    return this;
  }

  public TagContext maxThreads(int maxThreads) {
    this.maxThreads = maxThreads;
    return this;
  }

  public TagContext loopName(String loopName) {
    this.loopName = loopName;
    return this;
  }

  /** Runs the loop and returns when it is done. */
  public void foreach(ForEachGeneric<?> loop) {
    ParallelFor.run(loop, this);
  }

  /** Runs {@code body} for each int of [from, to) in parallel and returns when all are done. */
  public void parallelFor(int from, int to, IntConsumer body) {
    foreach(new ForEachIntGeneric<Void>(from, to) {
      @Override
      public void doSegment(int segmentFrom, int segmentTo, Void state) {
        for (int i = segmentFrom; i < segmentTo; i++) {
          body.accept(i);
        }
      }
    });
  }
}
