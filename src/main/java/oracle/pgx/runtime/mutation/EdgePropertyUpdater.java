/*
 * Base for per-edge value handling during a mutation: it takes the old and new edge properties,
 * labels and key mappings from the mutator and builds one update function per item, each copying a
 * value from an old edge id to a new one. Subclasses decide through init, update and
 * completePrevious how edges that land on one new edge are combined. setValues applies every
 * function to one edge, while the remap and copy methods apply them all in parallel over an id
 * range.
 */
package oracle.pgx.runtime.mutation;

import java.util.Map;

import oracle.pgx.common.types.Edge;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.UpdateFunctionFactory;
import oracle.pgx.runtime.util.arrays.LongArray;

public abstract class EdgePropertyUpdater {
    protected final PropertyMap oldEdgeProps;
    protected final GmStringProperty oldEdgeLabels;
    private final PropertyMap newEdgeProps;
    protected final GmStringProperty newEdgeLabels;
    protected final EdgeKeyMapping oldEdgeKeyMapping;
    protected final EdgeKeyMapping newEdgeKeyMapping;
    /**
     * Slots 0 to oldEdgeProps.size()-1 hold one function per property in map iteration order, then
     * the key function if the new mapping is not identity, and the label function always sits in
     * the last slot.
     */
    private final UpdateFunctionFactory.UpdateFunction[] updateFunctions;

    EdgePropertyUpdater(Mutator<?, ?> mutator) {
        this.oldEdgeProps = mutator.oldEdgeProps;
        this.oldEdgeLabels = mutator.oldEdgeLabels;

        this.newEdgeProps = mutator.newEdgeProps;
        this.newEdgeLabels = mutator.newEdgeLabels;
        this.oldEdgeKeyMapping = mutator.oldEdgeKeyMapping;
        this.newEdgeKeyMapping = mutator.target.getEdgeKeyMapping();
        // Example: 3 properties, labels present and a non-identity new key mapping give 5 slots,
        // with the key function at index 3 and labels at index 4.
        int numUpdaters = 0;
        numUpdaters += oldEdgeProps.size();
        numUpdaters += oldEdgeLabels != null ? 1 : 0;
        if (!newEdgeKeyMapping.isIdentityKeyMapping()) {
            numUpdaters++;
        }
        this.updateFunctions = new UpdateFunctionFactory.UpdateFunction[numUpdaters];
        initUpdateFunctions();
    }

    private final void initUpdateFunctions() {
        int i = 0;
        for (Map.Entry<String, GmProperty<?>> oldEdgePropEntry : oldEdgeProps.entrySet()) {
            String propName = oldEdgePropEntry.getKey();
            GmProperty<?> oldEdgeProp = oldEdgeProps.get(propName);
            GmProperty<?> newEdgeProp = newEdgeProps.get(propName);
            updateFunctions[i] = UpdateFunctionFactory.getUpdateFunction(oldEdgeProp, newEdgeProp);
            i++;
        }

        if (!newEdgeKeyMapping.isIdentityKeyMapping()) {
            updateFunctions[oldEdgeProps.size()] =
                    UpdateFunctionFactory.getUpdateFunction(oldEdgeKeyMapping, newEdgeKeyMapping);
        }

        if (oldEdgeLabels != null) {
            updateFunctions[updateFunctions.length - 1] =
                    UpdateFunctionFactory.getUpdateFunction(oldEdgeLabels, newEdgeLabels);
        }
    }

    /**
     * Starts a new edge from old edge oldId and returns the initial picked id; pickers return
     * oldId, while the merger copies values and returns -1.
     */
    public abstract long init(long newId, long oldId);

    public abstract long update(long newId, long pickedId, long oldId);

    /**
     * Lets subclasses write deferred values onto newId; pickers copy the picked edge here, and the
     * merger does nothing.
     */
    public abstract void completePrevious(long newId, long oldId);

    protected final void setValues(long newId, long oldId) {
        for (UpdateFunctionFactory.UpdateFunction updateFunction : updateFunctions) {
            updateFunction.update(newId, oldId);
        }
    }

    /**
     * Splits the old id range into parallel segments; old ids whose mapped new id is not a valid
     * edge are skipped, so no value is written for them.
     */
    final void remapOldToNew(LongArray edgeOldIdToNewId) {
        Parallel.foreach(new ThreadPool.ForEachLong(edgeOldIdToNewId.length()) {
            @Override
            public void doSegment(long from, long to) throws InterruptedException {
                for (UpdateFunctionFactory.UpdateFunction updateFunction : updateFunctions) {
                    for (long oldId = from; oldId < to; oldId++) {
                        if (Edge.isValidEdge(edgeOldIdToNewId.get(oldId))) {
                            updateFunction.update(edgeOldIdToNewId.get(oldId), oldId);
                        }
                    }
                }
            }
        });
    }

    /**
     * Each new id in range takes its values from the old id stored for it; no validity check is
     * made, so every entry is passed to the functions as is.
     */
    final void remapNewToOld(LongArray edgeNewIdToOldId) {
        Parallel.foreach(new ThreadPool.ForEachLong(edgeNewIdToOldId.length()) {
            @Override
            public void doSegment(long from, long to) throws InterruptedException {
                for (UpdateFunctionFactory.UpdateFunction updateFunction : updateFunctions) {
                    for (long newId = from; newId < to; newId++) {
                        updateFunction.update(newId, edgeNewIdToOldId.get(newId));
                    }
                }
            }
        });
    }

    /**
     * Copies ids 0 to numEdges-1 onto the same ids, for when old and new edge ids coincide.
     */
    final void copyValues(long numEdges) {
        Parallel.foreach(new ThreadPool.ForEachLong(numEdges) {
            @Override
            public void doSegment(long from, long to) throws InterruptedException {
                for (UpdateFunctionFactory.UpdateFunction updateFunction : updateFunctions) {
                    for (long id = from; id < to; ++id) {
                        updateFunction.update(id, id);
                    }
                }
            }
        });
    }
}
