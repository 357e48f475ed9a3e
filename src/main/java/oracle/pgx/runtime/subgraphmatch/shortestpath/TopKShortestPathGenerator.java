/*
 * Builds, from one source vertex, a breadth-first set of paths in which each vertex gets at most k
 * queue entries, stored as parallel arrays where each entry points to the index of its
 * predecessor. generate seeds entry 0 and then calls exploreCurrentLevel once per level. In each
 * level, threads append new entries to their own Frontier queue, then reserve a contiguous range
 * of the shared queue through an atomic cursor and copy their entries into it. The per-vertex
 * counters in visitedVertices are shared by all threads and updated with compare-and-set. Call
 * reset between sources, because the counters and the queue size persist, and call close to free
 * memory.
 */
package oracle.pgx.runtime.subgraphmatch.shortestpath;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * This class is used for computing the top K shortest paths
 * from a PGQL path query.
 */
public class TopKShortestPathGenerator {
  // constants
  public static final int EMPTY_EDGE_ID = -1;
  public static final int EMPTY_EDGE_TABLE_ID = -1;
  /**
   * Stored as the predecessor index of the root entry, which has no previous node.
   */
  private static final int EMPTY_PREVIOUS_ID = -1;

  // parameters
  private final SubgraphMatchContext subgraphMatchContext;
  private final PathFilterEvaluator filterEvaluator;
  // output
  private final ShortestPathQueue shortestPathQueue;
  // temp data
  private final Int2ObjectMap<IntArray> visitedVertices;
  // helpers
  private final GmVertexTable sourceVertexTable;
  private final Direction direction;
  /**
   * Upper bound on how many queue entries a single vertex may receive in one generate call.
   */
  private final int k;

  public TopKShortestPathGenerator(SubgraphMatchContext subgraphMatchContext, PathFilterEvaluator filterEvaluator,
      GmVertexTable sourceVertexTable, Direction direction, int k) {
    this.subgraphMatchContext = subgraphMatchContext;
    this.filterEvaluator = filterEvaluator;
    this.shortestPathQueue = new ShortestPathQueue(subgraphMatchContext);
    this.visitedVertices = new Int2ObjectOpenHashMap<>();
    this.sourceVertexTable = sourceVertexTable;
    this.direction = direction;
    this.k = k;
    initializeVertexCounters();
    // Capacity is the most entries the per-vertex cap allows across all vertices, so every
    // position a thread reserves stays within bounds.
    shortestPathQueue.resize(k * subgraphMatchContext.getGraph().numVertices());
  }

  /**
   * This method writes all the shortest paths from source vertex
   * with index {@code sourceVertexId} to the {@code shortestPathQueue}.
   * The search is guided by PGQL filter expressions.
   *
   * @param sourceVertexId the vertex (identified by its id) from which we start
   */
  public void generate(int sourceVertexId) {
    // A rejected source returns before anything is written, so the queue and its size are left
    // untouched.
    if (filterEvaluator != null && !filterEvaluator.pathSourceVertexMatches(sourceVertexTable, sourceVertexId)) {
      return;
    }
    int sourceVertexTableId = subgraphMatchContext.getVertexTableIndex(sourceVertexTable);

    shortestPathQueue.vertexQueue.set(0, sourceVertexId);
    shortestPathQueue.vertexTableQueue.set(0, sourceVertexTableId);
    shortestPathQueue.edgeQueue.set(0, EMPTY_EDGE_ID);
    shortestPathQueue.edgeTableQueue.set(0, EMPTY_EDGE_TABLE_ID);
    shortestPathQueue.previousNodeIndex.set(0, EMPTY_PREVIOUS_ID);

    // The counter is set to 1, not incremented, so the seed counts toward the source's own cap of
    // k. This relies on the counters having been cleared by reset.
    visitedVertices.get(sourceVertexTableId).set(sourceVertexId, 1);

    // For example, a directed graph queried with BOTH is walked as INCOMING and then OUTGOING. An
    // undirected graph keeps the single given direction.
    List<Direction> directions = getDirections(direction, subgraphMatchContext.getGraph().isDirected());
    // Write cursor of the shared queue. The current level is the range from currentLevelStart up
    // to this value.
    AtomicLong nextLevelStart = new AtomicLong(1);
    long currentLevelStart = 0;
    long currentLevelSize = nextLevelStart.get() - currentLevelStart;
    // Example: if the source accepts 3 neighbours, level 0 is [0,1) and the cursor then reads 4,
    // so level 1 is [1,4). The loop ends when a level adds no entries.
    while (currentLevelSize > 0) {
      exploreCurrentLevel(directions, currentLevelStart, currentLevelSize, nextLevelStart);
      // all of the paths in the current level are generated at this point
      // next level is the one that was updated above
      currentLevelStart += currentLevelSize;
      currentLevelSize = nextLevelStart.get() - currentLevelStart;
    }

    // The final cursor equals the total number of entries written, root included.
    shortestPathQueue.size = nextLevelStart.get();
  }

  private void exploreCurrentLevel(List<Direction> directions, long currentLevelStart, long currentLevelSize,
      AtomicLong nextLevelStart) {
    // Every position in the current level acts as a parent, and the range is split across threads.
    Parallel.foreach(new ThreadPool.ForEachLongWithState<Frontier>(currentLevelStart, currentLevelStart + currentLevelSize, null) {
      @Override
      public Frontier threadInit() {
        // Each thread gets its own queue and its own filter clone, so appends and any evaluator
        // state are not shared.
        return new Frontier(subgraphMatchContext, filterEvaluator);
      }

      @Override
      public void doSegment(long from, long to, Frontier frontier) throws InterruptedException {
        for (long globalCurrentPosition = from; globalCurrentPosition < to; ++globalCurrentPosition) {
          int currentVertexId = shortestPathQueue.vertexQueue.get(globalCurrentPosition);
          int currentVertexTableId = shortestPathQueue.vertexTableQueue.get(globalCurrentPosition);
          GmVertexTable currentVertexTable = subgraphMatchContext.getVertexTableFromIndex(currentVertexTableId);
          PathFilterEvaluator filter = frontier.filter;
          // The source-vertex test is applied to every vertex being expanded, not only to the
          // root.
          if (filter == null || filter.pathSourceVertexMatches(currentVertexTable, currentVertexId)) {

            // Marks the first pass over the direction list so that a self edge is added only once.
            boolean firstDirection = true;
            for (Direction direction : directions) {
              doNeighborIteration(frontier, direction, currentVertexTable, currentVertexTableId, currentVertexId,
                  globalCurrentPosition, firstDirection);
              firstDirection = false;
            }
          }
        }
      }

      @Override
      public void threadEnd(Frontier frontier) {
        long localSize = frontier.queue.vertexQueue.size();
        // getAndAdd hands each thread a disjoint block. The order of blocks depends on timing, but
        // every entry keeps its parent's index, and parents sit in the earlier, already fixed
        // level.
        long startPosition = nextLevelStart.getAndAdd(localSize);

        for (long i = 0; i < localSize; ++i) {
          shortestPathQueue.update(i, startPosition, frontier.queue);
        }
        // The thread-local queue is released only after all its entries have been copied.
        frontier.queue.close();
      }
    });
  }

  private void doNeighborIteration(Frontier frontier, Direction direction, GmVertexTable currentVertexTable,
      int currentVertexTableId, int currentVertexId, long globalCurrentPosition, boolean firstDirection) {

    PathFilterEvaluator filter = frontier.filter;
    Set<GmEdgeTable> edgeTables = currentVertexTable.getEdgeTablesWhereSourceForDirection(direction);
    for (GmEdgeTable edgeTable : edgeTables) {

      // Skips an entire edge table, or one whose destination table can never match, before
      // scanning any edges.
      if (filter != null && filter.pathEdgeTableNeverMatches(edgeTable)) {
        continue;
      }

      GmVertexTable destinationTable = edgeTable.getDestinationTableForDirection(direction);
      if (filter != null && filter.pathDestinationVertexTableNeverMatches(destinationTable)) {
        continue;
      }

      GmGraph.EdgeIdGetter edgeIdGetter = edgeTable.getEdgeIdGetter(direction);
      int destinationTableId = subgraphMatchContext.getVertexTableIndex(destinationTable);
      int edgeTableId = subgraphMatchContext.getEdgeTableIndex(edgeTable);

      LongArray begin = edgeTable.getBeginForDirection(direction);
      IntArray nodeIdx = edgeTable.getNodeIdxForDirection(direction);
      // CSR layout: this vertex's neighbours sit at positions begin[v] up to, but not including,
      // begin[v+1].
      long startId = begin.get(currentVertexId);
      long endId = begin.get(currentVertexId + 1);

      IntArray doneVerticesForDestinationVertexTable = visitedVertices.get(destinationTableId);
      for (long i = startId; i < endId; ++i) {
        int neighborId = nodeIdx.get(i);

        //a self edge needs to be accounted for only when we iterate over the first direction and not once again,
        //since we add the reverse as well
        boolean selfEdge = currentVertexTableId == destinationTableId && currentVertexId == neighborId;
        if (selfEdge && !firstDirection) {
          continue;
        }

        // A cheap unsynchronised read that prunes full vertices early. It is not final, because
        // other threads may be incrementing the same counter.
        if (doneVerticesForDestinationVertexTable.get(neighborId) >= k) {
          continue;
        }

        if (filter != null && !filter.pathDestinationVertexMatches(destinationTable, neighborId)) {
          continue;
        }

        long edgeId = edgeIdGetter.getEdgeId(i);
        if (filter != null && !filter.edgeMatches(edgeTable, edgeId)) {
          continue;
        }

        // The counter is incremented only after every filter passes, so rejected edges do not use
        // up the cap. An old value of k or more means other threads already filled it.
        if (atomicGetAndAdd(doneVerticesForDestinationVertexTable, neighborId) >= k) {
          continue;
        }

        // The five arrays are appended in lockstep, so one index across all of them describes one
        // entry.
        frontier.queue.vertexQueue.add(neighborId);
        frontier.queue.edgeQueue.add(edgeId);
        frontier.queue.vertexTableQueue.add(destinationTableId);
        frontier.queue.edgeTableQueue.add(edgeTableId);
        frontier.queue.previousNodeIndex.add(globalCurrentPosition);
      }
    }
  }

  private List<Direction> getDirections(Direction direction, boolean directedGraph) {
    List<Direction> directions = new ArrayList<>();
    if (directedGraph && direction == Direction.BOTH) {
      directions.add(Direction.INCOMING);
      directions.add(Direction.OUTGOING);
      return directions;
    }

    directions.add(direction);
    return directions;
  }

  /**
   * Retries until no other thread has changed the slot between the read and the compare-and-set,
   * then returns the value before the increment.
   */
  private int atomicGetAndAdd(IntArray array, int index) {
    int oldValue;
    do {
      oldValue = array.get(index);
    } while (!array.compareAndSet(index, oldValue, oldValue + 1));
    return oldValue;
  }

  /**
   * Allocates one counter array per vertex table, keyed by the context's table index and sized to
   * that table's vertex count.
   */
  private void initializeVertexCounters() {
    for (GmVertexTable vertexTable : subgraphMatchContext.getVertexTables().values()) {
      int vertexTableId = subgraphMatchContext.getVertexTableIndex(vertexTable);
      visitedVertices.put(vertexTableId, subgraphMatchContext.getArrayFactory().allocateIntArray(vertexTable.numVertices()));
    }
  }

  /**
   * Resets the state of this generator so that it can be reused.
   */
  public void reset() {
    // Clears the entry count and zeroes every counter so that the next generate call starts fresh.
    shortestPathQueue.size = 0;
    visitedVertices.values().forEach(a -> ArrayUtils.fillParallel(a, 0));
  }

  public void close() {
    shortestPathQueue.close();
    // Releases the shared queue and every counter array.
    visitedVertices.values().forEach(MemoryResource::close);
  }

  public ShortestPathQueue getShortestPathQueue() {
    return shortestPathQueue;
  }

  public PathFilterEvaluator getFilterEvaluator() {
    return filterEvaluator;
  }

  /**
   * Per-thread state: a private output queue for the level being built and a private filter.
   */
  public static class Frontier {
    final ShortestPathQueue queue;
    final PathFilterEvaluator filter;

    Frontier(SubgraphMatchContext subgraphMatchContext, PathFilterEvaluator filter) {
      this.queue = new ShortestPathQueue(subgraphMatchContext);
      // Cloning gives each thread its own evaluator, and a null filter stays null, which means no
      // filtering.
      this.filter = filter == null ? null : filter.clone();
    }
  }
}
