/*
 * Runs the parallel hooks of Strategy on a ForkJoinPool. Int and long range loops become
 * CountedCompleter trees that keep halving their range until a piece fits the loop's task length.
 * Lists of callables become a RecursiveAction that halves the list. Both kinds of root task go
 * through the private executeParallel, which submits the task, blocks until it ends and wraps any
 * failure in ParallelExecutionException. The pool is the caller's own pool when it is still
 * usable; otherwise a pool is created lazily and kept in cachedPool, which shutdown closes.
 */
package oracle.pgx.runtime.parallel;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.TimeUnit;

import oracle.pgx.common.ParallelExecutionException;
import oracle.pgx.runtime.ThreadPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execution strategy using the Fork/Join framework.
 *
 */
public final class TaskStealingCountedStrategy extends Strategy {
    private static final Logger LOG = LoggerFactory.getLogger(TaskStealingCountedStrategy.class);

    // cachedPool is set only if fork join pool of fj task is not available
    private ForkJoinPool cachedPool;

    public TaskStealingCountedStrategy(ThreadPool threadPool) {
        super(threadPool);
    }

    /**
     * The root has a null parent, so once its pending count reaches zero the root task itself
     * completes, and that is what get waits for. It covers the loop's whole from..to range.
     */
    protected <T> ForkJoinTask<Void> newTask(ThreadPool.ForEachIntWithState<T> fe) {
        return new ForEachCountedTask<>(null, fe, fe.from, fe.to);
    }

    protected <T> ForkJoinTask<Void> newTask(ThreadPool.ForEachLongWithState<T> fe) {
        return new ForEachCountedTaskLong<>(null, fe, fe.from, fe.to);
    }

    /**
     * ForkJoinTask.getPool returns null outside a worker thread, so a new pool is created only
     * when neither the worker's pool nor cachedPool is usable.
     */
    public final ForkJoinPool getPool() {
        ForkJoinPool pool = ForkJoinTask.getPool();
        if (isPoolAvailable(pool)) {
            return pool;
        }
        if (isPoolAvailable(cachedPool)) {
            return cachedPool;
        }
        LOG.debug("create new F/J pool with parallelism {}", threadPool.getInitialParallelism());
        cachedPool = new ForkJoinPool(threadPool.getInitialParallelism());
        return cachedPool;
    }

    private static boolean isPoolAvailable(ForkJoinPool pool) {
        return pool != null && !pool.isTerminating() && !pool.isTerminated() && !pool.isShutdown();
    }

    /**
     * Reports the pool actually used, which inside another pool can differ from the thread pool's
     * initial parallelism.
     */
    @Override
    public int getParallelism() {
        return getPool().getParallelism();
    }

    /**
     * @see Strategy#executeParallel(ThreadPool.ForEachIntWithState)
     */
    @Override
    public <T> void executeParallel(ThreadPool.ForEachIntWithState<T> forEach) {
        executeParallel(newTask(forEach));
    }

    @Override
    protected <T> void executeParallel(ThreadPool.ForEachLongWithState<T> forEach) {
        executeParallel(newTask(forEach));
    }

    /**
     * Loops run one after another, because each call blocks until its loop finishes.
     */
    @Override
    protected void executeAllForEachIntParallel(List<ThreadPool.ForEachIntWithState<?>> forEachLoops) {
        for (ThreadPool.ForEachIntWithState<?> forEachLoop : forEachLoops) {
            executeParallel(forEachLoop);
        }
    }

    @Override
    protected void executeAllForEachLongParallel(List<ThreadPool.ForEachLongWithState<?>> forEachLoops) {
        for (ThreadPool.ForEachLongWithState<?> forEachLoop : forEachLoops) {
            executeParallel(forEachLoop);
        }
    }

    /**
     * Executes tasks in parallel.
     *
     * @see Strategy#executeParallel(List)
     */
    @Override
    public <T> void executeParallel(List<? extends Callable<? extends T>> tasks) {
        executeParallel(newTask(tasks));
    }

    private void executeParallel(ForkJoinTask<Void> task) {
        // These checks run only when assertions are enabled.
        assert !getPool().isShutdown();
        assert !getPool().isTerminated();
        assert !getPool().isTerminating();
        ForkJoinTask<Void> future = getPool().submit(task);

        // A calling worker thread runs pending tasks instead of only blocking in get.
        if (ForkJoinTask.inForkJoinPool()) {
            // help execute tasks if called from a fork join pool
            ForkJoinTask.helpQuiesce();
        }

        try {
            // get rethrows a task failure as ExecutionException, and its cause is unwrapped below.
            future.get();
        } catch (ExecutionException e) {
            throw new ParallelExecutionException(e.getCause());
        } catch (InterruptedException e) {
            // reset interrupted flag
            Thread.currentThread().interrupt();
            LOG.debug(Thread.currentThread().getName() + " interrupted during join -> delegate + throw");
            // Marks the root as cancelled; ForkJoinTask ignores the interrupt flag passed here.
            future.cancel(true);
            throw new ParallelExecutionException(e);
        } finally {
            // Runs on success and failure alike and waits for the whole pool to go idle, not just
            // this task; a timeout is only logged.
            if (!getPool().awaitQuiescence(10, TimeUnit.SECONDS)) {
                LOG.debug("timed out while waiting 10 secs for pool to become quiescence");
            }
        }
    }

    protected <T> ForkJoinTask<Void> newTask(List<? extends Callable<? extends T>> tasks) {
        return new RecursiveTaskExecutor<>(tasks);
    }

    @Override
    public void shutdown() {
        if (cachedPool != null) {
            cachedPool.shutdown();
        }
    }

    /**
     * Recursive counting task
     */
    private final class ForEachCountedTask<T> extends CountedCompleter<Void> {
        private final ThreadPool.ForEachIntWithState<T> foreach;
        private final int from;
        private final int to;

        public ForEachCountedTask(CountedCompleter<Void> p, ThreadPool.ForEachIntWithState<T> foreach, int from, int to) {
            super(p);
            this.foreach = foreach;
            this.from = from;
            this.to = to;
        }

        @Override
        public final void compute() {
            int lo = from, hi = to;

            // Example with range 0..1000 and taskLen 300: fork [500,1000), then fork [250,500),
            // then run [0,250) here; the forked halves split the same way. The pending count is
            // raised before each fork, so this task cannot complete before its children.
            while (hi - lo > foreach.taskLen.intValue()) {
                // + binds tighter than >>>, so this is (lo + hi) >>> 1; the unsigned shift keeps
                // the midpoint right even if lo + hi overflows.
                int mid = lo + hi >>> 1;
                addToPendingCount(1);
                ForEachCountedTask<T> right = new ForEachCountedTask<>(this, foreach, mid, hi);
                right.fork();
                hi = mid;
            }

            if (hi > lo) {
                try {
                    // The state is created and ended once for each leaf segment, not once for each
                    // thread.
                    T threadState = foreach.threadInit();
                    foreach.doSegment(lo, hi, threadState);
                    foreach.threadEnd(threadState);
                } catch (InterruptedException ie) {
                    // CountedCompleter passes the exception up to the root, so the caller's get
                    // fails; threadEnd is skipped for this segment.
                    completeExceptionally(ie);
                }
            }

            // Lowers the pending count, or moves up to the parent when it is already zero; the
            // root completes after every leaf has done this.
            propagateCompletion();
        }
    }

    /**
     * Recursive counting task
     */
    private final class ForEachCountedTaskLong<T> extends CountedCompleter<Void> {
        private final ThreadPool.ForEachLongWithState<T> foreach;
        private final long from;
        private final long to;

        public ForEachCountedTaskLong(CountedCompleter<Void> p, ThreadPool.ForEachLongWithState<T> foreach, long from, long to) {
            super(p);
            this.foreach = foreach;
            this.from = from;
            this.to = to;
        }

        @Override
        public final void compute() {
            long lo = from, hi = to;

            // Same splitting as the int version, but on long bounds with taskLen compared as a
            // long.
            while (hi - lo > foreach.taskLen) {
                long mid = lo + hi >>> 1;
                addToPendingCount(1);
                ForEachCountedTaskLong<T> right = new ForEachCountedTaskLong<>(this, foreach, mid, hi);
                right.fork();
                hi = mid;
            }

            if (hi > lo) {
                try {
                    T threadState = foreach.threadInit();
                    foreach.doSegment(lo, hi, threadState);
                    foreach.threadEnd(threadState);
                } catch (InterruptedException ie) {
                    completeExceptionally(ie);
                }
            }

            propagateCompletion();
        }
    }

    /**
     * Recursive task that splits a list of callables in halves until single callables remain
     * and runs the halves in parallel.
     */
    private final class RecursiveTaskExecutor<T, C extends Callable<? extends T>> extends RecursiveAction {
        private final List<C> tasks;

        public RecursiveTaskExecutor(List<C> tasks) {
            this.tasks = tasks;
        }

        @Override
        protected void compute() {
            // Zero or one callable runs inline. Results are discarded, and an exception completes
            // this task exceptionally, which invokeAll then rethrows in its parent.
            if (tasks.size() < 2) {
                for (C callable : tasks) {
                    try {
                        callable.call();
                    } catch (Exception e) {
                        completeExceptionally(e);
                    }
                }
                return;
            }
            // For 5 callables the left half gets indices 0..1 and the right half 2..4. The
            // subLists are views of the caller's list, so that list must not change while the
            // tasks run.
            RecursiveTaskExecutor<T, C> left = new RecursiveTaskExecutor<>(tasks.subList(0, tasks.size() / 2));
            RecursiveTaskExecutor<T, C> right = new RecursiveTaskExecutor<>(tasks.subList(tasks.size() / 2, tasks.size()));

            // Forks one half, computes the other in this thread and waits for both.
            invokeAll(left, right);
        }
    }

    @Override
    public Future<?> executeAsyncFuture(Runnable runnable) {
        // Outside a worker thread, each call starts a new thread, and that thread completes the
        // returned CompletableFuture.
        if (ForkJoinTask.inForkJoinPool()) {
            return getPool().submit(runnable);
        }
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();
        new Thread(() -> {
            try {
                runnable.run();
                completableFuture.complete(null);
            } catch (RuntimeException | Error e) {
                // make the failure visible to waiters instead of leaving the future incomplete
                completableFuture.completeExceptionally(e);
                // Rethrowing also hands the failure to the thread's uncaught-exception handler.
                throw e;
            }
        }).start();
        return completableFuture;
    }
}
