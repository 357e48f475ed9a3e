package oracle.pgx.runtime.delta.update;

import java.util.Collection;
import java.util.List;

import oracle.pgx.common.types.ChangeType;
import oracle.pgx.common.util.PairIterators;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.delta.changeset.ChangeSetAction;
import oracle.pgx.runtime.property.GmProperty;

/**
 * To be used by {@link ChangeSetUpdate} implementations. Note that a {@link GraphConfig} is required when a
 * {@link ChangeSetUpdate} instance is created using the {@link ChangeSetUpdateFactory}. Therefore,
 * the {@link PropertyConfigExtractor} is used internally.
 *
 *
 */
class ChangeSetUpdateCorrectness {


    /**
     * Checks every single action, not only the changeset-level flag, so each entry is verified on
     * its own.
     */
    private static <K, T extends ChangeSetAction<K, T>> void assertActionMoifyOnly(Collection<T> actions) {
        for (T change : actions) {
            if (change.getChangeType() != ChangeType.MODIFY) {
                throw new IllegalArgumentException("change " + change.toString() + " is not Modify only!");
            }
        }
    }

    /**
     * Check if this changeset contains only modifications (to existing entities).
     *
     * @param changeSet The changeset this method operates on.
     */
    static void assertIsModifyOnly(ChangeSet changeSet) {
        // Checks the changeset's own flag first, then each vertex and edge action.
        if (!changeSet.isModifyOnly()) {
            throw new IllegalArgumentException("ChangeSet " + changeSet.toString() + " is not Modify Only!");
        }
        assertActionMoifyOnly(changeSet.getVertexChanges());
        assertActionMoifyOnly(changeSet.getEdgeChanges());
    }

    /**
     * Asserts that all property types of the list of changes match the given types.
     *
     * @param sourceVertexProps   list of existing vertex properties
     * @param vertexPropsConfig list of vertex property configs that need to match the existing properties
     */
    static void assertPropertyTypesAlign(List<GmProperty<?>> sourceVertexProps, List<GraphPropertyConfig> vertexPropsConfig) {

        // Compares the lists by position, so both must be in the same property order; the returned
        // property config lists have no defined order.
        PairIterators.forEachPairIndexed(sourceVertexProps, vertexPropsConfig, (i, gmProperty, graphPropertyConfig) -> {
            // Type objects are compared by identity, so an exact type match is required and no
            // widening is allowed.
            if (gmProperty.getType() != graphPropertyConfig.getType())
                throw new IllegalArgumentException("property "
                        + graphPropertyConfig.getName() + " @ " + i
                        +" mismatching type. Configured: " + graphPropertyConfig.getType()
                        + " Actual: " + gmProperty.getType());
        });

    }


}
