package oracle.pgql.lang.ir;

/**
 * What a path pattern looks for: whether the end vertex is reachable, or the k shortest paths to it.
 */
public enum PathFindingGoal {
    /**
     * Tells only whether the end vertex can be reached.
     */
    REACHES,
    SHORTEST
}
