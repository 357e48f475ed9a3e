package oracle.pgx.runtime.mutation;

import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.filter.evaluation.subgraph.SubgraphFilter;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.bitset.IntBitSet;

/**
 * Mutation for creating bipartite subgraphs based on the {@code isLeft} attribute.
 *
 * @param <G>
 *          type of underlying {@link GmGraph} instance (directed or undirected)
 */
public final class BipartiteSubgraph<G extends GmGraph> extends Subgraph<G> {

    /**
     * Keeps only edges that run from a left vertex to a vertex that is not left; prepareFilter
     * supplies the isLeft flags this expression reads.
     */
    private static final EdgeFilter FILTER_EXPRESSION = new EdgeFilter("SRC.isLeft and not DST.isLeft");
    private final VertexSet leftSet;

    BipartiteSubgraph(
            DataStructureFactory dataStructureFactory,
            G source,
            VertexSet leftSet,
            PropertyMap vertexProps,
            PropertyMap edgeProps,
            GmSetProperty<String> vertexLabels,
            GmStringProperty edgeLabels) {
        // The filter is passed as null here because it depends on leftSet, which is only set after
        // the super call; prepareFilter builds it later.
        super(dataStructureFactory, source, null, vertexProps, edgeProps, vertexLabels, edgeLabels);
        this.leftSet = leftSet;
    }

    /**
     * Creates a {@code BipartiteSubgraph} based on a vertex set. All vertices not included in the vertex set are
     * considered right vertices.
     *
     * @param dataStructureFactory
     *      factory to create data structures
     * @param g
     *      graph to use for filtering
     * @param leftSet
     *      set of left vertices
     * @param vertexProps
     *      vertex property context
     * @param edgeProps
     *      edge property context
     * @param vertexLabels
     *      vertex label context
     * @param edgeLabels
     *      edge label context
     * @param <G>
     *      graph type
     * @return
     *      mutation result
     */
    public static <G extends GmGraph> MutationResult<G> fromLeftSet(
            DataStructureFactory dataStructureFactory,
            G g,
            VertexSet leftSet,
            PropertyMap vertexProps,
            PropertyMap edgeProps,
            GmSetProperty<String> vertexLabels,
            GmStringProperty edgeLabels) {

        // The creator is closed when mutate returns or throws, so its resources are released
        // either way.
        try (BipartiteSubgraph<G> creator = new BipartiteSubgraph<>(
                dataStructureFactory,
                g,
                leftSet,
                vertexProps,
                edgeProps,
                vertexLabels,
                edgeLabels)) {
            return creator.mutate();
        }
    }

    @Override
    protected void prepareFilter() {
        // One flag per vertex id, indexed directly by the ids yielded by leftSet, so every id in
        // leftSet must be below numNodes.
        boolean[] isLeft = new boolean[source.numNodes()];
        VertexIterator it = ((VertexCollection) leftSet).iterator();
        while (it.hasNext()) {
            isLeft[it.nextVertex()] = true;
        }

        // The directedness of the source is passed along so the filter can treat edge direction to
        // match the graph.
        this.filter = SubgraphFilter.createForBipartiteSubgraph(FILTER_EXPRESSION, isLeft, source.isDirected());
    }

    @Override
    protected void afterFilter() {
        // Left vertices are kept even when no edge survives the filter, so isolated left vertices
        // still appear in the result.
        IntBitSet keepNode = result.getKeepVertex();
        VertexIterator it = ((VertexCollection) leftSet).iterator();
        while (it.hasNext()) {
            int n = it.nextVertex();
            keepNode.set(n);
        }
    }
}
