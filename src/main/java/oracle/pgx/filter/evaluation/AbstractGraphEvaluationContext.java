/*
 * Shared base for evaluation contexts that read from one GmGraph. Degree lookups go straight to
 * the graph by node id. Property-existence checks and table-id lookups throw
 * UnsupportedOperationException, which fits the exception text: only dense properties are expected
 * here.
 */
package oracle.pgx.filter.evaluation;

import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.GmGraph;

/**
 * Base class for an evaluation context for a filter or projection on a subgraph.
 */
public abstract class AbstractGraphEvaluationContext implements EvaluationContext {
    /**
     * Graph that every degree lookup reads from; it is fixed by the constructor.
     */
    protected final GmGraph g;

    public AbstractGraphEvaluationContext(GmGraph g) {
        this.g = g;
    }

    @Override
    public long getInDegree(RefType refType, int tableIndex, int nodeId) {
        // refType and tableIndex are ignored here; the degree depends only on nodeId within g.
        return g.inDegree(nodeId);
    }

    @Override
    public long getOutDegree(RefType refType, int tableIndex, int nodeId) {
        return g.outDegree(nodeId);
    }

    @Override
    public boolean nodeHasProperty(int tableIndex, int nodeId, String name) {
        // Throws for every input, so a subclass that has sparse properties must override this
        // method.
        throw new UnsupportedOperationException("this method should not be called "
                + "because there are only dense properties");
    }

    @Override
    public boolean edgeHasProperty(int tableIndex, long edgeId, String name) {
        throw new UnsupportedOperationException("this method should not be called "
                + "because there are only dense properties");
    }

    @Override
    public int getTableIdByRefType(RefType refType, int index) {
        throw new UnsupportedOperationException("this method should not be called");
    }
}
