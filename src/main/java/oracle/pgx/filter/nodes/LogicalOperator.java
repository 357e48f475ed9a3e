package oracle.pgx.filter.nodes;

/**
 * Logical connectives of boolean expressions; NONE marks a term without operator.
 */
public enum LogicalOperator {
  NONE,
  NOT,
  AND,
  OR;

  /**
   * Returns the dual connective, as needed under a negation (De Morgan): AND and OR swap, NONE and
   * NOT stay.
   */
  public LogicalOperator switchOperator() {
    // Applying it twice gives back the original, for example AND to OR to AND.
    switch (this) {
      case AND:
        return OR;
      case OR:
        return AND;
      default:
        return this;
    }
  }
}
