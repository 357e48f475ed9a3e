package oracle.pgx.runtime.subgraphmatch.shortestpath;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigIntArrayList;
import oracle.pgx.runtime.util.collections.lists.BigLongArrayList;

/**
 * Queue of vertices and edges visited during a shortest path search.
 */
public class ShortestPathQueue {
  public final BigIntArrayList vertexQueue;
  public final BigIntArrayList vertexTableQueue;
  public final BigLongArrayList edgeQueue;
  public final BigIntArrayList edgeTableQueue;
  public final BigLongArrayList previousNodeIndex;
  // the size is not changed by resize, it has to be set by the caller
  public long size;

  public ShortestPathQueue(SubgraphMatchContext subgraphMatchContext) {
    DataStructureFactory dataStructureFactory = subgraphMatchContext.getArrayFactory();
    this.vertexQueue = new BigIntArrayList(dataStructureFactory);
    this.vertexTableQueue = new BigIntArrayList(dataStructureFactory);
    this.edgeQueue = new BigLongArrayList(dataStructureFactory);
    this.edgeTableQueue = new BigIntArrayList(dataStructureFactory);
    this.previousNodeIndex = new BigLongArrayList(dataStructureFactory);
  }

  /**
   * Frees the backing memory of all five lists; the queue must not be used afterwards.
   */
  public void close() {
    this.size = 0;
    AutoCloseableHelper.closeAll(new MemoryResource[] {vertexQueue, edgeQueue, vertexTableQueue, edgeTableQueue,
        previousNodeIndex});
  }

  public void clear() {
    this.size = 0;
    this.vertexQueue.clear();
    this.edgeQueue.clear();
    this.vertexTableQueue.clear();
    this.edgeTableQueue.clear();
    this.previousNodeIndex.clear();
  }

  /**
   * Resizes every column to the same length to keep them parallel; contents past the old size are
   * not initialised.
   */
  public void resize(long size) {
    this.vertexQueue.resize(size, false);
    this.vertexTableQueue.resize(size, false);
    this.edgeQueue.resize(size, false);
    this.edgeTableQueue.resize(size, false);
    this.previousNodeIndex.resize(size, false);
  }

  /**
   * This method updates the position `index+writeOffset` in this queue from the position `index` in the other queue `readQueue`.
   *
   * @param index       read index into {@code readQueue}
   * @param writeOffset offset for write index into this queue. The final write index will be {@code index+writeOffset}
   * @param readQueue   the other queue to read from
   */
  public void update(long index, long writeOffset, ShortestPathQueue readQueue) {
    long writeIndex = index + writeOffset;
    this.vertexQueue.set(writeIndex, readQueue.vertexQueue.get(index));
    this.edgeQueue.set(writeIndex, readQueue.edgeQueue.get(index));
    this.vertexTableQueue.set(writeIndex, readQueue.vertexTableQueue.get(index));
    this.edgeTableQueue.set(writeIndex, readQueue.edgeTableQueue.get(index));
    this.previousNodeIndex.set(writeIndex, readQueue.previousNodeIndex.get(index));
  }
}
