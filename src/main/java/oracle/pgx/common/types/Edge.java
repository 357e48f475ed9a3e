package oracle.pgx.common.types;

/**
 * Edge id helpers.
 */
public final class Edge {

  /**
   * The id of no edge.
   */
  public static final long NO_EDGE = -1L;

  private Edge() {
  }

  /**
   * Any negative id counts as no edge, not only NO_EDGE.
   */
  public static boolean isValidEdge(long edge) {
    return edge >= 0;
  }
}
