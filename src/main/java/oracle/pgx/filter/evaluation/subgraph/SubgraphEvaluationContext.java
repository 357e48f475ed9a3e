package oracle.pgx.filter.evaluation.subgraph;

import oracle.pgx.filter.evaluation.GraphEvaluationContext;
import oracle.pgx.runtime.GmGraph;

/**
 * Iterates one kind of element; callers loop while hasNext() and call next() after each element.
 */
public abstract class SubgraphEvaluationContext extends GraphEvaluationContext {

    public SubgraphEvaluationContext(GmGraph g) {
        super(g);
    }

    /**
     * Advances to the next element
     */
    public abstract void next();

    /**
     * @return true if the end of the iteration has not been reached yet
     */
    public abstract boolean hasNext();
}
