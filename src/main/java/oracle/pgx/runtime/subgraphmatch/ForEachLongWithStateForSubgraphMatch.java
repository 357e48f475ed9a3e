/*
 * Runs a parallel loop over positions 0 up to size on the thread pool. It checks the match context
 * for cancellation before each thread start, each segment and each thread end, and throws
 * InterruptedException when cancellation is set. Subclasses supply the segment work through
 * doSegmentInternal, and can add per-thread setup and teardown through the other Internal hooks.
 */
package oracle.pgx.runtime.subgraphmatch;

import oracle.pgx.runtime.ThreadPool;

/**
 * Parallel long loop that checks for query cancellation before each callback, turning it into
 * InterruptedException.
 */
public abstract class ForEachLongWithStateForSubgraphMatch<T> extends ThreadPool.ForEachLongWithState<T> {

  protected final SubgraphMatchContext subMatchCtx;

  /**
   * taskLen goes to the pool loop unchanged; the shorter constructor passes null.
   */
  public ForEachLongWithStateForSubgraphMatch(long size, SubgraphMatchContext subMatchCtx, Long taskLen) {
    super(0L, size, taskLen);
    this.subMatchCtx = subMatchCtx;
  }

  public ForEachLongWithStateForSubgraphMatch(long size, SubgraphMatchContext subMatchCtx) {
    this(size, subMatchCtx, null);
  }

  /**
   * These three methods are final so a subclass cannot skip the check. A cancel set while a
   * segment runs is only seen at the next check.
   */
  @Override
  public final T threadInit() throws InterruptedException {
    if (subMatchCtx.isCancelled()) {
      throw new InterruptedException();
    }
    return threadInitInternal();
  }

  @Override
  public final void doSegment(long from, long to, T threadState) throws InterruptedException {
    if (subMatchCtx.isCancelled()) {
      throw new InterruptedException();
    }
    doSegmentInternal(from, to, threadState);
  }

  @Override
  public final void threadEnd(T threadState) throws InterruptedException {
    if (subMatchCtx.isCancelled()) {
      throw new InterruptedException();
    }
    threadEndInternal(threadState);
  }

  protected T threadInitInternal() throws InterruptedException {
    return null;
  }

  protected abstract void doSegmentInternal(long from, long to, T threadState) throws InterruptedException;

  protected void threadEndInternal(T threadState) throws InterruptedException {
  }
}
