package oracle.pgx.runtime.mutation;

import oracle.pgx.common.types.Edge;

/**
 * Base for strategies that keep exactly one of several parallel edges and copy its properties to
 * the merged edge.
 */
public abstract class EdgePicker extends EdgePropertyUpdater {

    public EdgePicker(Mutator mutator) {
        super(mutator);
    }

    /**
     * Returns the id of the edge picked among the previously picked edge {@code pickedEdgeId} and the current one.
     */
    @Override
    public abstract long update(long curId, long pickedEdgeId, long oldId);

    @Override
    public long init(long newId, long oldId) {
        // The first edge seen becomes the initial pick.
        return oldId;
    }

    /**
     * Copies the properties of the picked edge to edge {@code newId}; does nothing if no valid edge was picked.
     */
    @Override
    public final void completePrevious(long newId, long oldId) {
        // Invalid ids mean no edge was picked, so the new edge keeps its current values.
        if (Edge.isValidEdge(oldId)) {
            setValues(newId, oldId);
        }
    }
}
