package oracle.pgx.filter.evaluation;

/**
 * TagKey represents a valid key for the tagging system of evaluators. Keys have an according type
 * and every Key must use Tags that have the same type. The getter and setter in
 * {@link EvaluationTaggable} should generally be wrapped by non virtual public getters and setters
 * in order to make use of this type safety. All use cases must be handled by this enumeration.
 */
public enum TagKey {

  /**
   * Target of an evaluation filter. Must be of type {@link FilterTarget}
   */
  FILTER_TARGET(FilterTarget.class),

  /**
   * Container of an evaluation filter. Must be of type {@link FilterTargetContainer}
   */
  FILTER_TARGET_CONTAINER(FilterTargetContainer.class),

  /**
   * Propagates the visitor about the presence of an outer binary operation in the query that must
   * collect the current result as input.
   */
  SAVE_SRC_OR_DST(Boolean.class, false);

  private final Class<?> type;
  private final Object defaultValue;

  /**
   * Keys declared without a default get null as their default value.
   */
  TagKey(Class<?> type) {
    this(type, null);
  }

  /**
   * The default value should be an instance of type; this constructor does not check that, so each
   * constant has to keep the two consistent.
   */
  TagKey(Class<?> type, Object defaultValue) {
    this.type = type;
    this.defaultValue = defaultValue;
  }

  public Object getDefaultValue() {
    return this.defaultValue;
  }

  public Class<?> getType() {
    return this.type;
  }
}
