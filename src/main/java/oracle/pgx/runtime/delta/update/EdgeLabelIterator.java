/*
 * Writes one label per edge position of the new graph while EdgeFragmentUpdater merges old,
 * updated and added edges. Updates without a label keep the old one, added edges without a label
 * get an empty string, and copies past the end of the source labels also get an empty string.
 */
package oracle.pgx.runtime.delta.update;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmStringProperty;

/**
 * Iterator, that applies edge label changes with respect of the particular edge processed.
 */
final class EdgeLabelIterator extends ChangeSetEdgeIterator {

  private final GmStringProperty sourceEdgeLabel;
  private final GmStringProperty targetEdgeLabel;

  EdgeLabelIterator(
      GmGraph source,
      long[] newBegin,
      EdgeChangeOffsets edgeChangeOffsets,
      SortedEdgeChanges sortedEdgeChanges,
      GmStringProperty targetEdgeLabel,
      GmStringProperty sourceEdgeLabel) {
    super(source, newBegin, edgeChangeOffsets, sortedEdgeChanges);

    // The constructor takes the target label before the source label, the reverse of the field
    // order, so callers must pass them in that order.
    this.targetEdgeLabel = targetEdgeLabel;
    this.sourceEdgeLabel = sourceEdgeLabel;
  }

  @Override
  protected void update(long newFrom, int updatedEdgesFrom, long oldFrom) {
    String label = getUpdatedEdges().get(updatedEdgesFrom).getLabel();
    // A null label means the change carried no label action, so the old label at oldFrom is copied
    // instead.
    if (label != null) {
      targetEdgeLabel.set(newFrom, label);
    } else {
      copy(newFrom, oldFrom);
    }
  }

  @Override
  protected void add(long newFrom, int addedEdgesFrom) {
    String label = getAddedEdges().get(addedEdgesFrom).getLabel();
    if (label != null) {
      targetEdgeLabel.set(newFrom, label);
    } else {
      targetEdgeLabel.set(newFrom, "");
    }
  }

  @Override
  protected void copy(long newFrom, long oldFrom) {
    if (oldFrom < sourceEdgeLabel.size()) {
      targetEdgeLabel.SET(newFrom, sourceEdgeLabel.GET(oldFrom));
    } else {
      targetEdgeLabel.SET(newFrom, "");
    }
  }
}
