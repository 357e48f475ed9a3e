package oracle.pgx.runtime.mutation;

import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A generic base class for mutators which are constructed from the graph and its properties.
 *
 * @param <SG> the type of the original graph
 * @param <TG> the type of the mutated graph
 */

public abstract class MutatorWithProperties<SG extends GmGraphWithProperties, TG extends GmGraphWithProperties>
        implements AutoCloseable {

    protected final SG source;
    private final DataStructureFactory dataStructureFactory;

    public MutatorWithProperties(DataStructureFactory dataStructureFactory, SG source) {
        this.dataStructureFactory = dataStructureFactory;
        this.source = source;
    }

    /**
     * Unlike Mutator, this returns the new graph directly rather than a MutationResult.
     */
    public abstract TG mutate();

    /**
     * Nothing is held at this level; subclasses that allocate must override.
     */
    @Override
    public void close() {

    }
}
