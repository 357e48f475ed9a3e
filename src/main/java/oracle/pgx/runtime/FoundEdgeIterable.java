/*
 * Yields the edge ids for a contiguous run of positions in an int array. The run starts at start
 * and continues while the entry equals target and end is not reached. It stops at the first
 * mismatch, so matches after a gap are not visited. Each position is turned into an edge id by the
 * supplied getter. Each iterator() call starts a fresh cursor at start.
 */
package oracle.pgx.runtime;

import it.unimi.dsi.fastutil.longs.LongIterable;
import it.unimi.dsi.fastutil.longs.LongIterator;

import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * Iterates the edge ids starting at start, as long as the array entry equals the target and end is not reached.
 */
final class FoundEdgeIterable implements LongIterable {
  private final IntArray array;
  private final long start;
  private final long end;
  private final int target;
  private final GmGraph.EdgeIdGetter edgeIdGetter;

  FoundEdgeIterable(
      IntArray array,
      long start,
      long end,
      int target,
      GmGraph.EdgeIdGetter edgeIdGetter) {
    this.array = array;
    this.start = start;
    this.end = end;
    this.target = target;
    this.edgeIdGetter = edgeIdGetter;
  }

  @Override
  public LongIterator iterator() {
    return new FoundEdgeIterator(array, start, end, target, edgeIdGetter);
  }

  private static final class FoundEdgeIterator implements LongIterator {
    private final IntArray array;
    private final long end;
    private final int target;
    private final GmGraph.EdgeIdGetter edgeIdGetter;
    private long cur;

    FoundEdgeIterator(
        IntArray array,
        long start,
        long end,
        int target,
        GmGraph.EdgeIdGetter edgeIdGetter) {
      this.array = array;
      this.cur = start;
      this.end = end;
      this.target = target;
      this.edgeIdGetter = edgeIdGetter;
    }

    @Override
    public boolean hasNext() {
      // Does not advance. With [3, 3, 5], start 0, end 3 and target 3, it is true at positions 0
      // and 1 and false at 2.
      return cur < end && array.get(cur) == target;
    }

    @Override
    public long nextLong() {
      // Does not check hasNext itself, so callers must call hasNext first. The id is fetched for
      // the current position before the cursor moves.
      return edgeIdGetter.getEdgeId(cur++);
    }

    @Override
    public Long next() {
      // Boxes the primitive result.
      return nextLong();
    }

    public int skip(int i) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
