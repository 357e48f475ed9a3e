package oracle.pgx.runtime.mutation;

import java.util.Collections;
import java.util.Map;

import oracle.pgx.common.mutations.EdgeStrategy;
import oracle.pgx.common.mutations.MergingStrategy;
import oracle.pgx.common.mutations.PickByEdgeId;
import oracle.pgx.common.mutations.PickByProperty;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.EdgeKeyMappingImpl;
import oracle.pgx.runtime.IdentityEdgeKeyMapping;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

import org.apache.commons.lang3.NotImplementedException;

/**
 * A generic base class for mutators.
 *
 * A mutator transforms a source graph into a target graph and carries the vertex/edge
 * properties and labels over to the result.
 * {@code
 * MutationResult result = mut.mutate();
 * }
 *
 * @param <SG>
 *  the type of the original graph
 * @param <TG>
 *  the type of the mutated graph
 */
public abstract class Mutator<SG extends GmGraph, TG extends GmGraph> implements AutoCloseable {

    protected final TG target;
    protected final SG source;

    /**
     * Whether a VertexMapping must be created or not.
     */
    protected final boolean createVertexMapping;

    /**
     * Whether an EdgeMapping must be created or not.
     */
    protected final boolean createEdgeMapping;

    private final DataStructureFactory dataStructureFactory;

    private final EdgeStrategy edgeStrategy;

    /**
     * Mappings from old node id to new node id. This will be initialized by the derived classes, if required.
     */
    protected int[] nodeOldIdToNewId;
    /**
     * Mappings from new node id to old node id. This will be initialized by the derived classes, if required.
     */
    protected int[] nodeNewIdToOldId;
    /**
     * Mappings from old edge id to new edge id. This will be initialized by the derived classes, if required.
     */
    protected LongArray edgeOldIdToNewId;
    /**
     * Mappings from new edge id to old edge id. This will be initialized by the derived classes, if required.
     */
    protected LongArray edgeNewIdToOldId;

    protected final PropertyMap oldVertexProps;
    protected final PropertyMap oldEdgeProps;

    /**
     * Label for each vertex
     */
    protected final GmSetProperty<String> oldVertexLabels;

    /**
     * Label/type for each edge
     */
    protected final GmStringProperty oldEdgeLabels;
    protected final EdgeKeyMapping oldEdgeKeyMapping;
    protected final VertexKeyMapping oldVertexKeyMapping;

    protected boolean doNotCloseVertexPropsAndLabels = false;
    protected boolean doNotCloseEdgePropsAndLabels = false;

    protected PropertyMap newVertexProps;
    protected PropertyMap newEdgeProps;

    protected GmStringProperty newEdgeLabels;
    protected GmSetProperty<String> newVertexLabels;
    protected VertexKeyMapping newVertexKeyMapping;

    protected EdgePropertyUpdater edgePropertyUpdater;

    protected boolean inPlace = false;

    private VertexPropertyUpdater vertexPropertyUpdater;

    private boolean allocatedVertexValues = false;
    private boolean allocatedEdgeValues = false;

    /**
     * Create a new mutator instance to transform a graph.
     *
     * @param dataStructureFactory factory used to create arrays for the new graph
     * @param target the graph receiving the mutated data
     * @param source the graph to mutate
     * @param vertexProps vertex properties, if the vertex ids are changed
     * @param edgeProps edge properties, if the edge ids are changed
     * @param vertexLabels vertex labels, if the vertex ids are changed
     * @param edgeLabels edge labels, if the edge ids are changed
     * @param edgeStrategy how to handle picking edges, if multi-edges are kept
     */
    public Mutator(
            DataStructureFactory dataStructureFactory,
            TG target,
            SG source,
            PropertyMap vertexProps,
            PropertyMap edgeProps,
            GmSetProperty<String> vertexLabels,
            GmStringProperty edgeLabels,
            EdgeStrategy edgeStrategy
    ) {
        this.dataStructureFactory = dataStructureFactory;
        this.target = target;
        this.source = source;
        // A null map becomes an empty one so later iteration over values never sees null. The
        // mapping flags below still read the original arguments, where null and empty both count
        // as no properties.
        this.oldVertexProps = vertexProps == null ? new PropertyMap() : vertexProps;
        this.oldEdgeProps = edgeProps == null ? new PropertyMap() : edgeProps;
        this.oldVertexLabels = vertexLabels;
        this.oldEdgeLabels = edgeLabels;
        this.edgeStrategy = edgeStrategy;

        // Creating mapping
        this.createVertexMapping = needsVertexMapping(source, vertexProps, vertexLabels);
        this.createEdgeMapping = needsEdgeMapping(source, edgeProps, edgeLabels);
        this.oldEdgeKeyMapping = source.getEdgeKeyMapping();
        this.oldVertexKeyMapping = source.getVertexKeyMapping();
    }

    /**
     * A vertex mapping is needed if there are properties to carry, the source keys are not
     * identity, or any label property exists, even an empty one. Without any of these,
     * updateVertexValues returns at once.
     */
    private static boolean needsVertexMapping(GmGraph g, PropertyMap vertexProps, GmSetProperty<String> vertexLabels) {
        return ((vertexProps != null) && !vertexProps.isEmpty()) || !g.isIdentityVertexKeyMapping() ||
                vertexLabels != null;
    }

    /**
     * Same rule as for vertices: properties, non-identity edge keys or an edge label property each
     * force an edge mapping.
     */
    private static boolean needsEdgeMapping(GmGraph g, PropertyMap edgeProps, GmStringProperty edgeLabel) {
        return ((edgeProps != null) && !edgeProps.isEmpty()) || !g.isIdentityEdgeKeyMapping() || edgeLabel != null;
    }

    /**
     * @param edgeState state of an edge in a mutator, either a new index or -1 if marked as deleted (in a filter of the given edge until the filter is "applied")
     * @return true if ignored
     */
    public static boolean ignore(byte edgeState) {
        // Any negative state counts as ignored, not just -1.
        return edgeState <= -1;
    }

    /**
     * Check if an edge is a multi-edge to the previous edge.
     * This methods assumes that the node arrays are sorted by destination vertex.
     *
     * @param dest destination vertex of the current edge
     * @param lastDest destination vertex of the previous visited edge
     * @return true, if the given edge is a multi-edge
     */
    static boolean isMultiEdge(int dest, int lastDest) {
        // Only consecutive duplicates are found, so edges of a vertex must be sorted by
        // destination. Pass -1 as lastDest for the first edge.
        return dest == lastDest;
    }

    static boolean isSelfEdge(int src, int dest) {
        return src == dest;
    }

    protected final DataStructureFactory getDataStructureFactory() {
        return dataStructureFactory;
    }

    /**
     * @return the mutated graph
     */
    public MutationResult<TG> mutate() {
        // Caches are recomputed before doMutate because, in place, closeProperties may release the
        // source's labels.
        if (inPlace) {
            // making sure to recompute source graph's labels stats/caches before they are potentially closed
            source.invalidateCaches();
        }
        doMutate();
        // The result holds only the new* fields. Old values that were reused as new ones are
        // protected from this close by the doNotClose flags.
        close();

        return new MutationResult<>(target, newVertexProps, newEdgeProps, newVertexLabels, newEdgeLabels);
    }

    /**
     * Closes all resources which are not used anymore.
     */
    @Override
    public void close() {
        AutoCloseableHelper.closeAll(new MemoryResource[]{edgeNewIdToOldId, edgeOldIdToNewId});
        closeProperties();
    }

    /**
     * Closes (i.e. release the underlying array) property values and labels which are
     * actually overwritten by this mutator.
     * Note that this method does not close property maps themselves.
     */
    protected void closeProperties() {
        // Old values are released only in place; otherwise the source still uses them. Only the
        // reallocated side is closed. Its key mapping is closed even when the doNotClose flag
        // keeps the properties and labels.
        if (inPlace) {
            if (allocatedEdgeValues) {
                if (!doNotCloseEdgePropsAndLabels) {
                    AutoCloseableHelper.closeAll(new Iterable[]{oldEdgeProps.values(),
                            Collections.singleton(oldEdgeLabels)});
                }
                AutoCloseableHelper.closeAll(new MemoryResource[]{oldEdgeKeyMapping});
            }
            if (allocatedVertexValues) {
                if (!doNotCloseVertexPropsAndLabels) {
                    AutoCloseableHelper.closeAll(new Iterable[]{oldVertexProps.values(),
                            Collections.singleton(oldVertexLabels)});
                }
                AutoCloseableHelper.closeAll(new MemoryResource[]{oldVertexKeyMapping});
            }
        }
    }

    /**
     * Method that implements the logic of the mutate() method
     */
    protected abstract void doMutate();

    protected void allocateProperties(long edgeCount, int vertexCount) {
        allocateEdgeProperties(edgeCount);
        allocateVertexProperties(vertexCount);
    }

    protected void allocateVertexProperties(final int vertexCount) {
        // A second call is a no-op, so arrays already allocated by a subclass are not replaced.
        if (allocatedVertexValues) {
            return;
        }
        allocatedVertexValues = true;
        newVertexProps = new PropertyMap(oldVertexProps.size());
        allocateNewProperties(getDataStructureFactory(), oldVertexProps, newVertexProps, vertexCount);

        // An identity source needs no target key mapping. Otherwise a mapping sized vertexCount is
        // installed in the target right away.
        if (!source.isIdentityVertexKeyMapping()) {
            newVertexKeyMapping = VertexKeyMapping
                    .createVertexKeyMapping(dataStructureFactory, vertexCount, source.getVertexKeyType());
            target.overrideVertexKeyMapping(newVertexKeyMapping);
        }

        // The raw cast assumes the factory returns a set property for the labels' type.
        newVertexLabels = oldVertexLabels != null ?
                (GmSetProperty) JavaPropertyFactory.allocatePropertyForSize(getDataStructureFactory(),
                        oldVertexLabels.getType(), vertexCount) :
                null;

        vertexPropertyUpdater = new VertexPropertyUpdater(this);
    }

    /**
     * Creates new properties, with the same name and a new array of same type.
     *
     * @param dataStructureFactory  data structure factory to ultimately allocate new prop
     * @param oldProps              old props whose prop names are the names of the new props to create
     * @param newProps              map for the new props
     * @param entityCount           the number of vertices/edges of the graph; bound for the newly created arrays.
     */
    private static void allocateNewProperties(DataStructureFactory dataStructureFactory,
            Map<String, GmProperty<?>> oldProps,
            Map<String, GmProperty<?>> newProps,
            long entityCount) {

        oldProps.forEach((propName, oldProp) -> {
            GmProperty newProp;

            // Null entries are kept under the same name, so the new map has the same key set as
            // the old one.
            if (oldProp != null) {
                newProp = JavaPropertyFactory
                        .allocatePropertyForSize(dataStructureFactory, oldProp.getType(), entityCount);
            } else {
                newProp = null;
            }

            newProps.put(propName, newProp);
        });
    }

    protected void allocateEdgeProperties(long edgeCount) {
        if (allocatedEdgeValues) {
            return;
        }

        allocatedEdgeValues = true;

        newEdgeProps = new PropertyMap(oldEdgeProps.size());
        allocateNewProperties(getDataStructureFactory(), oldEdgeProps, newEdgeProps, edgeCount);

        newEdgeLabels =
                oldEdgeLabels != null ? (GmStringProperty) JavaPropertyFactory
                        .allocatePropertyForSize(getDataStructureFactory(), oldEdgeLabels.getType(), edgeCount) : null;

        // If edge keys are kept, the target gets a fresh (uninitialized) edge key mapping
        if (!source.isIdentityEdgeKeyMapping() && (edgeStrategy == null || edgeStrategy.keepEdgeKeys())) {
            target.overrideEdgeKeyMapping(
                    new EdgeKeyMappingImpl(dataStructureFactory.allocateLongArray(edgeCount, Initialize.NO_INIT)));
        } else if (inPlace) {
            // in place the old key mapping is closed after the mutation, so the edges lose their keys
            target.overrideEdgeKeyMapping(new IdentityEdgeKeyMapping(target));
        }

        edgePropertyUpdater = initEdgePropertyUpdater();
    }

    private EdgePropertyUpdater initEdgePropertyUpdater() {
        // With no strategy, edge values are never picked or merged.
        if (edgeStrategy == null) {
            return new NOPUpdater(this);
        }
        switch (edgeStrategy.strategyType) {
        // KEEP_ALL and PICK_ANY share the same picker.
        case KEEP_ALL:
            return new EdgePickerAny(this);
        case PICK_ANY:
            return new EdgePickerAny(this);
        case PICK_BY_EDGE_ID:
            return new EdgePickerById((PickByEdgeId) edgeStrategy, this);
        case PICK_BY_PROPERTY:
            return new EdgePickerByProperty((PickByProperty) edgeStrategy, this);
        case MERGE:
            // Merging is given a first free id derived from both the source and target key
            // mappings.
            return new EdgePropertyMerger((MergingStrategy) edgeStrategy,
                    EdgePropertyMerger.getStartOfFreeIds(source.getEdgeKeyMapping(), target.getEdgeKeyMapping(),
                            edgeStrategy), this);
        default:
            // An unknown strategy type fails here, during allocateEdgeProperties.
            throw new NotImplementedException("EdgeStrategy not implemented");
        }
    }

    private void copyVertexValues(int numVertices) {
        if (inPlace) {
            // In place, the old arrays become the result. Freshly allocated new values are closed
            // unless they are the same objects as the old ones.
            if (newVertexProps != null && newVertexProps != oldVertexProps) {
                AutoCloseableHelper.closeAll(newVertexProps.values());
            }
            if (newVertexLabels != oldVertexLabels) {
                AutoCloseableHelper.closeAll(new MemoryResource[]{newVertexLabels});
            }
            // we need to do-not close the old properties otherwise they would be
            // released in 'closeProperties()' method
            doNotCloseVertexPropsAndLabels = true;
            newVertexLabels = oldVertexLabels;
            newVertexProps = new PropertyMap(oldVertexProps);
        } else {
            // Allocate/Copy old properties
            allocateVertexProperties(numVertices);
            // Out of place with unchanged ids, values are copied one to one for numVertices
            // entries.
            vertexPropertyUpdater.copyValues(numVertices);
        }
    }

    protected void updateVertexValues(int numVertices) {

        if (!createVertexMapping) {
            return;
        }
        // Neither id map set means vertex ids are unchanged, so values are copied instead of
        // remapped.
        if (nodeNewIdToOldId == null && nodeOldIdToNewId == null) {
            copyVertexValues(numVertices);
            freezeVertexLabels();
            return;
        }
        // Allocate only if a subclass has not already done so with its own count.
        if (!allocatedVertexValues) {
            allocateVertexProperties(numVertices);
        }
        // If both maps are set, new-to-old wins.
        if (nodeNewIdToOldId != null) {
            vertexPropertyUpdater.remapNewToOld(nodeNewIdToOldId);
        } else {
            vertexPropertyUpdater.remapOldToNew(nodeOldIdToNewId);
        }

        freezeVertexLabels();
    }

    private void freezeVertexLabels() {
        if (newVertexLabels != null) {
            // optimize may return a different object; the result must use the returned one.
            newVertexLabels = newVertexLabels.optimize();
        }
    }

    protected void updateEdgeValues() {
        if (!createEdgeMapping) {
            return;
        }
        // Unlike vertices, nothing is allocated here. allocateEdgeProperties must have run
        // already, since only it sets edgePropertyUpdater.
        if (edgeNewIdToOldId == null && edgeOldIdToNewId == null) {
            copyEdgeValues();
            return;
        }
        if (edgeNewIdToOldId != null) {
            edgePropertyUpdater.remapNewToOld(edgeNewIdToOldId);
        } else {
            edgePropertyUpdater.remapOldToNew(edgeOldIdToNewId);
        }

    }

    /**
     * Out of place, values are copied for source.numEdges() entries, one to one.
     */
    protected void copyEdgeValues() {
        if (inPlace) {
            if (newEdgeProps != null && newEdgeProps != oldEdgeProps) {
                AutoCloseableHelper.closeAll(newEdgeProps.values());
            }
            if (newEdgeLabels != oldEdgeLabels) {
                AutoCloseableHelper.closeAll(new MemoryResource[]{newEdgeLabels});
            }

            doNotCloseEdgePropsAndLabels = true;
            newEdgeProps = new PropertyMap(oldEdgeProps);
            newEdgeLabels = oldEdgeLabels;

        } else {
            // Copy old properties
            edgePropertyUpdater.copyValues(source.numEdges());
        }
    }

}
