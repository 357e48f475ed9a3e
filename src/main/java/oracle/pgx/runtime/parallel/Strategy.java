package oracle.pgx.runtime.parallel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import oracle.pgx.runtime.ThreadPool;

/**
 * Interface for a generic parallelism strategy.
 *
 * Supported tasks are:
 * <ul>
 *     <li>For-Each loops over an underlying array-like data-structure.</li>
 *     <li>List of arbitrary tasks.</li>
 * </ul>
 */
public abstract class Strategy {

    protected final ThreadPool threadPool;

    public Strategy(ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    /**
     * Only a loop with no task length of its own gets the automatic choice; a length set by the
     * caller is kept as is and the loop always goes on to parallel execution.
     */
    private boolean setAndTryExecuteAutoTaskLen(ThreadPool.ForEach forEach) throws InterruptedException {
        if (forEach.getTaskLen() == null) {
            return tryExecutingSequentiallyIfTooSmallOrSetSuitableTaskLength(forEach);
        }
        return false;
    }

    /**
     * Returns the loops still to run in parallel, in their original order. Loops below the
     * small-task threshold are run here on the calling thread, one after another, before any
     * parallel work starts.
     */
    private <T extends ThreadPool.ForEach> List<T> setAutoTaskLenAndExecuteAllSmallTasksSequentially(
            List<T> forEachLoops) throws InterruptedException {

        List<T> bigForEachLoops = new ArrayList<>();

        for (T forEach : forEachLoops) {
            if (forEach.getTaskLen() == null) {
                if (!tryExecutingSequentiallyIfTooSmallOrSetSuitableTaskLength(forEach)) {
                    bigForEachLoops.add(forEach);
                }
            } else {
                bigForEachLoops.add(forEach);
            }
        }

        return bigForEachLoops;
    }

    /**
     * @return true when the task was executed sequentially, false otherwise (i.e. a suitable task length was set)
     */
    private <T extends ThreadPool.ForEach> boolean tryExecutingSequentiallyIfTooSmallOrSetSuitableTaskLength(T forEach) throws InterruptedException {
        // Strictly below the small length runs inline; a loop with exactly that many iterations is
        // split. A loop with zero iterations also runs inline.
        if (forEach.getTotalIterations() < this.threadPool.getSmallTaskLength()) {
            forEach.executeSingleThreaded();
            return true;
        } else {
            setSuitableTaskLength(forEach);
            return false;
        }
    }

    /**
     * Sets the task length to {@link ThreadPool#getSmallTaskLength()} if the total iterations are below
     * {@link ThreadPool#getDefaultTaskLength()}, otherwise to {@link ThreadPool#getDefaultTaskLength()}.
     *
     * @param forEach the task to execute
     */
    private void setSuitableTaskLength(ThreadPool.ForEach forEach) {
        // Example: with small length 1000 and default length 10000, a loop of 5000 iterations gets
        // task length 1000 and a loop of 20000 gets 10000. Loops under 1000 never reach here.
        if (forEach.getTotalIterations() < this.threadPool.getDefaultTaskLength()) {
            forEach.setTaskLen((long) this.threadPool.getSmallTaskLength());
        } else {
            forEach.setTaskLen((long) this.threadPool.getDefaultTaskLength());
        }
    }

    /**
     * @returns true if the tasks has been run sequentially. False indicates that task execution must be performed in parallel
     */
    private boolean tryRunSingleThreaded(ThreadPool.ForEach forEach) throws InterruptedException {
        // A single-threaded pool runs the loop inline even when its task length was set
        // explicitly, so no task length is ever assigned in this case.
        if (threadPool.isSingleThreaded()) {
            forEach.executeSingleThreaded();
            return true;
        }
        return false;
    }

    /**
     * @returns true if the tasks have been run sequentially. False indicates that task execution must be performed in parallel
     */
    private <T extends ThreadPool.ForEach> boolean tryRunAllSingleThreaded(List<T> forEachLoops) throws InterruptedException {
        // All loops run in list order on the calling thread; no task lengths are assigned.
        if (threadPool.isSingleThreaded()) {
            for (ThreadPool.ForEach forEach : forEachLoops) {
                forEach.executeSingleThreaded();
            }
            return true;
        }
        return false;
    }

    public void executeAllForEachIntLoops(List<ThreadPool.ForEachIntWithState<?>> forEachLoops) throws InterruptedException {
        executeAllIntLoops(forEachLoops, this::executeAllForEachIntParallel);
    }

    public void executeAllForEachLongLoops(List<ThreadPool.ForEachLongWithState<?>> forEachLoops) throws InterruptedException {
        executeAllLongLoops(forEachLoops, this::executeAllForEachLongParallel);
    }


    public <T> void execute(ThreadPool.ForEachIntWithState<T> forEach) throws InterruptedException {
        execute(forEach, this::executeParallel);
    }

    public <T> void execute(ThreadPool.ForEachLongWithState<T> forEach) throws InterruptedException {
        execute(forEach, this::executeParallel);
    }

    public <T> void execute(ThreadPool.ForEachElement<T> forEach) throws InterruptedException {
        // Element loops are turned into an int range loop sized by the pool's parallelism, then
        // follow the same path as ordinary int loops.
        ThreadPool.ForEachIntWithState<T> rangeForEach = ForEachUtils.toRangeForEach(forEach, threadPool.getParallelism());
        execute(rangeForEach);
    }

    /**
     * Order matters: the single-threaded check comes first so a single-threaded pool never has a
     * task length written into the loop.
     */
    private <T extends ThreadPool.ForEach> void execute(T forEach, Consumer<T> executeParallelConsumer) throws InterruptedException {
        if (tryRunSingleThreaded(forEach)) {
            return;
        }
        if (setAndTryExecuteAutoTaskLen(forEach)) {
            return;
        }
        executeParallelConsumer.accept(forEach);
    }

    /**
     * Execute the following sequence of actions:
     * <ol>
     *     <li>try to execute all tasks on the main execution thread.</li>
     *     <li>
     *         if unsuccessful:
     *         <ol>
     *              <li>set automatic task len for each task.</li>
     *              <li>execute all small tasks with auto length on the main execution thread.</li>
     *         </ol>
     *     </li>
     *     <li>If any unexecuted tasks remained, run the remaining ones in parallel.</li>
     * </ol>
     * @param forEachLoops list of for-each loop tasks
     */
    private <T extends ThreadPool.ForEach> void executeAllLoops(List<T> forEachLoops, Consumer<List<T>> executeParallelConsumer) throws InterruptedException {
        if (tryRunAllSingleThreaded(forEachLoops)) {
            return;
        }
        // The list passed in is not changed; small loops have already run when this returns.
        List<T> bigForEachLoops = setAutoTaskLenAndExecuteAllSmallTasksSequentially(forEachLoops);
        // Nothing is handed to the parallel step when every loop was small enough to run inline.
        if (bigForEachLoops.isEmpty()) {
            return;
        }
        executeParallelConsumer.accept(bigForEachLoops);

    }

    private void executeAllIntLoops(List<ThreadPool.ForEachIntWithState<?>> forEachLoops, Consumer<List<ThreadPool.ForEachIntWithState<?>>> executeParallelConsumer) throws InterruptedException {
        executeAllLoops(forEachLoops, executeParallelConsumer);
    }

    private void executeAllLongLoops(List<ThreadPool.ForEachLongWithState<?>> forEachLoops, Consumer<List<ThreadPool.ForEachLongWithState<?>>> executeParallelConsumer) throws InterruptedException {
        executeAllLoops(forEachLoops, executeParallelConsumer);
    }

    /**
     * Reports the initial parallelism of the pool; subclasses may report the live pool's value.
     */
    public int getParallelism() {
        return threadPool.getInitialParallelism();
    }

    protected abstract <T> void executeParallel(ThreadPool.ForEachIntWithState<T> forEach);

    protected abstract <T> void executeParallel(ThreadPool.ForEachLongWithState<T> forEach);

    protected abstract void executeAllForEachIntParallel(List<ThreadPool.ForEachIntWithState<?>> forEachLoops);

    protected abstract void executeAllForEachLongParallel(List<ThreadPool.ForEachLongWithState<?>> forEachLoops);

    public abstract <T> void executeParallel(List<? extends Callable<? extends T>> tasks);

    public abstract void shutdown();

    /**
     * Executes the given command asynchronously.
     *
     * @param command command to execute
     * @return the result future
     */
    public abstract Future<?> executeAsyncFuture(Runnable command);
}
