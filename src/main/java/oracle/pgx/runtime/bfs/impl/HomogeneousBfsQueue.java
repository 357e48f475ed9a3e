/*
 * Keeps a breadth-first frontier for a single vertex table. One int list stores the vertices of
 * every level one after another, and levelBegin and levelCount record each level's slice.
 * Next-level vertices come either from add or set, or from per-thread buffers filled by addLocal
 * and copied in by finishThread through an atomic slot reservation. doEndOfLevel then makes the
 * next level current. The table arguments are checked with asserts to be 0, and prepare must run
 * before use, because it creates the per-thread buffers.
 */
package oracle.pgx.runtime.bfs.impl;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.concurrent.atomic.AtomicInteger;

import oracle.pgx.common.util.SafeThreadLocal;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.bfs.BfsQueue;
import oracle.pgx.runtime.bfs.TraversalContext;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigIntArrayList;
import oracle.pgx.runtime.util.collections.lists.BigIntList;

/**
 * A homogeneous implementation of a synchronous BFS queue.
 */
public class HomogeneousBfsQueue extends BfsQueue {
    private final TraversalContext traversalContext;
    // queue internals

    // The vertices of all queue levels are stored one after another in the queue;
    // levelBegin and levelCount give the slice of each level.

    private final BigIntList queue;
    /**
     * Size of the current level; doEndOfLevel copies it from nextCount.
     */
    private int currentCount;
    /**
     * Atomic because several threads add to it, and finishThread uses getAndAdd on it to reserve
     * slots.
     */
    private final AtomicInteger nextCount;
    private final IntArrayList levelCount = new IntArrayList();
    /**
     * Offsets in queue where the current level starts and where the next level will start.
     */
    private int currentLevelBegin;
    private int nextLevelBegin;
    /**
     * Null until prepare assigns it, so addLocal and finishThread need prepare to run first.
     */
    private SafeThreadLocal<IntArrayList> localNextLevel;
    private final IntArrayList levelBegin = new IntArrayList(); // levelBegin is set -1 for a level that did not use the queue.

    public HomogeneousBfsQueue(final TraversalContext traversalContext, final RuntimeConfig config, final DataStructureFactory dataStructureFactory) {
        super(config);
        this.traversalContext = traversalContext;
        this.queue = new BigIntArrayList(dataStructureFactory);
        this.nextCount = new AtomicInteger();
    }

    @Override
    protected void add(int table, int vertex) {
        // The assert is checked only when Java assertions are enabled.
        assert table == 0;
        queue.add(vertex);
        nextCount.incrementAndGet();
    }

    @Override
    protected void set(long index, int table, int vertex) {
        assert table == 0;
        queue.set(index, vertex);
        // The count grows on every call, even if the index was written before.
        nextCount.incrementAndGet();
    }

    @Override
    protected int get(int table, int index) {
        assert table == 0;
        return queue.get((long) index);
    }

    @Override
    protected void addLocal(int table, int vertex) {
        assert table == 0;
        // Buffered vertices are not counted until finishThread copies them into the queue.
        localNextLevel.get().add(vertex);
    }

    @Override
    protected int getForCurrentLevel(int table, int index) {
        assert table == 0;
        // The index is relative to the current level. For example, with currentLevelBegin 10,
        // index 2 reads slot 12.
        return queue.get((long) (currentLevelBegin + index));
    }

    @Override
    protected void prepare() {
        queue.clear();
        levelCount.clear();
        levelBegin.clear();
        currentCount = 0;
        nextCount.set(0);

        // A new thread-local on every prepare means no buffer from an earlier traversal is used
        // again; each buffer starts with capacity threshold2.
        localNextLevel = SafeThreadLocal.withInitial(() ->
                new IntArrayList(threshold2));
        currentLevelBegin = 0;
        nextLevelBegin = 0;
    }

    @Override
    protected void resize() {
        // Sizes the list to the vertex count so that finishThread can write slots by index.
        queue.resize(traversalContext.getNumVertices(), false);
    }

    @Override
    protected void finishThread() {
        int localCnt = localNextLevel.get().size();
        if (localCnt > 0) {
            // getAndAdd returns the count before adding, so concurrent threads get disjoint
            // ranges. For example, with nextLevelBegin 100, nextCount 7 and localCnt 5, slots 107
            // to 111 are written and nextCount becomes 12.
            int base = nextLevelBegin + nextCount.getAndAdd(localCnt);
            IntArrayList localList = localNextLevel.get();
            for (int i = 0; i < localCnt; i++) {
                queue.set(base + i, localList.getInt(i)); // unboxed :)
            }
        }
        // Emptying the buffer lets this thread reuse it for the next level.
        localNextLevel.get().clear();
    }

    @Override
    protected void doEndOfLevel(boolean nonQueueState) {
        // For a level that did not use the queue, the offsets stay put and only the count is
        // recorded.
        if (!nonQueueState) {
            currentLevelBegin = nextLevelBegin;
            // For example, with nextLevelBegin 10 and a next count of 4, the current level starts
            // at 10 and the following one at 14.
            nextLevelBegin += nextCount.get();
        }
        currentCount = nextCount.get();
        nextCount.set(0);
        // One entry is appended per call, so the entry index is the level number that
        // forEachVertexAtLevel and isQueueRoundAtLevel look up.
        levelCount.add(currentCount);

        if (nonQueueState) {
            // -1 marks a level whose vertices are not stored in the queue.
            levelBegin.add(-1);
        } else {
            levelBegin.add(currentLevelBegin);
        }
    }

    @Override
    protected boolean isQueueRoundAtLevel(int level) {
        return levelBegin.getInt(level) != -1;
    }

    @Override
    protected int getNextCount() {
        return nextCount.get();
    }

    @Override
    protected void addToNextCount(int table, int delta) {
        assert table == 0;
        nextCount.addAndGet(delta);
    }

    @Override
    protected void forEachCurrentVertexSmall(TraversalContext.VertexTableCallback<TraversalContext.VertexCallback> callback) throws InterruptedException {
        final TraversalContext.VertexCallback vertexCallback = callback.accept(traversalContext.getMainVertexTable(), 0);
        // Sequentially passes each vertex of the current level to the callback that the
        // table-level callback returned.
        for (int i = 0; i < currentCount; i++) {
            final int vertex = getForCurrentLevel(0, i);
            vertexCallback.accept(vertex);
        }
    }

    @Override
    protected void forEachCurrentVertex(TraversalContext.VertexTableCallback<TraversalContext.VertexIteratorCallback> callback) {
        final TraversalContext.VertexIteratorCallback vertexIteratorCallback = callback.accept(traversalContext.getMainVertexTable(), 0);
        // The ranges handed out are positions 0 to currentCount within the current level, not
        // absolute queue slots.
        Parallel.foreach(new ThreadPool.ForEachInt(0, currentCount, iterateQueBatchSize) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                vertexIteratorCallback.accept(from, to);
            }
        });
    }

    @Override
    protected void forEachVertexAtLevel(int level, TraversalContext.VertexTableCallback<TraversalContext.VertexIteratorCallback> callback) {
        // For a level stored as -1 this range is not a slice of the queue, and isQueueRoundAtLevel
        // tells which case applies.
        final int begin = levelBegin.getInt(level);

        final TraversalContext.VertexIteratorCallback vertexTableCallback = callback.accept(traversalContext.getMainVertexTable(), 0);
        // Here from and to are absolute slots in the queue.
        Parallel.foreach(new ThreadPool.ForEachInt(begin, begin + levelCount.getInt(level), iterateQueBatchSize) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                vertexTableCallback.accept(from, to);
            }
        });
    }

    @Override
    protected boolean queThresholdReached() {
        return nextCount.get() >= threshold1;
    }

    @Override
    protected boolean rdThresholdReached() {
        // For example, with currentCount 100, a next count of 600 meets the second condition,
        // since 600 >= 500, as long as it also reaches threshold2.
        return (nextCount.get() >= threshold2) && (nextCount.get() >= 5 * currentCount);
    }

    @Override
    protected boolean rrdThresholdReached() {
        // Compares against rrdThreshold times the vertex count that the context reports.
        return nextCount.get() >= traversalContext.getNumVertices() * rrdThreshold;
    }

    @Override
    protected boolean backToQueThresholdReached() {
        // For example, with currentCount 100, any next count up to 200 returns true.
        return nextCount.get() <= 2 * currentCount;
    }

    @Override
    public void close() {
        queue.close();
    }
}
