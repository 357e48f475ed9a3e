/*
 * Keeps a breadth-first frontier for each vertex table. Each table has its own int list in which
 * the vertices of every level sit one after another, plus counters for the current and next level
 * and a per-level record of where each level starts and how many vertices it holds. Next-level
 * vertices arrive either directly through add or set, or through per-thread buffers filled by
 * addLocal and copied in by finishThread. doEndOfLevel then makes the next level current and
 * records its slice, and the threshold checks add up the counts of all tables. prepare must run
 * before a traversal, because it creates the per-thread buffers.
 */
package oracle.pgx.runtime.bfs.impl;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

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
 * A heterogeneous implementation of a synchronous BFS queue.
 */
public class HeterogeneousBfsQueue extends BfsQueue {
    private final TraversalContext traversalContext;
    private final BigIntList[] queue;

    /**
     * Size of the current level in each table; doEndOfLevel copies it from nextCount.
     */
    private int[] currentCount;
    /**
     * Atomic because add, set and finishThread can update it from several threads, and
     * finishThread uses it to reserve slots.
     */
    private final AtomicInteger[] nextCount;
    private final IntArrayList[] levelCount;
    /**
     * Offsets into queue[table] where the current level starts and where the next level will
     * start.
     */
    private int[] currentLevelBegin;
    private int[] nextLevelBegin;
    /**
     * Per-table thread-local buffers; the entries stay null until prepare assigns them.
     */
    private SafeThreadLocal<IntArrayList>[] localNextLevel;

    private final IntArrayList[] levelBegin; // levelBegin is set -1 for a level that did not use the queue.

    public HeterogeneousBfsQueue(TraversalContext traversalContext, RuntimeConfig config, DataStructureFactory dataStructureFactory) {
        super(config);
        this.traversalContext = traversalContext;

        int numVertexTables = traversalContext.getNumVertexTables();

        this.queue = new BigIntList[numVertexTables];
        this.currentCount = new int[numVertexTables];
        this.nextCount = new AtomicInteger[numVertexTables];
        this.levelCount = new IntArrayList[numVertexTables];
        this.currentLevelBegin = new int[numVertexTables];
        this.nextLevelBegin = new int[numVertexTables];
        // The entries of localNextLevel are not filled here, so addLocal and finishThread only
        // work after prepare.
        this.localNextLevel = new SafeThreadLocal[numVertexTables];
        this.levelBegin = new IntArrayList[numVertexTables];
        // The per-table lists and counters are made once here, and prepare only clears them, so
        // one queue serves many traversals.
        for (int i = 0; i < numVertexTables; i++) {
            queue[i] = new BigIntArrayList(dataStructureFactory);

            nextCount[i] = new AtomicInteger();
            levelCount[i] = new IntArrayList();
            levelBegin[i] = new IntArrayList();
        }
    }

    @Override
    protected void add(int table, int vertex) {
        queue[table].add(vertex);
        // Every add also counts toward the next level, so doEndOfLevel can turn the count into
        // that level's size.
        nextCount[table].incrementAndGet();
    }

    @Override
    protected void set(long index, int table, int vertex) {
        queue[table].set(index, vertex);
        // The count grows on every call, even if the same index was written before.
        nextCount[table].incrementAndGet();
    }

    @Override
    protected int get(int table, int index) {
        return queue[table].get((long) index);
    }

    @Override
    protected void addLocal(int table, int vertex) {
        // Buffered vertices are not counted until finishThread copies them into the shared list.
        localNextLevel[table].get().add(vertex);
    }

    @Override
    protected int getForCurrentLevel(int table, int index) {
        // The index is relative to the current level. For example, with currentLevelBegin 10,
        // index 2 reads slot 12 of that table's list.
        return queue[table].get((long) (currentLevelBegin[table] + index));
    }

    @Override
    protected void prepare() {
        for (int i = 0; i < traversalContext.getNumVertexTables(); i++) {
            queue[i].clear();
            levelCount[i].clear();
            levelBegin[i].clear();
            currentCount[i] = 0;
            nextCount[i].set(0);

            // A fresh thread-local is made on every prepare, so buffers left from an earlier
            // traversal are not used again. Each buffer starts with capacity threshold2.
            localNextLevel[i] = SafeThreadLocal.withInitial(() ->
                    new IntArrayList(threshold2));
            currentLevelBegin[i] = 0;
            nextLevelBegin[i] = 0;
        }
    }

    @Override
    protected void resize() {
        for (int i = 0; i < traversalContext.getNumVertexTables(); i++) {
            // Sizes each table's list to that table's vertex count, so that finishThread can write
            // into slots by index.
            queue[i].resize(traversalContext.getNumVertices(i), false);
        }
    }

    @Override
    protected void finishThread() {
        for (int table = 0; table < traversalContext.getNumVertexTables(); table++) {
            int localCnt = localNextLevel[table].get().size();
            if (localCnt > 0) {
                // getAndAdd returns the count before adding, so concurrent threads get ranges that
                // do not overlap. For example, with nextLevelBegin 100, nextCount 7 and localCnt
                // 5, slots 107 to 111 are written and nextCount becomes 12.
                int base = nextLevelBegin[table] + nextCount[table].getAndAdd(localCnt);
                IntArrayList localList = localNextLevel[table].get();
                for (int i = 0; i < localCnt; i++) {
                    queue[table].set(base + i, localList.getInt(i)); // unboxed :)
                }
            }
            // Emptying the buffer lets the same thread reuse it for the next level.
            localNextLevel[table].get().clear();
        }
    }

    @Override
    protected void doEndOfLevel(boolean nonQueueState) {
        for (int i = 0; i < traversalContext.getNumVertexTables(); i++) {
            // When the level did not use the queue, the begin offsets stay where they are and only
            // the counts are recorded.
            if (!nonQueueState) {
                currentLevelBegin[i] = nextLevelBegin[i];
                // For example, with nextLevelBegin 10 and a next count of 4, the new current level
                // starts at 10 and the following one at 14.
                nextLevelBegin[i] += nextCount[i].get();
            }
            currentCount[i] = nextCount[i].get();
            nextCount[i].set(0);
            // Each call appends exactly one entry per table, so the entry index equals the level
            // number that forEachVertexAtLevel looks up.
            levelCount[i].add(currentCount[i]);

            if (nonQueueState) {
                // -1 marks a level whose vertices are not stored in the queue.
                levelBegin[i].add(-1);
            } else {
                levelBegin[i].add(currentLevelBegin[i]);
            }
        }
    }

    @Override
    protected boolean isQueueRoundAtLevel(int level) {
        // Only table 0 is checked. doEndOfLevel appends the same marker to every table, so all
        // tables agree.
        return levelBegin[0].getInt(level) != -1;
    }

    @Override
    protected int getNextCount() {
        int count = 0;
        // The frontier size is the sum over all vertex tables.
        for (AtomicInteger tableCount : nextCount) {
            count += tableCount.get();
        }
        return count;
    }

    @Override
    protected void addToNextCount(int table, int delta) {
        nextCount[table].addAndGet(delta);
    }

    @Override
    protected void forEachCurrentVertexSmall(TraversalContext.VertexTableCallback<TraversalContext.VertexCallback> callback) throws InterruptedException {
        for (int table = 0; table < traversalContext.getNumVertexTables(); table++) {
            TraversalContext.VertexCallback vertexCallback = callback.accept(traversalContext.getVertexTable(table), table);
            // Runs sequentially, table by table, and passes each vertex of the current level to
            // the callback that the table-level callback returned.
            for (int i = 0; i < currentCount[table]; i++) {
                final int vertex = getForCurrentLevel(table, i);
                vertexCallback.accept(vertex);
            }
        }
    }

    @Override
    protected void forEachCurrentVertex(TraversalContext.VertexTableCallback<TraversalContext.VertexIteratorCallback> callback) {
        // Builds one ForEachInt loop per table and runs them all together. The ranges passed on
        // are positions 0 to currentCount within the current level, not absolute slots.
        Parallel.allForEachIntLoops(IntStream.range(0, traversalContext.getNumVertexTables()).mapToObj((table) -> {
            TraversalContext.VertexIteratorCallback vertexIteratorCallback = callback.accept(traversalContext.getVertexTable(table), table);
            return new ThreadPool.ForEachInt(0, currentCount[table], iterateQueBatchSize) {
                @Override
                public void doSegment(int from, int to) throws InterruptedException {
                    vertexIteratorCallback.accept(from, to);
                }
            };
        }).collect(Collectors.toList()));
    }

    @Override
    protected void forEachVertexAtLevel(int level, TraversalContext.VertexTableCallback<TraversalContext.VertexIteratorCallback> callback) {
        Parallel.allForEachIntLoops(IntStream.range(0, traversalContext.getNumVertexTables()).mapToObj((table) -> {
            // A level stored as -1 has no slice, so isQueueRoundAtLevel tells whether this range
            // is meaningful.
            int begin = levelBegin[table].getInt(level);

            TraversalContext.VertexIteratorCallback vertexIteratorCallback = callback.accept(traversalContext.getVertexTable(table), table);
            // Unlike forEachCurrentVertex, from and to here are absolute slots in the table's
            // list.
            return new ThreadPool.ForEachInt(begin, begin + levelCount[table].getInt(level), iterateQueBatchSize) {
                @Override
                public void doSegment(int from, int to) throws InterruptedException {
                    vertexIteratorCallback.accept(from, to);
                }
            };
        }).collect(Collectors.toList()));
    }

    @Override
    protected boolean queThresholdReached() {
        // All threshold checks compare totals summed over the tables.
        return getNextCount() >= threshold1;
    }

    @Override
    protected boolean rdThresholdReached() {
        // For example, with a current total of 100, a next total of 600 meets the second
        // condition, since 600 >= 500, as long as 600 also reaches threshold2.
        return (getNextCount() >= threshold2) && (getNextCount() >= 5 * getCurrentCount());
    }

    @Override
    protected boolean rrdThresholdReached() {
        // Compares against rrdThreshold times the vertex count that the context reports.
        return getNextCount() >= traversalContext.getNumVertices() * rrdThreshold;
    }

    @Override
    protected boolean backToQueThresholdReached() {
        // For example, with a current total of 100, any next total up to 200 returns true.
        return getNextCount() <= 2 * getCurrentCount();
    }

    private int getCurrentCount() {
        int count = 0;
        for (int tableCount : currentCount) {
            count += tableCount;
        }
        return count;
    }

    @Override
    public void close() {
        // Closes every table's list; the queue is not usable after this.
        for (BigIntList q : queue) {
            q.close();
        }
    }
}
