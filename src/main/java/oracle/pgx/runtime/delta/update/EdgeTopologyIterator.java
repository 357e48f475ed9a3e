/*
 * Writes the target vertex index of each edge position in the new graph. Copied and updated edges
 * take the neighbour stored at their old position, since updates don't change endpoints, while
 * added edges take the target id from their change entry.
 */
package oracle.pgx.runtime.delta.update;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.arrays.IntArray;

final class EdgeTopologyIterator extends ChangeSetEdgeIterator {
  private final IntArray oldNodeIdx;
  private final IntArray newNodeIdx;

  EdgeTopologyIterator(
      GmGraph source,
      long[] newBegin,
      EdgeChangeOffsets edgeChangeOffsets,
      SortedEdgeChanges sortedEdgeChanges,
      IntArray newNodeIdx) {
    super(source, newBegin, edgeChangeOffsets, sortedEdgeChanges);
    this.oldNodeIdx = source.getNodeIdx();
    this.newNodeIdx = newNodeIdx;
  }

  @Override
  protected void update(long newFrom, int updatedEdgesFrom, long oldFrom) {
    newNodeIdx.set(newFrom, oldNodeIdx.get(oldFrom));
  }

  @Override
  protected void add(long newFrom, int addedEdgesFrom) {
    newNodeIdx.set(newFrom, getAddedEdges().get(addedEdgesFrom).getTo());
  }

  @Override
  protected void copy(long newFrom, long oldFrom) {
    newNodeIdx.set(newFrom, oldNodeIdx.get(oldFrom));
  }
}
