/*
 * Long-range counterpart without per-thread state: the final doSegment checks the match context
 * for cancellation before each segment and only then runs the subclass's doSegmentInternal.
 */
package oracle.pgx.runtime.subgraphmatch;

import oracle.pgx.runtime.ThreadPool;

public abstract class ForEachLongForSubgraphMatch extends ThreadPool.ForEachLong {

  // Wraps callback methods and throws InterruptedException if cancelled

  protected final SubgraphMatchContext subMatchCtx;

  ForEachLongForSubgraphMatch(long start, long end, SubgraphMatchContext subMatchCtx, Long taskLen) {
    super(start, end, taskLen);
    this.subMatchCtx = subMatchCtx;
  }

  ForEachLongForSubgraphMatch(long start, long end, SubgraphMatchContext subMatchCtx) {
    // Passing null as task length leaves the segment length unspecified here.
    this(start, end, subMatchCtx, null);
  }

  /**
   * Size constructors start the range at 0, so size is the exclusive end.
   */
  ForEachLongForSubgraphMatch(long size, SubgraphMatchContext subMatchCtx) {
    this(0, size, subMatchCtx, null);
  }

  public ForEachLongForSubgraphMatch(long size, SubgraphMatchContext subMatchCtx, Long taskLen) {
    this(0, size, subMatchCtx, taskLen);
  }

  @Override
  public final void doSegment(long from, long to) throws InterruptedException {
    if (subMatchCtx.isCancelled()) {
      throw new InterruptedException();
    }
    doSegmentInternal(from, to);
  }

  protected abstract void doSegmentInternal(long from, long to) throws InterruptedException;

}
