package oracle.pgx.runtime.subgraphmatch;

import java.util.List;

import oracle.pgx.common.ParallelExecutionException;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool.ForEach;
import oracle.pgx.runtime.ThreadPool.ForEachIntWithState;
import oracle.pgx.runtime.ThreadPool.ForEachLongWithState;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;

/**
 * Node of an operator tree. produce starts work through the children, and results move up to the
 * parent through consume.
 */
public abstract class Operator {
    protected final SubgraphMatchContext subMatchCtx;
    /**
     * Null for the root; the default consume then passes the solutions nowhere.
     */
    protected Operator parent = null;

    public Operator(SubgraphMatchContext ctx) {
      this.subMatchCtx = ctx;
    }

    public void setParent(Operator parent) {
      this.parent = parent;
    }

    public abstract void produce();

    /**
     * Consume the incoming partial solutions. By default they are passed on to the parent, if there is one.
     *
     * @param partialSolutions incoming partial solutions
     */
    public void consume(PartialSolutions partialSolutions) {
      if (parent != null) {
        parent.consume(partialSolutions);
      }
    }

  /**
   * This method provides special handling for single-threaded sub-query execution. When within a parent operator,
   * we sub-query in a single-threaded fashion so we need to run {@code dispatch} differently in this situation.
   *
   * @param forEachInt a ForEachInt task to run (which so happens to be single-threaded if {@code isSubQuery} is true)
   */
  public void dispatch(ForEachIntWithState forEachInt) {
    // A sub-query runs on the thread of its enclosing operator instead of through Parallel.
    if (this.subMatchCtx.isSubQuery()) {
      tryRunSingleThreaded(forEachInt);
    } else {
      Parallel.foreach(forEachInt);
    }
  }

  /**
   * This method provides special handling for single-threaded sub-query execution. When within a parent operator,
   * we sub-query in a single-threaded fashion so we need to run {@code dispatch} differently in this situation.
   *
   * @param forEachLong a ForEachLong task to run (which so happens to be single-threaded if {@code isSubQuery} is true)
   */
  public void dispatch(ForEachLongWithState forEachLong) {
    if (this.subMatchCtx.isSubQuery()) {
      tryRunSingleThreaded(forEachLong);
    } else {
      Parallel.foreach(forEachLong);
    }
  }

  /**
   * This method provides special handling for single-threaded sub-query execution. When within a parent operator,
   * we sub-query in a single-threaded fashion so we need to run {@code dispatch} differently in this situation.
   *
   * @param forEachLoops a list of ForEachInt tasks to run (which so happens to be single-threaded if
   *                     {@code isSubQuery} is true)
   */
  public void dispatchAllForEachIntLoops(List<ForEachIntWithState<?>> forEachLoops) {
    // In a sub-query the loops run one after another in list order. Otherwise Parallel runs them
    // all.
    if (this.subMatchCtx.isSubQuery()) {
      for (ForEachIntWithState<?> forEachLoop : forEachLoops) {
        tryRunSingleThreaded(forEachLoop);
      }
    } else {
      Parallel.allForEachIntLoops(forEachLoops);
    }
  }

  /**
   * This method provides special handling for single-threaded sub-query execution. When within a parent operator,
   * we sub-query in a single-threaded fashion so we need to run {@code dispatch} differently in this situation.
   *
   * @param forEachLoops a list of ForEachLong tasks to run (which so happens to be single-threaded if
   *                     {@code isSubQuery} is true)
   */
  public void dispatchAllForEachLongLoops(List<ForEachLongWithState<?>> forEachLoops) {
    if (this.subMatchCtx.isSubQuery()) {
      for (ForEachLongWithState<?> forEachLoop : forEachLoops) {
        tryRunSingleThreaded(forEachLoop);
      }
    } else {
      Parallel.allForEachLongLoops(forEachLoops);
    }
  }

  /**
   * Try to run a task single-threaded and re-throw checked exceptions upstream.
   *
   * @param forEach the ForEach task to run
   */
  private void tryRunSingleThreaded(ForEach forEach) {
    // InterruptedException is rethrown unchecked as ParallelExecutionException, so the dispatch
    // methods declare no checked exceptions.
    try {
      forEach.executeSingleThreaded();
    } catch (InterruptedException e) {
      throw new ParallelExecutionException(e);
    }
  }
}
