/*
 * Ends the operator chain. produce delegates to the child, and consume stores the incoming partial
 * solutions in a per-thread slot instead of passing them on. getSolutions returns what the calling
 * thread stored, so it is read on the same thread after consume.
 */
package oracle.pgx.runtime.subgraphmatch;

import oracle.pgx.common.util.SafeThreadLocal;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;

/**
 * This operator materializes the finished partialSolutions of each worker thread,
 * keeping them in a thread-local slot.
 */
public class ProjectionOperator extends Operator {

    private final Operator child;
    private final SafeThreadLocal<PartialSolutions> threadLocalPartialSolutions;

    public ProjectionOperator(SubgraphMatchContext ctx, Operator child) {
        super(ctx);
        this.child = child;
        this.threadLocalPartialSolutions = new SafeThreadLocal<>();
    }

    @Override
    public void produce() {
        child.produce();
    }

    @Override
    public void consume(PartialSolutions partialSolutions) {
        // Overwrites any earlier value stored by the same thread, so only the latest partial
        // solutions per thread are kept.
        this.threadLocalPartialSolutions.set(partialSolutions);
    }

    public PartialSolutions getSolutions() {
        return threadLocalPartialSolutions.get();
    }
}
