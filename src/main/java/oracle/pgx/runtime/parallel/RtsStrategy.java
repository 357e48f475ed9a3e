/*
 * Runs ThreadPool loops and tasks on the RTS enterprise scheduler. Int and long range loops are
 * wrapped in adapters that extend the RTS generic foreach types and convert InterruptedException
 * into ParallelExecutionException. Each runs under a TagContext carrying the batch size, the
 * pool's parallelism and, when profiling is shown, a loop name. Small loops without an explicit
 * task length run single-threaded on the caller instead, and any ParallelError from the RTS is
 * rethrown as ParallelExecutionException. Building a tag context reads
 * EnterpriseSchedulerOnetimeConfig, so configureRts must have run first.
 */
package oracle.pgx.runtime.parallel;

import com.oracle.rts.ForEachGeneric;
import com.oracle.rts.ForEachIntGeneric;
import com.oracle.rts.ForEachLongGeneric;
import com.oracle.rts.IOSchedulingClassBuilder;
import com.oracle.rts.Job;
import com.oracle.rts.ParallelError;
import com.oracle.rts.ParallelFor;
import com.oracle.rts.RTS;
import com.oracle.rts.SchedulingClass;
import com.oracle.rts.TagContext;
import com.oracle.rts.Tags;

import java.util.List;
import java.util.OptionalLong;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import oracle.pgx.common.ParallelExecutionException;
import oracle.pgx.config.EnterpriseSchedulerFlagsConfig;
import oracle.pgx.runtime.ThreadPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RtsStrategy extends Strategy {

    private static final Logger LOG = LoggerFactory.getLogger(RtsStrategy.class);
    /**
     * Scheduling class for async jobs, limited to one thread per job; built once per strategy and
     * shared by every executeAsyncFuture call.
     */
    private final SchedulingClass ioClass;

    public RtsStrategy(ThreadPool threadPool) {
        super(threadPool);

        // Brings the RTS back up if it is not available at construction time, before any loop is
        // submitted.
        if (!RTS.isAvailable()) {
            LOG.debug("restarting ES");
            RTS.restart();
        }
        ioClass = new IOSchedulingClassBuilder("singleThreaded").setThreadsPerJob(1).build();
    }

    /**
     * A null taskLen leaves the batch size to the RTS; maxThreads is always capped at the
     * strategy's parallelism. The name supplier is invoked only when profiling is shown, so the
     * reflective name extraction is skipped otherwise.
     */
    private TagContext getTagContext(Long taskLen, Supplier<String> loopNameSupplier) {
        TagContext tagContext = new TagContext();
        if (taskLen != null) {
            tagContext.batchSize(taskLen);
        }
        tagContext.maxThreads(getParallelism());
        EnterpriseSchedulerFlagsConfig esConfig = EnterpriseSchedulerOnetimeConfig.getEsConfig();
        if (esConfig.isShowProfiling()) {
            tagContext.loopName(loopNameSupplier.get());
        }
        return tagContext;
    }

    private TagContext getTagContext(ThreadPool.ForEach forEach) {
        return getTagContext(forEach.getTaskLen(), () -> ThreadPool.NamedForEach.getLoopName(forEach));
    }

    private <T extends ThreadPool.ForEach> TagContext getTagContextForAll(List<T> forEachLoops) {
        // A fused batch uses the smallest task length among its loops: task lengths 64 and 16 give
        // batch size 16. An empty list leaves taskLen null.
        OptionalLong minTaskLen = forEachLoops.stream().mapToLong(ThreadPool.ForEach::getTaskLen).min();
        Long taskLen = minTaskLen.isPresent() ? minTaskLen.getAsLong() : null;
        Supplier<String> nameSupplier = () -> {
            int size = forEachLoops.size();
            // Three loops named A, B and C give "[fused] (3 loops) A ... C"; a single loop A gives
            // "[fused] (1 loops) A ... ".
            String firstLoopName = size > 0 ? ThreadPool.NamedForEach.getLoopName(forEachLoops.get(0)) : "";
            String lastLoopName = size > 1 ? ThreadPool.NamedForEach.getLoopName(forEachLoops.get(size - 1)) : "";
            return "[fused] (" + size + " loops) " + firstLoopName + " ... " + lastLoopName;
        };
        return getTagContext(taskLen, nameSupplier);
    }

    @Override
    public <T> void execute(ThreadPool.ForEachIntWithState<T> forEach) {
        executeParallel(forEach);
    }

    @Override
    public <T> void execute(ThreadPool.ForEachLongWithState<T> forEach) {
        executeParallel(forEach);
    }

    @Override
    protected <T> void executeParallel(ThreadPool.ForEachIntWithState<T> forEach) {
        executeParallel(new ForEachIntWithStateWrapper(forEach));
    }

    @Override
    protected <T> void executeParallel(ThreadPool.ForEachLongWithState<T> forEach) {
        executeParallel(new ForEachLongWithStateWrapper(forEach));
    }

    @Override
    protected void executeAllForEachIntParallel(List<ThreadPool.ForEachIntWithState<?>> forEachLoops) {
        // All loops are wrapped and handed to one ParallelFor.foreach call under a shared tag
        // context. Unlike single loops, fused loops get no small-loop sequential shortcut.
        List<ForEachGeneric<?>> wrappedForEachLoops = forEachLoops.stream().map(f -> new ForEachIntWithStateWrapper<>(f)).collect(Collectors.toList());
        TagContext tagContext = getTagContextForAll(forEachLoops);
        executeAndCatchParallelError(() -> ParallelFor.foreach(wrappedForEachLoops, tagContext));
    }

    @Override
    protected void executeAllForEachLongParallel(List<ThreadPool.ForEachLongWithState<?>> forEachLoops) {
        List<ForEachGeneric<?>> wrappedForEachLoops = forEachLoops.stream().map(f -> new ForEachLongWithStateWrapper<>(f)).collect(Collectors.toList());
        TagContext tagContext = getTagContextForAll(forEachLoops);
        executeAndCatchParallelError(() -> ParallelFor.foreach(wrappedForEachLoops, tagContext));
    }

    private void executeParallel(ForEachWrapper forEachWrapper) {
        // Returns early when the loop has already been run on the calling thread.
        if (runSequentiallyWhenSmall(forEachWrapper.getForEach())) {
            return;
        }
        TagContext tagContext = getTagContext(forEachWrapper.getForEach());
        executeAndCatchParallelError(() -> forEachWrapper.runWith(tagContext));
    }

    private boolean runSequentiallyWhenSmall(ThreadPool.ForEach forEach) {
        // An explicit task length always means parallel execution; only loops without one are
        // checked against the pool's small-task threshold. With a threshold of 1000, a
        // 500-iteration loop runs single-threaded and a 1000-iteration loop runs in parallel.
        if (forEach.getTaskLen() != null) {
            return false;
        }
        if (forEach.getTotalIterations() < threadPool.getSmallTaskLength()) {
            try {
                forEach.executeSingleThreaded();
            } catch (InterruptedException e) {
                throw new ParallelExecutionException(e);
            }
            return true;
        }
        return false;
    }

    @Override
    public <T> void executeParallel(List<? extends Callable<? extends T>> tasks) {
        // Each task is one iteration with batch size 1, so tasks are handed out individually.
        // Return values of call() are discarded, and any exception is wrapped in
        // ParallelExecutionException.
        executeAndCatchParallelError(() -> Tags.batchSize(1L).loopName("executeParallel").parallelFor(0, tasks.size(), i -> {
            try {
                tasks.get(i).call();
            } catch (Exception e) {
                throw new ParallelExecutionException(e);
            }
        }));
    }

    /**
     * When the ParallelError has a cause, that cause is kept together with the error's message;
     * otherwise the ParallelError itself becomes the cause.
     */
    private static void executeAndCatchParallelError(Runnable runnable) {
        try {
            runnable.run();
        } catch (ParallelError e) {
            Throwable cause = e.getCause();
            if (cause != null) {
                throw new ParallelExecutionException(e.getMessage(), cause);
            }
            throw new ParallelExecutionException(e);
        }
    }

    @Override
    public void shutdown() {
        // Shuts down the RTS, which is global and not owned by this instance; a later RtsStrategy
        // restarts it in its constructor if it is then unavailable.
        RTS.shutdown();
    }

    /**
     * Lets executeParallel treat int and long wrappers alike: getForEach exposes the original loop
     * for the small-loop check and naming, and runWith starts it under a tag context.
     */
    private interface ForEachWrapper {

        void runWith(TagContext tagContext);

        ThreadPool.ForEach getForEach();
    }

    private static final class ForEachLongWithStateWrapper<T> extends ForEachLongGeneric<T> implements ForEachWrapper {

        private final ThreadPool.ForEachLongWithState<T> forEachLong;

        private ForEachLongWithStateWrapper(ThreadPool.ForEachLongWithState<T> forEachLong) {
            super(forEachLong.from, forEachLong.to);
            this.forEachLong = forEachLong;
        }

        /**
         * RTS callbacks here declare no checked exceptions, so interruption in any of the three
         * callbacks is rethrown as ParallelExecutionException.
         */
        @Override
        public T threadInit() {
            try {
                return forEachLong.threadInit();
            } catch (InterruptedException e) {
                throw new ParallelExecutionException(e);
            }
        }

        @Override
        public void doSegment(long from, long to, T t) {
            try {
                forEachLong.doSegment(from, to, t);
            } catch (InterruptedException e) {
                throw new ParallelExecutionException(e);
            }
        }

        @Override
        public void threadEnd(T t) {
            try {
                forEachLong.threadEnd(t);
            } catch (InterruptedException e) {
                throw new ParallelExecutionException(e);
            }
        }

        @Override
        public void runWith(TagContext tagContext) {
            tagContext.foreach(this);
        }

        @Override
        public ThreadPool.ForEach getForEach() {
            return forEachLong;
        }
    }

    /**
     * Mirrors the long wrapper for int ranges, with the same exception conversion in each
     * callback.
     */
    private static final class ForEachIntWithStateWrapper<T> extends ForEachIntGeneric<T> implements ForEachWrapper {

        private final ThreadPool.ForEachIntWithState<T> forEachInt;

        private ForEachIntWithStateWrapper(ThreadPool.ForEachIntWithState<T> forEachInt) {
            super(forEachInt.from, forEachInt.to);
            this.forEachInt = forEachInt;
        }

        @Override
        public T threadInit() {
            try {
                return forEachInt.threadInit();
            } catch (InterruptedException e) {
                throw new ParallelExecutionException(e);
            }
        }

        @Override
        public void doSegment(int from, int to, T t) {
            try {
                forEachInt.doSegment(from, to, t);
            } catch (InterruptedException e) {
                throw new ParallelExecutionException(e);
            }
        }

        @Override
        public void threadEnd(T t) {
            try {
                forEachInt.threadEnd(t);
            } catch (InterruptedException e) {
                throw new ParallelExecutionException(e);
            }
        }

        @Override
        public void runWith(TagContext tagContext) {
            tagContext.foreach(this);
        }

        @Override
        public ThreadPool.ForEach getForEach() {
            return forEachInt;
        }
    }

    @Override
    public Future<Void> executeAsyncFuture(Runnable runnable) {
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();
        // The job completes the future normally after runnable finishes, or exceptionally with any
        // RuntimeException or Error it throws. Cancelling the returned CompletableFuture does not
        // stop the job.
        Job job = new Job() {

            @Override
            public void run() {
                try {
                    runnable.run();
                    completableFuture.complete(null);
                } catch (RuntimeException | Error e) {
                    completableFuture.completeExceptionally(e);
                }
            }
        };
        // The job is placed in the single-threaded IO class, and the future is returned without
        // waiting for the job.
        job.setSchedulingClass(ioClass);
        job.submit();

        return completableFuture;
    }
}
