/*
 * Orders filtering methods by an integer rank, from NONE at 0 to DB at 5, and picks the
 * lower-ranked of two.
 */
package oracle.pgx.filter.evaluation;

/**
 * Possible filtering methods
 *
 */
public enum FilterTarget {
  NONE(0),
  SUB_GRAPH_MATCH(1),
  PATH_FINDING(2),
  SUB_GRAPH(3),
  STREAM(4),
  DB(5);

  private int value;

  private FilterTarget(int value) {
    this.value = value;
  }

  public static FilterTarget getLeastDemandingFilteringMethod(FilterTarget first, FilterTarget
      second) {
    // On a tie, second is returned.
    return (first.getValue() - second.getValue()) >= 0 ? second : first;
  }

  int getValue() {
    return value;
  }

}
