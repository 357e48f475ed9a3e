package oracle.pgx.runtime.mutation;

/**
 * An edge property updater that does nothing: {@link #init(long, long)} and
 * {@link #update(long, long, long)} always return 0.
 */
public final class NOPUpdater extends EdgePropertyUpdater {
    public NOPUpdater(Mutator mutator) {
        super(mutator);
    }

    @Override
    public final long init(long newId, long oldId) {
        return 0;
    }

    @Override
    public final long update(long edgeId, long pickedEdgeId, long oldId) {
        return 0;
    }

    @Override
    public final void completePrevious(long edgeId, long pickedEdgeId) {
    }
}
