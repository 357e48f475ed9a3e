/*
 * Reverses every edge of a graph by swapping its forward and reverse CSR arrays, then rewires edge
 * ids, properties and labels to match. transpose picks the target, which is the graph itself in
 * place and a copy otherwise. It then either runs the full mutate or, for an edgeless graph whose
 * properties are kept, only copies property values. doMutate depends on order: edgeNewIdToOldId
 * and the edge values are built from the old e_rev2idx table before reBuildRev2Idx replaces that
 * table with its inverse, and edge label mapping reads the rebuilt table.
 */
package oracle.pgx.runtime.mutation;

import java.util.Map;

import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.util.StopWatch;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Transposes (reverses) all edges of a given {@link GmGraph}.
 * If the strategy is in-place, no copy of the graph is created prior to transposal.
 * Otherwise a copy of the graph is created prior to transposal.
 * @param <G> type of source and target graph.
 */
public class Transposer<G extends GmGraph> extends MutatorHelper<G, G> {
    /**
     * Kept for doMutate, which reads the edge-label mapping settings from it.
     */
    private final MutationStrategy mutationStrategy;

    private Transposer(
            DataStructureFactory dataStructureFactory,
            G source,
            G target,
            MutationStrategy mutationStrategy,
            PropertyMap vertexProps,
            PropertyMap edgeProps,
            GmSetProperty<String> vertexLabels,
            GmStringProperty edgeLabels) {
        // When the strategy removes edge labels, null is passed in their place, so the superclass
        // never receives them.
        super(dataStructureFactory, target, source, vertexProps, edgeProps, vertexLabels,
                mutationStrategy.isEdgeLabelRemoved() ? null : edgeLabels, mutationStrategy.getEdgeStrategy(), false);

        this.inPlace = mutationStrategy.isInPlace();
        this.mutationStrategy = mutationStrategy;
        // Maps each new edge position to its old edge id; updateEdgeMapping fills it, with one
        // entry per source edge.
        this.edgeNewIdToOldId = getDataStructureFactory().allocateLongArray(source.numEdges(), Initialize.NO_INIT);

        // In place, the new maps are the given ones, so values are rewritten inside the caller's
        // maps instead of fresh copies.
        if (inPlace) {
            newVertexProps = vertexProps;
            newVertexLabels = vertexLabels;
            newEdgeLabels = edgeLabels;
            newEdgeProps = edgeProps;
        }
    }

    public static <G extends GmGraph> MutationResult<G> transpose(
            DataStructureFactory dataStructureFactory,
            G g,
            MutationStrategy mutationStrategy,
            PropertyMap vertexProps,
            PropertyMap edgeProps,
            GmSetProperty<String> vertexLabels,
            GmStringProperty edgeLabels) {
        // Out of place, a copy of g becomes the target and g stays the source, so reads from
        // source see the untouched layout.
        G target = mutationStrategy.isInPlace() ? g : (G) g.copy(dataStructureFactory, false, false);


        // The full mutation runs when there are edges to reverse or when the strategy removes
        // properties.
        if(g.numEdges() != 0 || mutationStrategy.isRemovingProperties()) {
            try (Transposer<G> transposer = new Transposer<>(dataStructureFactory, g, target, mutationStrategy, vertexProps, edgeProps, vertexLabels,
                    edgeLabels)) {
                return transposer.mutate();
            }
        }
        // no edges to transpose: only the properties are carried over
        else {
            try (Transposer<G> transposer = new Transposer<>(dataStructureFactory, g, target, mutationStrategy, vertexProps, edgeProps, vertexLabels,
                    edgeLabels)) {

                // In place, the given maps already form the result; otherwise fresh maps are
                // allocated and filled with the unchanged values.
                if(!transposer.inPlace){
                    transposer.allocateProperties(g.numEdges(), g.numNodes());
                    transposer.updateEdgeValues();
                    transposer.updateVertexValues(g.numNodes());
                }

                return new MutationResult<>(transposer.target,
                    transposer.newVertexProps,
                    transposer.newEdgeProps,
                    transposer.newVertexLabels,
                    transposer.newEdgeLabels);

            }
        }
    }

    @Override
    protected void doMutate() {

        final StopWatch stopWatch = StopWatch.startVerboseWatch("transposer");
        if (inPlace) {
            // In place, only edge properties need new storage because edges are reordered; vertex
            // ids do not change, so the vertex maps are reused.
            allocateEdgeProperties(source.numEdges());
        } else {
            allocateProperties(source.numEdges(), source.numNodes());
        }

        stopWatch.split("create temporary objects");

        // Swapping forward and reverse arrays turns every out-edge into an in-edge without moving
        // any entry.
        swapArrays();
        stopWatch.split("transposing structure");

        // Must run before reBuildRev2Idx, because it reads the old e_rev2idx, which in place is
        // the target's own table.
        updateEdgeMapping();
        updateEdgeValues();
        updateVertexValues(source.numNodes());
        stopWatch.split("re-ordering edges");

        reBuildRev2Idx();
        stopWatch.split("calculate reverse");

        // Runs only when the strategy asks for label mapping and old labels exist.
        if (mutationStrategy.isEdgeLabelMapping() && oldEdgeLabels != null) {
            mapNewEdgelabels(mutationStrategy.getEdgeLabelMapping());
            stopWatch.split("mapping new edge labels");
        }

        stopWatch.stop();
    }

    /**
     * New forward position n is old reverse position n, so its old edge id is the old
     * reverse-to-forward mapping at n.
     */
    private void updateEdgeMapping() {
        Parallel.foreach(new ThreadPool.ForEachLong(target.numEdges()) {
            @Override
            @LoopName("RearrangeEdgeMapping")
            public void doSegment(long from, long to) {
                for (long n = from; n < to; n++) {
                    edgeNewIdToOldId.set(n, source.e_rev2idx(n));
                }
            }
        });
    }

    /**
     * Labels found in the map are replaced and all others are copied unchanged. Old edge n writes
     * to target.e_rev2idx(n), its position under the rebuilt table.
     */
    private void mapNewEdgelabels(Map<String, String> edgeMap) {

        Parallel.foreach(new ThreadPool.ForEachLong(oldEdgeLabels.size()) {
            @Override
            @LoopName("mappingNewEdgeLabels")
            public void doSegment(long from, long to) {
                for (long n = from; n < to; n++) {
                    String labelKey = (String) oldEdgeLabels.GET(n);
                    if (edgeMap.keySet().contains(labelKey)) {
                        newEdgeLabels.SET(target.e_rev2idx(n), edgeMap.get(labelKey));
                    } else {
                        newEdgeLabels.SET(target.e_rev2idx(n), labelKey);
                    }

                }
            }
        });
    }

    /**
     * overrideGraphData receives the old reverse arrays as the forward ones and the old forward
     * arrays as the reverse ones.
     */
    private void swapArrays() {
        LongArray begin = target.getBegin();
        LongArray rBegin = target.getRBegin();
        IntArray nodeIdx = target.getNodeIdx();
        IntArray rNodeIdx = target.getRNodeIdx();

        target.overrideGraphData(rBegin, begin, rNodeIdx, nodeIdx);
    }

    /**
     * Inverts the old table: if old reverse position n pointed to forward edge e, the new table
     * maps e back to n; for example old[4] = 9 gives new[9] = 4. A separate array is needed
     * because the old table is still being read while the new one is written.
     */
    private void reBuildRev2Idx() {
        final LongArray newRev2IdxMap = target.getArrayFactory().allocateLongArray(target.getERev2Idx().length());
        Parallel.foreach(new ThreadPool.ForEachLong(target.getERev2Idx().length()) {
            @Override
            @LoopName("RearrangeEdgeMapping")
            public void doSegment(long from, long to) {
                for (long n = from; n < to; n++) {
                    newRev2IdxMap.set(source.e_rev2idx(n), n);
                }
            }
        });

        target.overrideERev2Idx(newRev2IdxMap);
    }

}
