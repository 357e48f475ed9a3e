package oracle.pgx.runtime.delta.changeset;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.types.ChangeType;
import oracle.pgx.common.util.ErrorMessages;

/**
 * Represents a set of modifications of a specific change type of a graph entity.
 *
 * @param <K>
 *          type of graph entity key used, e.g. {@link Object} for vertices or {@link Long} for
 *          edges
 * @param <T>
 *          type of change set action, e.g. {@link VertexChangeSetAction} for vertices and
 *          {@link EdgeChangeSetAction} for edges
 */
public abstract class ChangeSetAction<K, T extends ChangeSetAction<?, T>> implements Cloneable, Measurable {

  /**
   * A marker object standing for a default value.
   */
  public static final Object DEFAULT_VALUE_MARKER = new Object();

  //
  // MEMBERS
  //

  private final ChangeType changeType;
  /**
   * Later values for the same key replace earlier ones.
   */
  protected final Map<String, Object> propertyUpdates = new HashMap<>();

  //
  // STATIC
  //

  protected static final int APPROXIMATE_SIZE_OF_PROPERTY_UPDATE = 32;
  protected static final int APPROXIMATE_SIZE_OF_LABEL_UPDATE = 32;


  //
  // CONSTRUCTION
  //

  /**
   * Constructs an instance of {@link ChangeSetAction}.
   *
   * @param changeType
   *          type of change
   */
  public ChangeSetAction(ChangeType changeType) {
    this.changeType = changeType;
  }


  //
  // METHODS
  //

  /**
   * Returns the type of change.
   *
   * @return the type of change.
   */
  public ChangeType getChangeType() {
    return changeType;
  }

  /**
   * Returns the set of property (key,value)-pairs that should be set on the entity.
   *
   * @return map of property updates
   */
  public Map<String, Object> getPropertyUpdates() {
    return propertyUpdates;
  }

  /**
   * Sets the new property value within the underlying {@code ChangeSetAction}.
   *
   * @param key
   *          the key of property
   * @param value
   *          the new value
   */
  public void setPropertyValue(String key, Object value) {
    // Null is rejected for every key.
    if (value == null) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("NULL_PROPERTY_VALUE"));
    }
    this.propertyUpdates.put(key, value);
  }

  public abstract int getNumLabelChanges();

  /**
   * Merge the labels of the given other action into this action (if labels are supported).
   *
   * @param other
   *          the other change set action
   */
  protected abstract void mergeLabels(T other);


  /**
   * Combines this change set action with the given other one, e.g.
   *
   * {@code add} + {@code modify} = {@code add},
   *
   * {@code add} + {@code remove} = {@code noop},
   *
   * {@code modify} + {@code modify} = {@code modify} ...
   *
   * The action {@code other} is assumed to be more recent.
   *
   * @param other
   *          instance of {@link ChangeSetAction}
   * @return the combined change action, or {@code null} if both actions cancel each other out
   */
  final T combine(T other) {
    // Possible results: ADD+ADD/MODIFY = ADD, ADD+REMOVE = null, MODIFY+ADD/MODIFY = MODIFY,
    // MODIFY+REMOVE = REMOVE, REMOVE+ADD = ADD, REMOVE+REMOVE = REMOVE, and REMOVE+MODIFY throws.
    assertIsCompatible(other);
    ChangeType changeType = getChangeType();
    switch (changeType) {
      case ADD:
        return combineAdd(other);

      case MODIFY:
        return combineModify(other);

      case REMOVE:
        return combineRemove(other);

      default:
        throw new IndexOutOfBoundsException(changeType.toString());
    }
  }

  protected void assertIsCompatible(T other) {
    // by default, all actions are compatible
  }

  private T combineModify(T other) {
    switch (other.getChangeType()) {
      case ADD:
      case MODIFY:
        return mergeChanges(other);

      case REMOVE:
        return other.clone();

      default:
        throw new IndexOutOfBoundsException(changeType.toString());
    }
  }

  /**
   * Other is more recent, so its values win on shared keys. This action is mutated in place and
   * returned, which is why callers pass a clone.
   */
  private T mergeChanges(T other) {
    this.propertyUpdates.putAll(other.propertyUpdates);
    mergeLabels(other);
    return getThisTypesafe();
  }

  private T combineRemove(T other) {
    switch (other.getChangeType()) {
      case ADD:
        // A re-add replaces the removal entirely; properties collected before the removal are
        // dropped.
        return other.clone();

      case MODIFY:
        throw new UnsupportedOperationException(
            ErrorMessages.getMessage("CANNOT_COMBINE_REMOVE_WITH_MODIFY_CHANGE"));

      case REMOVE:
        return getThisTypesafe();

      default:
        throw new IndexOutOfBoundsException(changeType.toString());
    }
  }

  private T combineAdd(T other) {
    switch (other.getChangeType()) {
      case ADD:
      case MODIFY:
        return mergeChanges(other);

      case REMOVE:
        // An entity added and then removed leaves nothing to apply.
        return null;

      default:
        throw new IndexOutOfBoundsException(changeType.toString());
    }
  }

  @Override
  public int hashCode() {
    return Objects.hash(propertyUpdates, changeType);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ChangeSetAction<?, ?> that = (ChangeSetAction<?, ?>) o;
    if (!propertyUpdates.equals(that.propertyUpdates)) {
      return false;
    }
    return changeType == that.changeType;
  }

  /**
   * Creates a mutable deep copy of this change set action.
   *
   * @return cloned action
   */
  @Override
  public abstract T clone();

  /**
   * Returns this action as an instance of type {@code T}.
   *
   * @return this as type {@code T}
   */
  protected abstract T getThisTypesafe();

  /**
   * Returns the key of this change set action.
   *
   * @return key of this change set action.
   */
  public abstract K getKey();

  @Override
  public long getSizeInBytes() {
    // Example: 3 property updates give 3 * 32 = 96 bytes.
    return APPROXIMATE_SIZE_OF_PROPERTY_UPDATE * propertyUpdates.size();
  }
}
