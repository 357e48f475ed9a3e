/*
 * Fills the new graph's edge-key mapping, one entry per edge position, as EdgeFragmentUpdater
 * calls add, copy and update during its merge. Copied and updated edges keep the key stored at
 * their old position, while added edges take the key carried by their change entry.
 */
package oracle.pgx.runtime.delta.update;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.EdgeKeyMappingImpl;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.arrays.LongArray;

final class EdgeKeyMappingIterator extends ChangeSetEdgeIterator {
  private final LongArray oldEdgeKeyMapping;
  private final LongArray newEdgeKeyMapping;

  EdgeKeyMappingIterator(
      GmGraph source,
      long[] newBegin,
      EdgeChangeOffsets edgeChangeOffsets,
      SortedEdgeChanges sortedEdgeChanges,
      LongArray newEdgeKeyMapping) {
    super(source, newBegin, edgeChangeOffsets, sortedEdgeChanges);

    // Graphs with an identity edge-key mapping are rejected here, before the cast below reads the
    // mapping's backing array.
    if (source.isIdentityEdgeKeyMapping()) {
      throw new UnsupportedOperationException(
          ErrorMessages.getMessage("EDGE_KEY_MAPPING_NEEDED_FOR_DELTA_UPDATE"));
    }
    this.oldEdgeKeyMapping = ((EdgeKeyMappingImpl) source.getEdgeKeyMapping()).getArray();
    this.newEdgeKeyMapping = newEdgeKeyMapping;
  }

  @Override
  protected void update(long newFrom, int updatedEdgesFrom, long oldFrom) {
    newEdgeKeyMapping.set(newFrom, oldEdgeKeyMapping.get(oldFrom));
  }

  @Override
  protected void add(long newFrom, int addedEdgesFrom) {
    // For ADD actions EdgeStruct keeps the action's own edge key rather than an id, so that key is
    // written as is.
    newEdgeKeyMapping.set(newFrom, getAddedEdges().get(addedEdgesFrom).getEdgeKey());
  }

  @Override
  protected void copy(long newFrom, long oldFrom) {
    newEdgeKeyMapping.set(newFrom, oldEdgeKeyMapping.get(oldFrom));
  }
}
