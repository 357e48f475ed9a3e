package oracle.pgx.runtime.mutation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.UpdateFunctionFactory;

/**
 * Updates the vertex properties. This goes through the vertices of the old
 * graph data and copies all the properties to the new graph data. Properties
 * of removed vertices are removed and vertices get new ids.
 */
public class VertexPropertyUpdater {

    /**
     * These functions write to distinct vertex ids and are safe to run on disjoint ranges in
     * parallel.
     */
    private final List<UpdateFunctionFactory.UpdateFunction> parallelUpdateFunctions = new ArrayList<>();
    /**
     * The key mapping update runs on a single thread after the parallel pass.
     */
    private final List<UpdateFunctionFactory.UpdateFunction> sequentialUpdateFunctions = new ArrayList<>();

    VertexPropertyUpdater(Mutator<?, ?> mutator) {
        initUpdateFunctions(mutator);
    }

    private void initUpdateFunctions(Mutator<?, ?> mutator) {
        int i = 0;
        for (Map.Entry<String, GmProperty<?>> oldVertexPropEntry : mutator.oldVertexProps.entrySet()) {
            String propName = oldVertexPropEntry.getKey();
            GmProperty<?> oldVertexProp;
            GmProperty<?> newVertexProp;
            {
                oldVertexProp = mutator.oldVertexProps.get(propName);
                newVertexProp = mutator.newVertexProps.get(propName);
                parallelUpdateFunctions.add(UpdateFunctionFactory.getUpdateFunction(oldVertexProp, newVertexProp));
                i++;
            }
        }
        // An identity mapping needs no copy, since ids and keys coincide.
        if (!mutator.source.isIdentityVertexKeyMapping()) {
            sequentialUpdateFunctions.add(UpdateFunctionFactory.getUpdateFunction(mutator.oldVertexKeyMapping, mutator.newVertexKeyMapping));
        }
        if (mutator.oldVertexLabels != null) {
            parallelUpdateFunctions.add(UpdateFunctionFactory.getUpdateFunction(mutator.oldVertexLabels, mutator.newVertexLabels));
        }
    }

    /**
     * Copies all vertex properties from the old graph to the new graph where the vertex id gets mapped from the old to new id.
     *
     * @param nodeOldIdToNewId a mapping of old to new id, -1 for removed vertices. It is expected that this mapping has the length of the old vertex properties
     */
    final void remapOldToNew(int[] nodeOldIdToNewId) {
        Parallel.foreach(new ThreadPool.ForEachInt(nodeOldIdToNewId.length) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                updateOldRange(nodeOldIdToNewId, from, to, parallelUpdateFunctions);
            }
        });
        // Runs after the parallel pass has fully finished, over the whole id range at once.
        updateOldRange(nodeOldIdToNewId, 0, nodeOldIdToNewId.length, sequentialUpdateFunctions);
    }

    private void updateOldRange(int[] nodeOldIdToNewId, int from, int to, List<UpdateFunctionFactory.UpdateFunction> updateFunctions) {
        for (UpdateFunctionFactory.UpdateFunction updateFunction : updateFunctions) {
            for (int oldId = from; oldId < to; oldId++) {
                int newId = nodeOldIdToNewId[oldId];
                // Removed vertices map to -1 and get no value in the new graph.
                if (newId != -1) {
                    updateFunction.update(newId, oldId);
                }
            }
        }
    }

    /**
     * Copies all vertex properties from the old graph to the new graph where the vertex id gets mapped from the new to old id.
     *
     * @param nodeNewIdToOldId a mapping of new to old id. It is expected that this mapping has the length of the new vertex properties
     */
    final void remapNewToOld(int[] nodeNewIdToOldId) {
        Parallel.foreach(new ThreadPool.ForEachInt(nodeNewIdToOldId.length) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                updateNewRange(nodeNewIdToOldId, from, to, parallelUpdateFunctions);
            }
        });
        updateNewRange(nodeNewIdToOldId, 0, nodeNewIdToOldId.length, sequentialUpdateFunctions);
    }


    private void updateNewRange(int[] nodeNewIdToOldId, int from, int to, List<UpdateFunctionFactory.UpdateFunction> updateFunctions) {
        for (UpdateFunctionFactory.UpdateFunction updateFunction : updateFunctions) {
            for (int newId = from; newId < to; newId++) {
                // Every new id has an old source, so no removal check is needed in this direction.
                updateFunction.update(newId, nodeNewIdToOldId[newId]);
            }
        }
    }

    /**
     * Copies all vertex properties of the first numVertices vertices, keeping the vertex ids.
     */
    final void copyValues(int numVertices) {
        Parallel.foreach(new ThreadPool.ForEachInt(numVertices) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                copyRange(from, to, parallelUpdateFunctions);
            }
        });
        copyRange(0, numVertices, sequentialUpdateFunctions);
    }

    private void copyRange(int from, int to, List<UpdateFunctionFactory.UpdateFunction> updateFunctions) {
        for (UpdateFunctionFactory.UpdateFunction updateFunction : updateFunctions) {
            for (int id = from; id < to; id++) {
                updateFunction.update(id, id);
            }
        }
    }
}
