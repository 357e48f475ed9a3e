package oracle.pgx.filter.evaluation.pathfinding;

import oracle.pgx.filter.evaluation.EvaluationContext;

/**
 * Specific {@link oracle.pgx.filter.evaluation.EvaluationContext} for path finding filters.
 */
public interface PathFindingEvaluationContext extends EvaluationContext {

    /**
     * Sets the endpoints and edge that later lookups refer to; call before each evaluation.
     */
    void setContext(int sourceNodeId, int destinationNodeId, long edgeId);

}
