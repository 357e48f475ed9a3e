/*
 * Adapts the thread pool's per-thread int loop to subgraph matching. Each of the three callbacks
 * first checks the match context for cancellation and throws InterruptedException if set, then
 * forwards to an internal hook. Subclasses must implement the segment body and may override
 * per-thread setup and teardown.
 */
package oracle.pgx.runtime.subgraphmatch;

import oracle.pgx.runtime.ThreadPool;

public abstract class ForEachIntWithStateForSubgraphMatch<T> extends ThreadPool.ForEachIntWithState<T> {

  protected final SubgraphMatchContext subMatchCtx;

  public ForEachIntWithStateForSubgraphMatch(int start, int end, SubgraphMatchContext subMatchCtx,
                                             Integer taskLen) {
    super(start, end, taskLen);
    this.subMatchCtx = subMatchCtx;
  }

  public ForEachIntWithStateForSubgraphMatch(int size, SubgraphMatchContext subMatchCtx) {
    // Covers the range 0 to size with a null task length.
    this(0, size, subMatchCtx, null);
  }

  @Override
  public final T threadInit() throws InterruptedException {
    if (subMatchCtx.isCancelled()) {
      throw new InterruptedException();
    }
    return threadInitInternal();
  }

  @Override
  public final void doSegment(int from, int to, T threadState) throws InterruptedException {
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

  /**
   * Default gives no per-thread state, so segments receive null.
   */
  protected T threadInitInternal() throws InterruptedException {
    return null;
  }

  protected abstract void doSegmentInternal(int from, int to, T threadState) throws InterruptedException;

  protected void threadEndInternal(T threadState) throws InterruptedException {
  }
}
