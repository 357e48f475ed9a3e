/*
 * Picks among edges that merge into one new edge by comparing a chosen old edge property, or the
 * old edge labels when the strategy's property index is -1, through a picking function built once
 * in the constructor.
 */
package oracle.pgx.runtime.mutation;

import oracle.pgx.common.mutations.PickByProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.PickingFunctionFactory;

public class EdgePickerByProperty extends EdgePicker {

    private final GmProperty pickProperty;
    private final PickingFunctionFactory.PickingFunction pickingFunction;

    public EdgePickerByProperty(PickByProperty pickByProperty, Mutator mutator) {
        super(mutator);
        final int edgePropertyIndex = pickByProperty.getEdgePropertyIndex();
        if (edgePropertyIndex != -1) {
            // Walks the property map values in iteration order until the counter reaches the
            // index; an index past the end leaves the property null.
            int curIndex = 0;
            GmProperty pickedProperty = null;
            for (GmProperty curProp : oldEdgeProps.values()) {
                if (curIndex == edgePropertyIndex) {
                    pickedProperty = curProp;
                    break;
                }
                curIndex++;
            }

            pickProperty = pickedProperty;
        } else {
            pickProperty = oldEdgeLabels;
        }

        pickingFunction =
                PickingFunctionFactory.getPickingFunction(pickByProperty.getPickingStrategyFunction(), pickProperty);
        // A null property, from an out-of-range index or absent edge labels, ends construction
        // with this exception.
        if (pickProperty == null) {
            throw new NullPointerException("Cannot pick edges by the selected property because it is null");
        }
    }

    @Override
    public long update(long newId, long pickedId, long oldId) {
        return pickingFunction.pick(pickedId, oldId);
    }
}
