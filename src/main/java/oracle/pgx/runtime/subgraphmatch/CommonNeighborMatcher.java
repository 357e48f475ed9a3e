package oracle.pgx.runtime.subgraphmatch;

/**
 * Interface defining one method {@code match}. An instance provides a true/false matching method for a common neighbor node.
 *
 * @see MatcherFactory for matcher creation
 */
public interface CommonNeighborMatcher {

    /**
     * Determines if a common neighbor vid matches a certain criterion.
     *
     * @param vid  the node vid to determine the match for
     * @param edge1 the edge to the node vid via the first source
     * @param edge2 the edge to the node vid via the second source
     * @return {@code true} iff the criterion matches vid
     */
    boolean match(int vid, long edge1, long edge2);
}
