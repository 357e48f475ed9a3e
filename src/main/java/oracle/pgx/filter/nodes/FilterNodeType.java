package oracle.pgx.filter.nodes;

/**
 * The kinds of filter nodes. The kinds form a hierarchy: every kind of leaf counts as a
 * {@link #LEAF}, and a {@link #COMPARE_EXPRESSION} also counts as a {@link #BOOLEAN_EXPRESSION}.
 */
public enum FilterNodeType {
  /**
   * Kinds whose parent is null are roots, and isOfType matches them only exactly.
   */
  FILTER_EXPRESSION(null),
  PROPERTY(null),
  ID(null),
  LEAF(null),
  BOOLEAN_EXPRESSION(LEAF),
  COMPARE_EXPRESSION(BOOLEAN_EXPRESSION),
  REF(LEAF),
  CONSTANT(LEAF),
  GLOBAL_CONSTANT(LEAF),
  PROPERTY_ACCESS(LEAF),
  CALL_STATEMENT(LEAF),
  METHOD_CALL(LEAF),
  ARITHMETIC_EXPRESSION(LEAF),
  MATH_FUNCTION_CALL(LEAF),
  DEGREE_METHOD_CALL(LEAF),
  REGEX_CALL(LEAF),
  IS_NULL_CALL(LEAF),
  TYPE_SPECIFICATION(LEAF),
  VERTEX_LABELS_ACCESS(LEAF),
  EDGE_LABEL_ACCESS(LEAF),
  HAS_LABEL(LEAF),
  KEY_ACCESS(LEAF),
  SUBQUERY_EXPRESSION(LEAF),
  PATH_ACCESS(LEAF);

  private final FilterNodeType parent;

  FilterNodeType(FilterNodeType parent) {
    this.parent = parent;
  }

  /**
   * Returns true if this kind is the given kind or one of its sub-kinds.
   *
   * @param type the kind to check against
   * @return true if a node of this kind may stand where a node of the given kind is expected
   */
  public boolean isOfType(FilterNodeType type) {
    // Walks up the parent chain. For example, COMPARE_EXPRESSION isOfType LEAF is true by way of
    // BOOLEAN_EXPRESSION, while LEAF isOfType COMPARE_EXPRESSION is false.
    for (FilterNodeType t = this; t != null; t = t.parent) {
      if (t == type) {
        return true;
      }
    }
    return false;
  }
}
