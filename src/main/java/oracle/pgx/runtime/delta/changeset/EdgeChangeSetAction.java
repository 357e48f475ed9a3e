package oracle.pgx.runtime.delta.changeset;

import java.util.Objects;

import oracle.pgx.common.types.ChangeType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.util.UnsafeUtils;

/**
 * Represents an edge change.
 *
 * An edge change can either be an addition, a modification or a removal, hence the <code>change type</code>
 * determines which operation should be performed on the graph.
 *
 * <pre>
 * Valid operations:
 * - ADD: add a given edge using a user-provided edge key.
 * - MODIFY: modify the given edge by changing one or more of its property values and/or change its label.
 * - REMOVE: remove the given edge.
 *
 * Apart from these operations, sanity checks are executed as well, for instance:
 * - source and destination vertices must have the same user keys when merging changes of the same edge.
 * </pre>
 *
 * @see ChangeType
 * @see ChangeSet
 * @see ChangeSetAction
 */
public final class EdgeChangeSetAction extends ChangeSetAction<Long, EdgeChangeSetAction> {

  private final long edgeKey;
  private final Object sourceKey;
  private final Object destKey;
  /**
   * This is null while the label is untouched. It holds at most one label change per edge.
   */
  private LabelChangeAction labelChangeAction;

  /**
   * Creates a new change for an edge.
   *
   * @param changeType type of change
   * @param edgeKey user-provided edge key.
   * @param sourceKey user-provided key of the source vertex
   * @param destKey user-provided key of the destination vertex
   */
  public EdgeChangeSetAction(ChangeType changeType, long edgeKey, Object sourceKey, Object destKey) {
    super(changeType);
    this.edgeKey = edgeKey;
    this.sourceKey = sourceKey;
    this.destKey = destKey;
  }

  /**
   * Creates a new change for adding an edge.
   *
   * @param edgeKey user-provided edge key.
   * @param sourceKey user-provided key of the source vertex
   * @param destKey user-provided key of the destination vertex
   * @return change for adding an edge.
   */
  public static EdgeChangeSetAction newAddAction(long edgeKey, Object sourceKey, Object destKey) {
    return new EdgeChangeSetAction(ChangeType.ADD, edgeKey, sourceKey, destKey);
  }

  /**
   * Creates a new change for modifying an edge.
   *
   * @param edgeKey user-provided edge key.
   * @param sourceId user-provided key of the source vertex
   * @param destId user-provided key of the destination vertex
   * @return change for modifying an edge.
   */
  public static EdgeChangeSetAction newModifyAction(long edgeKey, Object sourceId,
      Object destId) {
    return new EdgeChangeSetAction(ChangeType.MODIFY, edgeKey, sourceId, destId);
  }

  /**
   * Creates a new change for removing an edge.
   *
   * @param edgeKey user-provided edge key.
   * @param sourceKey user-provided key of the source vertex
   * @param destKey user-provided key of the destination vertex
   * @return change for removing an edge.
   */
  public static EdgeChangeSetAction newRemoveAction(long edgeKey, Object sourceKey, Object destKey) {
    return new EdgeChangeSetAction(ChangeType.REMOVE, edgeKey, sourceKey, destKey);
  }

  /**
   * Returns the key of the source vertex to the edge
   *
   * @return the key of the source vertex
   */
  public Object getSourceKey() {
    return sourceKey;
  }

  /**
   * Returns the key of the destination vertex to the edge
   *
   * @return the key of the destination vertex
   */
  public Object getDestKey() {
    return destKey;
  }

  /**
   * Returns the key of the edge
   *
   * @return the key of the edge
   */
  public long getEdgeKey() {
    return edgeKey;
  }

  /**
   * Sets the label of the edge
   *
   * @param label the label of the edge
   */
  public void setLabel(String label) {
    assert label != null;
    // A removed edge cannot take a label change.
    if (getChangeType() == ChangeType.REMOVE) {
      throw new IllegalArgumentException(ErrorMessages.getMessage(
          "CANNOT_CHANGE_LABEL_OF_REMOVED_EDGE"));
    }
    // Setting the same label again is allowed, but setting a different one throws. Once set, a
    // label cannot be changed to another value within the same action.
    if (labelChangeAction != null && !Objects.equals(labelChangeAction.getLabel(), label)) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_CHANGE_EDGE_LABEL_TWICE"));
    }
    labelChangeAction = LabelChangeAction.setLabel(label);
  }

  /**
   * Removes the label of the edge
   */
  public void clearLabel() {
    // Clearing is repeatable, but it fails after a label has been set in the same action.
    if (labelChangeAction != null && labelChangeAction.getChangeType() != ChangeType.REMOVE) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_CHANGE_EDGE_LABEL_TWICE"));
    }
    // an edge without a label holds the empty label
    labelChangeAction = LabelChangeAction.removeLabel("");
  }

  /**
   * Returns the label change of the edge
   *
   * @return the label change of the edge, or null if the label is not changed
   */
  public LabelChangeAction getLabelChangeAction() {
    return labelChangeAction;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder()
        .append(getChangeType())
        .append(" Edge: ")
        .append(sourceKey)
        .append(" -[")
        .append(edgeKey)
        .append("]-> ")
        .append(destKey);

    if (!propertyUpdates.isEmpty()) {
      builder.append(" ").append(propertyUpdates);
    }
    if (labelChangeAction != null) {
      builder.append(" ").append(labelChangeAction);
    }
    return builder.toString();
  }

  @Override
  public int getNumLabelChanges() {
    // An edge carries at most one label, so the count is either 0 or 1.
    return labelChangeAction == null ? 0 : 1;
  }

  @Override
  protected void assertIsCompatible(EdgeChangeSetAction other) {
    if (Objects.equals(sourceKey, other.sourceKey) && Objects.equals(destKey, other.destKey)) {
      return;
    }
    throw new IllegalArgumentException(ErrorMessages.getMessage("CHANGE_SET_EDGE_VERTICES_MISMATCH",
        edgeKey, other.sourceKey, other.destKey));
  }

  @Override
  protected void mergeLabels(EdgeChangeSetAction other) {
    // The other action's label change wins; when it has none, this action's change is kept.
    if (other.labelChangeAction != null) {
      this.labelChangeAction = other.labelChangeAction;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    EdgeChangeSetAction action = (EdgeChangeSetAction) o;
    return edgeKey == action.edgeKey
        && Objects.equals(sourceKey, action.sourceKey)
        && Objects.equals(destKey, action.destKey)
        && Objects.equals(labelChangeAction, action.labelChangeAction);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), edgeKey, sourceKey, destKey, labelChangeAction);
  }

  @Override
  public EdgeChangeSetAction clone() {
    EdgeChangeSetAction cloned = new EdgeChangeSetAction(getChangeType(), edgeKey, sourceKey, destKey);
    // The property updates map is copied, so changes to the clone's updates do not affect this
    // action. The label change object is shared.
    cloned.propertyUpdates.putAll(propertyUpdates);
    cloned.labelChangeAction = labelChangeAction;
    return cloned;
  }

  @Override
  protected EdgeChangeSetAction getThisTypesafe() {
    return this;
  }

  @Override
  public Long getKey() {
    return edgeKey;
  }

  @Override
  public long getSizeInBytes() {
    // The label change is estimated at 32 bytes: a 16-byte object header plus two 8-byte fields.
    // It costs nothing when absent.
    int labelSize = labelChangeAction == null ? 0
        : 16 /* object header */
            + 8 /* changeType */
            + 8 /* label */;
    // Three long-sized slots are counted: one for the edge key and two for the source and
    // destination key references.
    return super.getSizeInBytes()
        + UnsafeUtils.SIZE_OF_Long /* edge key */
        + 2L * UnsafeUtils.SIZE_OF_Long /* node keys */
        + labelSize /* labels */;
  }

}
