/*
 * Picks among edges that merge into one new edge by comparing their edge ids, using a picking
 * function built from the strategy and the old edge key mapping.
 */
package oracle.pgx.runtime.mutation;

import oracle.pgx.common.mutations.PickByEdgeId;
import oracle.pgx.runtime.util.PickingFunctionFactory;

public final class EdgePickerById extends EdgePicker {

    private final PickingFunctionFactory.PickingFunction pickingFunction;

    public EdgePickerById(PickByEdgeId edgeStrategy, Mutator mutator) {
        super(mutator);
        pickingFunction = PickingFunctionFactory
                .getPickingFunction(edgeStrategy.getPickingStrategyFunction(), mutator.oldEdgeKeyMapping);
    }

    @Override
    public final long update(long curNewId, long curPickedId, long curOrigId) {
        // Only the picked and current old ids are compared; the new id is ignored.
        return pickingFunction.pick(curPickedId, curOrigId);
    }
}
