package oracle.pgx.runtime.delta.update;

/**
 * Merges one node's old edge run with its changes into its new edge run, through the iterator's
 * add, update and copy hooks. The iterator's removed and updated lists must be in the same order
 * as the old edge run. A fresh updater starts from setup, so one instance can serve many nodes in
 * turn.
 */
final class EdgeFragmentUpdater {

  private ChangeSetEdgeIterator iterator;

  private long oldFrom;
  private long oldTo;
  private int removedEdgesFrom;
  private int removedEdgesTo;
  private int updatedEdgesFrom;
  private int updatedEdgesTo;
  private long newFrom;
  private long newTo;
  private int addedEdgesFrom;
  private int addedEdgesTo;
  private int oldNbr;

  EdgeFragmentUpdater(ChangeSetEdgeIterator iterator) {
    this.iterator = iterator;
  }

  /**
   * Copies edges from the old graph to the new one, applies changes of the ChangeSet on the fly
   *
   * @param nodeId node id in the graph
   */
  void process(int nodeId) {
    setup(nodeId);
    merge();
  }

  /**
   * Sets up state before merging edges. It just extracts info from iterators, doesn't have intensive computations.
   *
   * @param nodeId node to merge edges for.
   */
  private void setup(int nodeId) {
    removedEdgesFrom = iterator.getRemovedBeginFrom(nodeId);
    removedEdgesTo = iterator.getRemovedBeginTo(nodeId);
    assert removedEdgesFrom <= removedEdgesTo;

    updatedEdgesFrom = iterator.getUpdatedBeginFrom(nodeId);
    updatedEdgesTo = iterator.getUpdatedBeginTo(nodeId);

    // Nodes past the old node count exist only in the new graph, so asking the source for their
    // begin offsets would read past its arrays.
    if (nodeId >= iterator.getSourceNumNodes()) {
      // We are going from old graph to new, and old graph has fewer nodes.
      // If so, set old edges begin = old edges end, to mark that we have no edges left in old graph.
      // This way we guarantee that only additional edges processing is required.
      oldFrom = 0;
      oldTo = 0;
    } else {
      oldFrom = iterator.getSourceBeginFrom(nodeId);
      oldTo = iterator.getSourceBeginTo(nodeId);
    }

    newFrom = iterator.getTargetBeginFrom(nodeId);
    newTo = iterator.getTargetBeginTo(nodeId);
    assert newFrom <= newTo;

    addedEdgesFrom = iterator.getAddedBeginFrom(nodeId);
    addedEdgesTo = iterator.getAddedBeginTo(nodeId);
    assert addedEdgesFrom <= addedEdgesTo;
  }

  /**
   * Merges edges from present nodes of the old graph with additional edges of the new node.
   */
  private void merge() {
    // Both additional and existing edges are sorted by target id. If an existing edge and an added one have the
    // same target id, the existing one goes first.
    while (addedEdgesFrom < addedEdgesTo &&
      oldFrom < oldTo) {
      // Kept in a field because handleCopyOrUpdateOrDelete checks it against the removed or
      // updated entry.
      oldNbr = iterator.getSourceNodeIdx().get(oldFrom);

      // Strictly less, so on equal targets the old edge is handled first and the added edge comes
      // after it.
      if (iterator.getAddedEdges().get(addedEdgesFrom).getTo() < oldNbr) {
        iterator.add(newFrom, addedEdgesFrom);
        ++newFrom;
        ++addedEdgesFrom;
      } else {
        handleCopyOrUpdateOrDelete();
      }
    }

    // Here we have either only additional edges left, or only old ones.
    // If next loop will be executed, then only additional edges left.
    while (addedEdgesFrom < addedEdgesTo) {
      iterator.add(newFrom, addedEdgesFrom);
      ++newFrom;
      ++addedEdgesFrom;
    }

    // Otherwise, only old edges left.
    while (oldFrom < oldTo) {
      oldNbr = iterator.getSourceNodeIdx().get(oldFrom);
      handleCopyOrUpdateOrDelete();
    }

    // Every slot of the new run must be written exactly once. A mismatch means the change offsets
    // disagree with the new begin array.
    assert newFrom == newTo;
  }

  /**
   * Removal is checked before update, so an edge listed in both is dropped. Either match advances
   * oldFrom, so every iteration of the merge loops makes progress.
   */
  private void handleCopyOrUpdateOrDelete() {
    if (removedEdgesFrom < removedEdgesTo &&
        iterator.getRemovedEdges().get(removedEdgesFrom).getEdgeKey() == oldFrom) {
      assert oldNbr == iterator.getRemovedEdges().get(removedEdgesFrom).getTo();
      // It's marked as removed, so skip next edge.
      ++oldFrom;
      ++removedEdgesFrom;
    } else if (updatedEdgesFrom < updatedEdgesTo &&
      iterator.getUpdatedEdges().get(updatedEdgesFrom).getEdgeKey() == oldFrom) {
      assert oldNbr == iterator.getUpdatedEdges().get(updatedEdgesFrom).getTo();
      // It's marked as updated, just copy with updating.
      iterator.update(newFrom, updatedEdgesFrom, oldFrom);
      ++newFrom;
      ++updatedEdgesFrom;
      ++oldFrom;
    } else {
      iterator.copy(newFrom, oldFrom);
      ++newFrom;
      ++oldFrom;
    }
  }
}
