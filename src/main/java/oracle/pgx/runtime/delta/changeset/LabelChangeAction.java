package oracle.pgx.runtime.delta.changeset;

import java.util.Objects;

import oracle.pgx.common.types.ChangeType;

/**
 * Immutable pair of a change type and a label name. Instances are only built through the static
 * factories, which map remove, add and set to REMOVE, ADD and MODIFY.
 */
public class LabelChangeAction {

  private final ChangeType changeType;
  private final String label;

  private LabelChangeAction(ChangeType changeType, String label) {
    this.changeType = changeType;
    this.label = label;
  }

  /**
   * Creates a new "REMOVE LABEL" change action 
   *
   * @param label the label to be removed
   * @return the new change action
   */
  public static LabelChangeAction removeLabel(String label) {
    // Unlike the other factories, no assertion is made here, so a null label is accepted.
    return new LabelChangeAction(ChangeType.REMOVE, label);
  }

  /**
   * Creates a new "ADD LABEL" change action 
   *
   * @param label the label to be added
   * @return the new change action
   */
  public static LabelChangeAction addLabel(String label) {
    assert label != null;
    return new LabelChangeAction(ChangeType.ADD, label);
  }

  /**
   * Creates a new "SET LABEL" change action 
   *
   * @param label the label to be set
   * @return the new change action
   */
  public static LabelChangeAction setLabel(String label) {
    assert label != null;
    return new LabelChangeAction(ChangeType.MODIFY, label);
  }

  /**
   * Returns the change type of this change action
   *
   * @return the change type
   */
  public ChangeType getChangeType() {
    return changeType;
  }

  /**
   * Returns the label
   *
   * @return the label
   */
  public String getLabel() {
    return label;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LabelChangeAction that = (LabelChangeAction) o;
    // Label is compared with Objects.equals so two actions with null labels are equal.
    return changeType == that.changeType && Objects.equals(label, that.label);
  }

  @Override
  public int hashCode() {
    return Objects.hash(changeType, label);
  }

  @Override
  public String toString() {
    return changeType + " Label: " + label;
  }
}
