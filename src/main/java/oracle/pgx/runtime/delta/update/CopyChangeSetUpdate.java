package oracle.pgx.runtime.delta.update;

import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Instead of preserving invalidation after changes to the graphs structure are applied, in contrast to the default
 * updates, this serves as backend to always return new Graph, a copy of the graph.
 */

public final class CopyChangeSetUpdate implements ChangeSetUpdate {

    private GmGraphWithProperties graph;
    private DataStructureFactory factory;

    public CopyChangeSetUpdate(GmGraphWithProperties graph, DataStructureFactory factory) {
        this.graph = graph;
        this.factory = factory;
    }

    @Override
    public long getSizeInBytes() {
        // Reports no memory, since no intermediate structures are kept; the copy itself belongs to
        // the returned graph.
        return 0;
    }

    @Override
    public GmGraphWithProperties updateGraph() {
        // Every call makes a new copy, so two calls return different instances.
        return graph.copy(factory);
    }

    /**
     * Holds nothing that needs freeing.
     */
    @Override
    public void close() {

    }

    @Override
    public ChangeSetUpdate.UpdateMethod getUpdateMethod() {
        return UpdateMethod.COPY;
    }
}
