package oracle.pgx.api.filter;

/**
 * What a graph filter applies to: vertices, edges, any entity (generic), a path-finding step, or
 * the union or intersection of two filters.
 */
public enum FilterType {
  /**
   * UNION and INTERSECTION mark BinaryGraphFilterOperation, and PATH_FINDING marks
   * PathFindingFilter.
   */
  NONE,
  VERTEX,
  EDGE,
  GENERIC,
  PATH_FINDING,
  UNION,
  INTERSECTION
}
