package oracle.pgx.runtime;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import oracle.pgx.common.ParallelExecutionException;
import oracle.pgx.common.util.function.RunnableWithException;
import oracle.pgx.runtime.util.arrays.ArrayInterface;
import oracle.pgx.runtime.util.arrays.ArrayUtils;

/**
 * Static front for the runtime ThreadPool; every call goes through ThreadPool.get() at the moment
 * it is made.
 */
public final class Parallel {
    private Parallel() {}

    /**
     * Returns whether the runtime thread pool is single-threaded.
     */
    public static boolean isSingleThreaded() {
        return ThreadPool.get().isSingleThreaded();
    }

    /**
     * Divides the iteration range of some iterator into segments, and process each segment in a
     * parallel.
     *
     * @param <T> state class
     * @param foreach object that extends {@link ThreadPool.ForEachIntWithState}
     */
    public static <T> void foreach(final ThreadPool.ForEachIntWithState<T> foreach) {
        // The checked InterruptedException is rethrown unchecked, so callers of these loops need
        // no throws clause.
        try {
            ThreadPool.get().foreach(foreach);
        } catch (InterruptedException e) {
            throw new ParallelExecutionException(e);
        }
    }

    /**
     * Divides the iteration range of some iterator into segments, and process each segment in a
     * parallel.
     *
     * @param <T> state class
     * @param foreach object that extends {@link ThreadPool.ForEachLongWithState}
     */
    public static <T> void foreach(final ThreadPool.ForEachLongWithState<T> foreach) {
        try {
            ThreadPool.get().foreach(foreach);
        } catch (InterruptedException e) {
            throw new ParallelExecutionException(e);
        }
    }

    /**
     * Divides the iteration range of some iterator into segments, and process each segment in a
     * parallel.
     *
     * @param foreach object that extends {@link ThreadPool.ForEachElement}
     */
    public static void foreach(final ThreadPool.ForEachElement foreach) {
        try {
            ThreadPool.get().foreach(foreach);
        } catch (InterruptedException e) {
            throw new ParallelExecutionException(e);
        }
    }

    /**
     * Divides the iteration range of all given int loops into segments, and process each segment
     * in a parallel.
     *
     * @param forEachLoops the loops to execute
     */
    public static void allForEachIntLoops(final List<ThreadPool.ForEachIntWithState<?>> forEachLoops) {
        try {
            ThreadPool.get().allForEachIntLoops(forEachLoops);
        } catch (InterruptedException e) {
            throw new ParallelExecutionException(e);
        }
    }

    /**
     * Divides the iteration range of all given long loops into segments, and process each segment
     * in a parallel.
     *
     * @param forEachLoops the loops to execute
     */
    public static void allForEachLongLoops(final List<ThreadPool.ForEachLongWithState<?>> forEachLoops) {
        try {
            ThreadPool.get().allForEachLongLoops(forEachLoops);
        } catch (InterruptedException e) {
            throw new ParallelExecutionException(e);
        }
    }

    /**
     * Executes a list of tasks in parallel
     *
     * @param tasks the callables to execute
     * @param <T>   the return type of task
     */
    public static <T> void executeParallel(final List<? extends Callable<? extends T>> tasks) {
        // Unlike the foreach variants, no InterruptedException handling happens here.
        ThreadPool.get().executeParallel(tasks);
    }

    /**
     * Copies elements from a (int) src to a (int) dst
     *
     * @param src the source array
     * @param dst the destination array
     */
    public static void arrayCopy(final int[] src, final int[] dst) {
        // Copies src.length elements, so dst must be at least as long as src or System.arraycopy
        // throws IndexOutOfBoundsException.
        parallelArrayCopy(src, dst, src.length);
    }

    /**
     * Copies elements from a (short) src to a (short) dst
     *
     * @param src the source array
     * @param dst the destination array
     */
    public static void arrayCopy(final short[] src, final short[] dst) {
        parallelArrayCopy(src, dst, src.length);
    }

    /**
     * Copies the first length elements of src to the same positions in dst.
     *
     * @param src    the source array
     * @param dst    the destination array
     * @param length the number of elements to copy
     */
    public static void arrayCopy(final int[] src, final int[] dst, final int length) {
        parallelArrayCopy(src, dst, length);
    }

    /**
     * Copies the first length elements of src to the same positions in dst.
     *
     * @param src    the source array
     * @param dst    the destination array
     * @param length the number of elements to copy
     */
    public static void arrayCopy(final long[] src, final long[] dst, final int length) {
        parallelArrayCopy(src, dst, length);
    }

    /**
     * Copies the first length elements of src to the same positions in dst.
     *
     * @param src    the source array
     * @param dst    the destination array
     * @param length the number of elements to copy
     */
    public static void arrayCopy(final float[] src, final float[] dst, final int length) {
        parallelArrayCopy(src, dst, length);
    }

    /**
     * Copies the first length elements of src to the same positions in dst.
     *
     * @param src    the source array
     * @param dst    the destination array
     * @param length the number of elements to copy
     */
    public static void arrayCopy(final double[] src, final double[] dst, final int length) {
        parallelArrayCopy(src, dst, length);
    }

    /**
     * Copies the first length elements of src to the same positions in dst.
     *
     * @param src    the source array
     * @param dst    the destination array
     * @param length the number of elements to copy
     */
    public static void arrayCopy(final boolean[] src, final boolean[] dst, final int length) {
        parallelArrayCopy(src, dst, length);
    }

    /**
     * Copies elements from a (long) src to a (long) dst
     *
     * @param src the source array
     * @param dst the destination array
     */
    public static void arrayCopy(final long[] src, final long[] dst) {
        parallelArrayCopy(src, dst, src.length);
    }

    /**
     * Copies elements from a (double) src to a (double) dst
     *
     * @param src the source array
     * @param dst the destination array
     */
    public static void arrayCopy(final double[] src, final double[] dst) {
        parallelArrayCopy(src, dst, src.length);
    }

    /**
     * Copies elements from a (float) src to a (float) dst
     *
     * @param src the source array
     * @param dst the destination array
     */
    public static void arrayCopy(final float[] src, final float[] dst) {
        parallelArrayCopy(src, dst, src.length);
    }

    /**
     * Copies elements from a (boolean) src to a (boolean) dst
     *
     * @param src the source array
     * @param dst the destination array
     */
    public static void arrayCopy(final boolean[] src, final boolean[] dst) {
        parallelArrayCopy(src, dst, src.length);
    }

    /**
     * Copies elements from a (byte) src to a (byte) dst
     *
     * @param src the source array
     * @param dst the destination array
     */
    public static void arrayCopy(final byte[] src, final byte[] dst) {
        parallelArrayCopy(src, dst, src.length);
    }

    /**
     * Copies elements from a (Object) src to a (Object) dst
     *
     * @param src the source array
     * @param dst the destination array
     */
    public static void arrayCopy(final Object[] src, final Object[] dst) {
        parallelArrayCopy(src, dst, src.length);
    }

    /**
     * Typed as Object so one body serves all array kinds; System.arraycopy checks the element
     * types at run time.
     */
    private static void parallelArrayCopy(final Object src, final Object dst, final int len) {
        // The range 0 to len is split into segments that run concurrently.
        foreach(
                new ThreadPool.ForEachInt(len) {
                    @Override
                    public void doSegment(final int from, final int to) {
                        // Each segment copies to the same offsets it reads, so segments never
                        // overlap; for from 4 and to 8, four elements land at indices 4 to 7.
                        System.arraycopy(src, from, dst, from, to - from);
                    }
                });
    }

    /**
     * Copies elements from a (ArrayInterface) src to a (ArrayInterface) dst
     *
     * @param src the source array
     * @param dst the destination array
     */
    public static void arrayCopy(final ArrayInterface src, final ArrayInterface dst) {
        // ArrayInterface copies go through ArrayUtils instead of System.arraycopy.
        ArrayUtils.arrayCopyParallel(src, dst);
    }


    public static Future<?> runAsync(final Runnable runnable) {
        // Returns at once; the Future reports completion or failure of the runnable.
        return ThreadPool.get().executeAsyncFuture(runnable);
    }

    public static <T extends Throwable> Future<?> runAsyncFuture(final RunnableWithException<T> runnable) {
        return runAsync(() -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                throw new ParallelExecutionException(e);
            }
        });
    }
}
