/*
 * Keeps whichever edge becomes picked first: init picks it, and update never replaces it.
 */
package oracle.pgx.runtime.mutation;

public final class EdgePickerAny extends EdgePicker {

    public EdgePickerAny(Mutator mutator) {
        super(mutator);
    }

    /**
     * Keeps the previously picked edge.
     */
    @Override
    public final long update(long curNewId, long curPickedId, long curOrigId) {
        return curPickedId;
    }
}
