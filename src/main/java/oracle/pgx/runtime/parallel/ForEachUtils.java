/*
 * Adapts a spliterator-based element loop into an index-range loop that the thread pool can
 * schedule. toRangeForEach splits the source spliterator once, up front, into a list of pieces. It
 * returns a range loop over piece indices from 0 to the piece count, step 1, whose doSegment
 * drains each piece in its range with a consumer bound to the current thread's state. threadInit
 * and threadEnd are delegated unchanged to the element loop. Primitive element loops supply their
 * own consumer per thread state, while object element loops get a ParallelConsumer that calls
 * processElement.
 */
package oracle.pgx.runtime.parallel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Spliterator;

import oracle.pgx.runtime.ThreadPool;

final class ForEachUtils {

    private ForEachUtils() {}

    /**
     * Target number of pieces per thread; for example, 8 threads give a target of 256 pieces.
     */
    private static final int ITEMS_PER_THREAD = 32;

    static <StateType> ThreadPool.ForEachIntWithState<StateType> toRangeForEach(ThreadPool.ForEachElement<StateType> forEach, int numThreads) {
        // make sure to split spliterator in such a way that each thread gets
        // about ITEMS_PER_THREAD tasks
        final int targetNumSplits = (numThreads <= 1) ? 1 : numThreads * ITEMS_PER_THREAD;
        // Dispatches on the runtime type. Anything that is not a ForEachPrimitiveElement is
        // treated as an object element loop.
        if (forEach instanceof ThreadPool.ForEachPrimitiveElement) {
            return toRangeForEach((ThreadPool.ForEachPrimitiveElement<StateType, ?, ?, ?>) forEach, targetNumSplits);
        }
        return toRangeForEach((ThreadPool.ForEachObjectElement<?, StateType>) forEach, targetNumSplits);
    }

    private static <StateType, T, ConsumerType, SpliteratorType extends Spliterator.OfPrimitive<T, ConsumerType, SpliteratorType>>
          ThreadPool.ForEachIntWithState<StateType> toRangeForEach(ThreadPool.ForEachPrimitiveElement<StateType, T, ConsumerType, SpliteratorType> forEach, int targetNumSplits) {
        // Splitting happens eagerly on the calling thread. The list size becomes the loop's
        // iteration count, and each index stands for one piece.
        List<SpliteratorType> spliterators = splitToList(forEach.getSpliterator(), targetNumSplits);
        return new ThreadPool.ForEachIntWithState<StateType>(0, spliterators.size(), 1) {

            @Override
            public StateType threadInit() throws InterruptedException {
                return forEach.threadInit();
            }

            @Override
            public void doSegment(int from, int to, StateType threadState) {
                // The consumer is obtained once per segment for this thread's state and reused for
                // every piece in the segment.
                ConsumerType consumer = forEach.getConsumer(threadState);
                for (int i = from; i < to; i++) {
                    // forEachRemaining drains the piece, so visiting the same index again would
                    // process nothing.
                    spliterators.get(i).forEachRemaining(consumer);
                }
            }

            @Override
            public void threadEnd(StateType threadState) throws InterruptedException {
                forEach.threadEnd(threadState);
            }
        };
    }

    private static <T, StateType> ThreadPool.ForEachIntWithState<StateType> toRangeForEach(ThreadPool.ForEachObjectElement<T, StateType> forEach, int targetNumSplits) {
        List<Spliterator<T>> spliterators = splitToList(forEach.getSpliterator(), targetNumSplits);
        return new ThreadPool.ForEachIntWithState<StateType>(0, spliterators.size(), 1) {

            @Override
            public StateType threadInit() throws InterruptedException {
                return forEach.threadInit();
            }

            @Override
            public void doSegment(int from, int to, StateType threadState) {
                // Binds the thread state into a ParallelConsumer so processElement may throw
                // InterruptedException; accept wraps that in ParallelExecutionException.
                ParallelConsumer<T> consumer = element -> forEach.processElement(element, threadState);
                for (int i = from; i < to; i++) {
                    spliterators.get(i).forEachRemaining(consumer);
                }
            }

            @Override
            public void threadEnd(StateType threadState) throws InterruptedException {
                forEach.threadEnd(threadState);
            }
        };
    }

    private static <T, SpliteratorType extends Spliterator<T>> List<SpliteratorType> splitToList(SpliteratorType spliterator, int targetNumSplits) {
        // With one thread or fewer, the whole spliterator is one piece and trySplit is never
        // called.
        if (targetNumSplits <= 1) {
            return Collections.singletonList(spliterator);
        }
        return split(spliterator, targetNumSplits, new ArrayList<>());
    }

    /**
     * Recursive halving: each successful trySplit gives half the remaining target to each side, so
     * a target of 256 yields at most 256 pieces. A spliterator that refuses to split is kept
     * whole, so fewer pieces may result.
     */
    private static <T, SpliteratorType extends Spliterator<T>> List<SpliteratorType> split(SpliteratorType spliterator, int targetNumSplits, List<SpliteratorType> spliterators) {
        // base case
        if (targetNumSplits <= 1) {
            spliterators.add(spliterator);
            return spliterators;
        }

        // recursive case
        SpliteratorType child = (SpliteratorType) spliterator.trySplit();
        if (child == null) {
            spliterators.add(spliterator);
        } else {
            // Integer halving rounds down: a target of 5 gives each side 2.
            split(child, targetNumSplits / 2, spliterators);
            split(spliterator, targetNumSplits / 2, spliterators);
        }

        return spliterators;
    }
}
