/*
 * Merges the properties of all edges that collapse onto one new edge instead of picking one of
 * them: init copies oldId's values, and each later update applies the strategy's per-property
 * merging functions to fold the next old edge into the new one, so completePrevious has nothing
 * left to do. When edge keys are kept, each update also hands the new edge a fresh key from a
 * shared counter whose start value getStartOfFreeIds computes.
 */
package oracle.pgx.runtime.mutation;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.mutations.EdgeStrategy;
import oracle.pgx.common.mutations.MergingFunction;
import oracle.pgx.common.mutations.MergingStrategy;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.EdgeKeyMappingImpl;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.UpdateFunctionFactory;

public final class EdgePropertyMerger extends EdgePropertyUpdater {

    private final UpdateFunctionFactory.UpdateFunction[] mergingFunctions;

    public EdgePropertyMerger(
            MergingStrategy mergingStrategy,
            AtomicLong startFreeIds,
            Mutator<?, ?> mutator) {
        super(mutator);

        MergingFunction[] mergingFunctions = mergingStrategy.mergingStrategies;
        // Slots are one per strategy merging function, then one for labels if present, then one
        // for keys if a key mapping exists and the strategy keeps keys.
        int numUpdateFunctions = mergingFunctions.length
                + (oldEdgeLabels == null ? 0 : 1)
                + (oldEdgeKeyMapping == null || !mergingStrategy.keepEdgeKeys() ? 0 : 1);

        this.mergingFunctions = new UpdateFunctionFactory.UpdateFunction[numUpdateFunctions];
        int i = 0;
        // The i-th merging function is paired with the i-th property in map iteration order, so
        // the strategy has to list its functions in that order.
        for (Map.Entry<String, GmProperty<?>> oldEdgePropEntry : oldEdgeProps.entrySet()) {
            String propName = oldEdgePropEntry.getKey();
            GmProperty<?> oldEdgeProp = mutator.oldEdgeProps.get(propName);
            GmProperty<?> newEdgeProp = mutator.newEdgeProps.get(propName);
            this.mergingFunctions[i] =
                    UpdateFunctionFactory.getUpdateFunction(mergingFunctions[i], oldEdgeProp, newEdgeProp);
            i++;
        }
        int updateFunctionsIndex = mergingFunctions.length;
        if (oldEdgeLabels != null) {
            this.mergingFunctions[updateFunctionsIndex++] = UpdateFunctionFactory.getUpdateFunction(
                    mergingStrategy.labelMergingStrategy,
                    (oldEdgeLabels),
                    (newEdgeLabels));
        }
        if (oldEdgeKeyMapping != null && mergingStrategy.keepEdgeKeys()) {
            // Each call takes the next value of the shared atomic counter, so concurrent calls
            // never receive the same key from it.
            this.mergingFunctions[updateFunctionsIndex] =
                    ((newId, oldId) -> newEdgeKeyMapping.setKey(startFreeIds.getAndIncrement(), newId));
        }
    }

    public static AtomicLong getStartOfFreeIds(
            EdgeKeyMapping oldEdgeKeyMapping,
            EdgeKeyMapping newEdgeKeyMapping,
            EdgeStrategy edgeStrategy) {
        if (oldEdgeKeyMapping.isIdentityKeyMapping() || !edgeStrategy.keepEdgeKeys()) {
            return null;
        }

        // Example: an old max key of 99 gives 100 as the first free key; with 10 old keys and 7
        // new ones, 3 more keys must fit below Long.MAX_VALUE or the call throws.
        long startFreeIds = ((EdgeKeyMappingImpl) oldEdgeKeyMapping).getMaxKey() + 1;
        if (Long.MAX_VALUE - startFreeIds < oldEdgeKeyMapping.getKeyCount() - newEdgeKeyMapping.getKeyCount()) {
            throw new IllegalStateException(ErrorMessages.getMessage("CANNOT_KEEP_EDGEKEYMAPPING"));
        }
        return new AtomicLong(startFreeIds);
    }

    @Override
    public final long update(long newId, long pickedId, long oldId) {
        for (UpdateFunctionFactory.UpdateFunction updateFunction : mergingFunctions) {
            updateFunction.update(newId, oldId);
        }

        // -1 means no edge is picked, because the values are already merged into newId.
        return -1L;
    }

    @Override
    public final long init(long newId, long oldId) {
        setValues(newId, oldId);
        return -1L;
    }

    @Override
    public final void completePrevious(long newId, long oldId) {
        // nothing to do here.
    }
}
