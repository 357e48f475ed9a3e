/*
 * Records the pending change to a single vertex: a change type and property updates kept by the
 * base class, the vertex key, and at most one add or remove action per label. Labels may be added
 * unless the vertex is being removed, and removed only when it is being modified. mergeLabels
 * folds a later action's label changes into this one, cancelling opposite changes to the same
 * label. equals, hashCode, clone, toString and the size estimate all take the label map into
 * account.
 */
package oracle.pgx.runtime.delta.changeset;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import oracle.pgx.common.types.ChangeType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.util.UnsafeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Describes the changes of a single vertex, such as
 * labels, and property changes
 */
public final class VertexChangeSetAction extends ChangeSetAction<Object, VertexChangeSetAction> {

  private static final Logger LOG = LoggerFactory.getLogger(VertexChangeSetAction.class);

  private final Object vertexKey;
  /**
   * Keyed by label, so each label has at most one pending action; addLabel and removeLabel reject
   * a second change to the same label instead of replacing it.
   */
  private final Map<String, LabelChangeAction> labelChanges = new HashMap<>();

  public VertexChangeSetAction(ChangeType changeType, Object vertexKey) {
    super(changeType);
    this.vertexKey = vertexKey;
  }

  public static VertexChangeSetAction newAddAction(Object id) {
    return new VertexChangeSetAction(ChangeType.ADD, id);
  }

  public static VertexChangeSetAction newRemoveAction(Object id) {
    return new VertexChangeSetAction(ChangeType.REMOVE, id);
  }

  public static VertexChangeSetAction newModifyAction(Object id) {
    return new VertexChangeSetAction(ChangeType.MODIFY, id);
  }

  /**
   * Returns the external id of the vertex.
   *
   * @return the vertex key
   */
  public Object getVertexKey() {
    return vertexKey;
  }

  /**
   * Adds a label to the node. The vertex must not be in the
   * removed state.
   *
   * @param label the label
   */
  public void addLabel(String label) {
    // Both ADD and MODIFY vertices may gain labels; only REMOVE is rejected.
    if (getChangeType() == ChangeType.REMOVE) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_ADD_VERTEX_LABEL_OF_REMOVED_VERTEX"));
    }
    if (labelChanges.containsKey(label)) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_CHANGE_VERTEX_LABEL_TWICE"));
    }
    labelChanges.put(label, LabelChangeAction.addLabel(label));
  }

  /**
   * Removes a label from the node. The vertex may be in the
   * modified state only.
   *
   * @param label the label
   */
  public void removeLabel(String label) {
    // Only MODIFY is allowed: a vertex being added has no existing labels to remove, and a removed
    // vertex loses all of them anyway.
    if (getChangeType() != ChangeType.MODIFY) {
      throw new IllegalArgumentException(
          ErrorMessages.getMessage("CANNOT_REMOVE_VERTEX_LABEL_OF_VERTEX", getChangeType()));
    }
    if (labelChanges.containsKey(label)) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_CHANGE_VERTEX_LABEL_TWICE"));
    }
    labelChanges.put(label, LabelChangeAction.removeLabel(label));
  }

  /**
   * Returns the label changes
   *
   * @return the label changes of this node
   */
  public Collection<LabelChangeAction> getLabelChanges() {
    // Returns the HashMap's live values view, not a copy, in no fixed order.
    return labelChanges.values();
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
    VertexChangeSetAction action = (VertexChangeSetAction) o;
    return Objects.equals(vertexKey, action.vertexKey) &&
        Objects.equals(labelChanges, action.labelChanges);
  }

  @Override
  protected void mergeLabels(VertexChangeSetAction other) {
    for (LabelChangeAction otherLabelChangeAction : other.getLabelChanges()) {
      String label = otherLabelChangeAction.getLabel();
      // Example: this action holds ADD "A". If the other holds ADD "A", it stays once. If the
      // other holds REMOVE "A", the entry is dropped, leaving no net change to "A".
      if (labelChanges.containsKey(label)) {
        LabelChangeAction labelChangeAction = labelChanges.get(label);
        // same change: retain
        if (labelChangeAction.getChangeType() == otherLabelChangeAction.getChangeType()) {
          continue;
        }
        // different change: remove
        labelChanges.remove(label);
        continue;
      }
      // new label change: add
      labelChanges.put(label, otherLabelChangeAction);
    }
  }

  @Override
  public int getNumLabelChanges() {
    return labelChanges.size();
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal actions get equal hashes.
    return Objects.hash(super.hashCode(), vertexKey, labelChanges);
  }

  @Override
  public VertexChangeSetAction clone() {
    // Entries are copied into new maps, but the values themselves are shared; the
    // LabelChangeAction fields are final.
    VertexChangeSetAction cloned = new VertexChangeSetAction(getChangeType(), vertexKey);
    cloned.propertyUpdates.putAll(propertyUpdates);
    cloned.labelChanges.putAll(labelChanges);
    return cloned;
  }

  @Override
  protected VertexChangeSetAction getThisTypesafe() {
    return this;
  }

  @Override
  public Object getKey() {
    return vertexKey;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(getChangeType()).append(" Node: ").append(vertexKey);
    if (!propertyUpdates.isEmpty()) {
      builder.append(" ").append(propertyUpdates);
    }
    if (!labelChanges.isEmpty()) {
      builder.append(" ").append(labelChanges.values());
    }
    return builder.toString();
  }

  @Override
  public long getSizeInBytes() {
    // A rough estimate: the base size, one long-sized slot for the key, and a flat 32 bytes per
    // label change. For example, three label changes add 96 bytes.
    return super.getSizeInBytes() + UnsafeUtils.SIZE_OF_Long + labelChanges.size() * 32;
  }
}
