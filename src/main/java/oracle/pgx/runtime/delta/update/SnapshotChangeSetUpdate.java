/*
 * Builds a new graph snapshot by applying a change set of vertex and edge additions, removals and
 * modifications to a source graph and its labels and properties. The work runs in a temporary
 * vertex id space: source vertices keep ids 0 to numNodes-1, added vertices take the ids after
 * them, and removed vertices keep their slot until a dense mapping drops them. Edge changes are
 * counted per source vertex, turned into prefix offsets and merged into a widened begin array.
 * Iterators then write target edges, edge keys, labels and properties, and vertex ids are remapped
 * last. The update fields are filled as updateGraph runs, so each instance serves one updateGraph
 * call.
 */
package oracle.pgx.runtime.delta.update;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgx.common.types.ChangeType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphLoadingConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.delta.changeset.ChangeSetAction;
import oracle.pgx.runtime.delta.changeset.EdgeChangeSetAction;
import oracle.pgx.runtime.delta.changeset.LabelChangeAction;
import oracle.pgx.runtime.delta.changeset.VertexChangeSetAction;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.StringVariableSetProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.impl.JavaLongArray;
import oracle.pgx.runtime.vertexkeymapping.IntVertexKeyMappingImpl;
import oracle.pgx.runtime.vertexkeymapping.LongVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.StringVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-update state in mutable fields (target property maps, per-vertex change arrays,
 * targetNumVertices, size), which updateGraph fills step by step; applyChangeSet creates and
 * closes a fresh instance for each change set.
 */
public final class SnapshotChangeSetUpdate implements ChangeSetUpdate {

    private static final Logger LOG = LoggerFactory.getLogger(SnapshotChangeSetUpdate.class);

    /**
     * Only the properties named in the config are carried over; source properties missing from
     * these lists are not copied into the target.
     */
    private final GraphConfig graphConfig;
    private final List<GraphPropertyConfig> vertexPropsConfig;
    private final List<GraphPropertyConfig> edgePropsConfig;

    /**
     * Source topology whose begin array, key mappings, vertex count and edge lists the update
     * reads; it is not modified.
     */
    private final GmGraph source;
    private final GmGraphWithProperties sourceWithProperties;
    private final PropertyMap sourceVertexProps;
    private final PropertyMap sourceEdgeProps;
    private final GmStringProperty sourceEdgeLabel;

    /**
     * Assigned by updateGraph and null before it, so createGraphWithProperties only returns a
     * complete result after updateGraph has filled them.
     */
    private PropertyMap targetVertexProps;
    private PropertyMap targetEdgeProps;
    private GmStringProperty targetEdgeLabel;

    private final DataStructureFactory dataStructureFactory;

    private final ChangeSet changeSet;

    // auxiliary variables for the actual update operation
    private int targetNumVertices;
    /**
     * Indexed by temporary vertex id; a null entry means no property updates for that vertex, so
     * getPropValue falls back to the source value or the default.
     */
    private Map<String, Object>[] nodePropChanges;
    /**
     * May be null, in which case createVertexLabel returns null and the target has no vertex
     * labels either.
     */
    private final GmSetProperty<String> sourceVertexLabel;
    private GmSetProperty<String> targetVertexLabel;
    /**
     * Indexed by temporary vertex id like nodePropChanges; a null entry leaves the vertex's labels
     * as copied from the source or empty for a new vertex.
     */
    private Collection<LabelChangeAction>[] nodesLabelChanges;
    /**
     * Estimated memory of the update in bytes; stays 0 until updateGraph has run calculateSize.
     */
    private long size = 0;

    /**
     * Validation happens here so that a graph without a vertex key mapping or with mismatched
     * property types is rejected before any target array is allocated.
     */
    public SnapshotChangeSetUpdate(DataStructureFactory dataStructureFactory, GmGraphWithProperties sourceWithProperties, GraphConfig graphConfig, ChangeSet changeSet) {
        this.graphConfig = graphConfig;
        vertexPropsConfig = graphConfig.getVertexProps();
        edgePropsConfig = graphConfig.getEdgeProps();

        this.sourceWithProperties = sourceWithProperties;
        source = sourceWithProperties.getGraph();
        // Change actions address vertices by key, so an identity vertex mapping cannot be used and
        // the update is refused outright.
        if (source.isIdentityVertexKeyMapping()) {
            throw new UnsupportedOperationException(ErrorMessages.getMessage("NODE_KEY_MAPPING_NEEDED_FOR_DELTA_UPDATE", GraphLoadingConfig.Field.CREATE_VERTEX_ID_MAPPING, GraphLoadingConfig.Field.CREATE_VERTEX_ID_INDEX));
        }
        // Only a warning for edges: createEdgeKeyMapping returns null in this case and the target
        // graph gets no explicit edge key mapping.
        if (source.isIdentityEdgeKeyMapping()) {
            LOG.warn("edge key mapping not defined for graph. Will use default mapping");
        }
        this.dataStructureFactory = dataStructureFactory;
        // Wrapping the named properties in a PropertyMap gives name lookup for both the alignment
        // check and the later per-property copy.
        sourceVertexProps = new PropertyMap(sourceWithProperties.getVertexPropertiesWithNames());
        sourceVertexLabel = sourceWithProperties.getVertexLabels();
        // Throws IllegalArgumentException if a configured vertex property is absent from the
        // source or has a different type.
        assertPropertyTypesAlign(sourceVertexProps, vertexPropsConfig);
        sourceEdgeProps = new PropertyMap(sourceWithProperties.getEdgePropertiesWithNames());
        sourceEdgeLabel = sourceWithProperties.getEdgeLabel();
        assertPropertyTypesAlign(sourceEdgeProps, edgePropsConfig);
        this.changeSet = changeSet;
    }

    /**
     * Uses the source graph's own array factory for every target array.
     */
    public static GmGraphWithProperties applyChangeSet(GmGraphWithProperties source, GraphConfig graphConfig, ChangeSet changeSet) {
        return applyChangeSet(source.getGraph().getArrayFactory(), source, graphConfig, changeSet);
    }

    public static GmGraphWithProperties applyChangeSet(DataStructureFactory dataStructureFactory, GmGraphWithProperties source, GraphConfig graphConfig, ChangeSet changeSet) {
        // With no changes the source is copied directly, so none of the constructor checks (key
        // mapping, property alignment) are applied on this path.
        if (changeSet.getTotalChanges() == 0) {
            return source.copy(dataStructureFactory);
        }
        // The try-with-resources block closes the update even if updateGraph throws.
        try (SnapshotChangeSetUpdate update = new SnapshotChangeSetUpdate(dataStructureFactory, source, graphConfig, changeSet)) {
            return update.updateGraph();
        }
    }

    /**
     * Checks each configured property by name and exact type against the source map; the first
     * mismatch throws, and extra source properties not in the config are not checked.
     */
    private static void assertPropertyTypesAlign(Map<String, GmProperty<?>> sourceProps, List<GraphPropertyConfig> propsConfig) {
        for(GraphPropertyConfig graphPropertyConfig : propsConfig) {
            String propName = graphPropertyConfig.getName();
            if (!sourceProps.containsKey(propName)) {
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage("PROPERTY_NOT_FOUND", graphPropertyConfig.getName(), "being updated"));
            }
            GmProperty<?> gmProperty = sourceProps.get(propName);
            if (gmProperty.getType() != graphPropertyConfig.getType()) {
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage("UNEXPECTED_PROPERTY_TYPE", propName, gmProperty.getType(), graphPropertyConfig.getType()));

            }
        }
    }

    /**
     * Reads the target fields filled by updateGraph; called before that it would wrap null labels
     * and properties.
     */
    public GmGraphWithProperties createGraphWithProperties(GmGraph targetGraph) {
        return new GmGraphWithProperties(
                targetGraph,
                targetVertexLabel,
                targetEdgeLabel,
                targetVertexProps,
                targetEdgeProps
        );
    }

    /**
     * Example: a source with 5 vertices, 2 added and 1 removed gives tmpNumVertices 7 and
     * targetNumVertices 6; arrays are built for 7 slots and compacted to 6 by the mapping. The
     * step order matters: offsets need the sorted edge changes, mergeEdges needs tmpBegin, and
     * edge ids are remapped only after the edges are merged in temporary ids.
     */
    @Override
    public GmGraphWithProperties updateGraph() {
        // allocate memory for "unmodified" and "added" vertices only
        // "removed" vertex ids will be remapped back to "unmodified" ones later when we create the target arrays
        int tmpNumVertices = countChangedVertices();

        // Also fills nodePropChanges and nodesLabelChanges as a side effect, which
        // createVertexLabel and updateVertexProperties read later.
        VertexKeyMapping tmpVertexKeyMapping =
                createVertexKeyMappingWithNewVertices(tmpNumVertices);

        // sanity checks
        assertValidEdgeChanges(tmpVertexKeyMapping);

        // process changes
        SortedEdgeChanges sortedEdgeChanges = processEdgeChanges(tmpVertexKeyMapping);

        // prepare target arrays
        EdgeChangeOffsets edgeChangeOffsets = calculateDeltaOffsetsForNodeIdx(tmpNumVertices, sortedEdgeChanges);
        // After this call the edgeChangeOffsets counters hold exclusive prefix sums rather than
        // per-vertex counts, which the edge iterators use as write offsets.
        long[] tmpBegin = mergeDeltaOffsetsWithBegin(tmpNumVertices, edgeChangeOffsets);

        // Removed vertices are only flagged here; their slots stay in every temporary array until
        // the dense mapping skips them.
        boolean[] removedVerticesFlags = getRemovedVertices(tmpNumVertices);
        // mapping back from tmp array indexing with [0..tmpNumVertices] to target array indexing with
        // [0..targetNumVertices]  without holes
        BoundedRangeMapper tmpToTargetVertexMapping =
                getMappingFromTmpToTargetVertices(tmpBegin, removedVerticesFlags);
        // Written in temporary vertex ids, because the iterator positions edges using tmpBegin,
        // which is indexed by temporary id.
        IntArray targetNodeIdx = mergeEdges(sortedEdgeChanges, tmpBegin, edgeChangeOffsets);
        // Built from tmpBegin before the edge list is remapped; both use the same compaction, so
        // offsets and edge ids stay consistent.
        long[] targetBegin = createTargetBeginArray(tmpBegin, tmpToTargetVertexMapping);
        VertexKeyMapping targetVertexKeyMapping = createTargetVertexKeyMapping(tmpVertexKeyMapping,
                tmpToTargetVertexMapping);
        // Rewrites the edge list in place, so the returned array is the same one mergeEdges
        // allocated.
        targetNodeIdx = remapVertexIdsInEdgeList(targetNodeIdx, tmpToTargetVertexMapping);
        // Null when the source uses an identity edge key mapping.
        LongArray targetEdgeKeyMapping = createEdgeKeyMapping(sortedEdgeChanges, tmpBegin, edgeChangeOffsets);

        // Vertex labels and properties are indexed by target id through the dense mapping, while
        // edge labels and properties below use the per-edge offsets from tmpBegin and
        // edgeChangeOffsets.
        targetVertexLabel = createVertexLabel(tmpToTargetVertexMapping);
        targetVertexProps = updateVertexProperties(tmpToTargetVertexMapping);
        targetEdgeLabel = createEdgeLabel(sortedEdgeChanges, tmpBegin, edgeChangeOffsets);
        targetEdgeProps = updateEdgeProperties(sortedEdgeChanges, tmpBegin, edgeChangeOffsets);

        // we can already get the size of the update, since the only thing missing is the target graph -
        // create it and collect the rest.
        size = calculateSize(tmpVertexKeyMapping,
                sortedEdgeChanges,
                edgeChangeOffsets,
                tmpBegin,
                removedVerticesFlags,
                tmpToTargetVertexMapping);

        // tmpVertexKeyMapping not needed anymore as we already created a new targetVertexKeyMapping
        AutoCloseableHelper.closeAll(new MemoryResource[]{tmpVertexKeyMapping});

        // Create target graph
        GmGraph targetGraph =
                createTargetGraph(
                        targetBegin,
                        targetNodeIdx,
                        targetVertexKeyMapping,
                        targetEdgeKeyMapping
                );
        // Wraps the new topology together with the target labels and properties assigned above.
        return createGraphWithProperties(targetGraph);
    }

    /**
     * Adds up the temporary structures of the update: reference arrays count as length times
     * reference size, the boolean flags as one byte each, and the last term counts one long per
     * target edge.
     */
    private long calculateSize(
            VertexKeyMapping tmpVertexKeyMapping,
            SortedEdgeChanges sortedEdgeChanges,
            EdgeChangeOffsets edgeChangeOffsets,
            long[] tmpBegin,
            boolean[] removedVerticesFlags,
            BoundedRangeMapper tmpToTargetVertexMapping
    ) {
        // Local total; the caller stores it in the size field.
        long size = 0;

        // tmpNodePropChanges
        size += nodePropChanges.length * UnsafeUtils.SIZE_OF_Reference;
        // tmpNodeLabelChanges
        size += nodesLabelChanges.length * UnsafeUtils.SIZE_OF_Reference;
        // tmpVertexKeyMapping
        size += tmpVertexKeyMapping.getSizeInBytes();
        // sortedEdgeChanges
        size += sortedEdgeChanges.getSizeInBytes();
        // edgeChangeOffsets
        size += edgeChangeOffsets.getSizeInBytes();
        // tmpBegin
        size += tmpBegin.length * UnsafeUtils.SIZE_OF_Long;
        // removedVerticesFlags
        size += removedVerticesFlags.length;
        // tmpToTargetVertexMapping
        size += tmpToTargetVertexMapping.getSizeInBytes();
        // targetEdge{Src|Dst}
        size += sortedEdgeChanges.getTargetNumEdges() * UnsafeUtils.SIZE_OF_Long;

        return size;
    }

    /**
     * Example: 10 source vertices with 3 ADD and 2 REMOVE actions give targetNumVertices 11 and
     * return 13, since removed slots are kept until compaction. MODIFY actions do not change
     * either count.
     */
    private int countChangedVertices() {
        int addedVertices = 0;
        int removedVertices = 0;
        for (VertexChangeSetAction action : changeSet.getVertexChanges()) {
            if (action.getChangeType() == ChangeType.ADD) {
                ++addedVertices;
            } else if (action.getChangeType() == ChangeType.REMOVE) {
                ++removedVertices;
            }
        }
        // Side effect: stores the final vertex count used to size the dense mapping and every
        // per-vertex target array.
        targetNumVertices = (int) source.numNodes() + addedVertices - removedVertices;
        return (int) source.numNodes() + addedVertices;
    }

    /**
     * Allocates one empty property per config entry, each sized for numElements, using the
     * update's data structure factory; values are filled by the callers.
     */
    private PropertyMap allocateProperties(List<GraphPropertyConfig> propertyConfigs,
                                               long numElements) {
        PropertyMap targetProps = new PropertyMap(propertyConfigs.size());
        for (GraphPropertyConfig propConfig : propertyConfigs) {
            targetProps.put(propConfig.getName(),
                    JavaPropertyFactory.allocatePropertyForSize(dataStructureFactory, propConfig.getType(), numElements));
        }
        return targetProps;
    }

    /**
     * Assigns consecutive target ids to kept slots in order. Example: flags [false, true, false,
     * false] map tmp 0 to 0, tmp 2 to 1 and tmp 3 to 2, leaving tmp 1 unmapped.
     */
    private BoundedRangeMapper getMappingFromTmpToTargetVertices(long[] tmpBegin, boolean[] removedVerticesFlags) {
        int tmpNumVertices = tmpBegin.length - 1;
        BoundedRangeMapper boundedRangeMapper = new BoundedRangeMapper(tmpNumVertices, targetNumVertices);
        int sourceIdx = 0;
        int destIdx = 0;
        for (; sourceIdx < tmpNumVertices; ++sourceIdx) {
            if (!removedVerticesFlags[sourceIdx]) {
                boundedRangeMapper.set(sourceIdx, destIdx);
                ++destIdx;
            }
        }
        // destIdx only matches targetNumVertices when each REMOVE action flagged a distinct slot,
        // so that the count from countChangedVertices agrees with the flags.
        assert sourceIdx == tmpNumVertices;
        assert destIdx == targetNumVertices;
        return boundedRangeMapper;
    }

    /**
     * For each target vertex, takes the begin offset of its temporary slot, so begin values of
     * removed slots are left out of the target array.
     */
    private long[] createTargetBeginArray(long[] tmpBegin, BoundedRangeMapper tmpToTargetMapping) {
        long[] targetBegin = new long[tmpToTargetMapping.getToRange() + 1];
        for (int i = 0; i < tmpToTargetMapping.getToRange(); i++) {
            targetBegin[i] = tmpBegin[tmpToTargetMapping.getKeyForValue(i)];
        }
        // The closing entry is the total edge count taken from the end of tmpBegin, giving the
        // usual numNodes + 1 begin layout.
        targetBegin[tmpToTargetMapping.getToRange()] = tmpBegin[tmpToTargetMapping.getFromRange()];
        assert tmpToTargetMapping.getToRange() == targetNumVertices;
        assert tmpToTargetMapping.getFromRange() == tmpBegin.length - 1;
        return targetBegin;
    }

    /**
     * Looks up removed keys in the source mapping; the temporary mapping is a copy of the source
     * range, so the source id equals the temporary slot.
     */
    private boolean[] getRemovedVertices(int tmpNumVertices) {
        boolean[] removedVerticesFlags = new boolean[tmpNumVertices];
        for (VertexChangeSetAction action : changeSet.getVertexChanges()) {
            if (action.getChangeType() == ChangeType.REMOVE) {
                // Indexes the flag array with this id, so the removed key is expected to resolve
                // to an existing source vertex.
                int nodeId = source.vertexKeyToId(action.getVertexKey());
                removedVerticesFlags[nodeId] = true;
            }
        }
        return removedVerticesFlags;
    }

    /**
     * Dispatches on the key type so that keys are copied with their native type; any type other
     * than INTEGER or LONG goes to the string mapping.
     */
    private VertexKeyMapping createTargetVertexKeyMapping(VertexKeyMapping tmpVertexKeyMapping,
                                                          BoundedRangeMapper tmpToTargetMapping) {
        IdType type = tmpVertexKeyMapping.getType();
        switch (type) {
            case INTEGER:
                return createTargetKeyMapping((IntVertexKeyMappingImpl) tmpVertexKeyMapping, tmpToTargetMapping);
            case LONG:
                return createTargetKeyMapping((LongVertexKeyMapping) tmpVertexKeyMapping, tmpToTargetMapping);
            default:
                return createTargetKeyMapping((StringVertexKeyMapping) tmpVertexKeyMapping, tmpToTargetMapping);
        }
    }

    /**
     * Walks target ids in order, finds each one's temporary id, reads its key and maps that key to
     * the dense target id; removed vertices are never visited, so their keys disappear.
     */
    private IntVertexKeyMappingImpl createTargetKeyMapping(
            IntVertexKeyMappingImpl intKeyMapping, BoundedRangeMapper tmpToTargetMapping
    ) {
        IntVertexKeyMappingImpl targetVertexKeyMapping = new IntVertexKeyMappingImpl(dataStructureFactory, targetNumVertices);
        for (int id = 0; id < tmpToTargetMapping.getToRange(); ++id) {
            int key = intKeyMapping.idToIntKey(tmpToTargetMapping.getKeyForValue(id));
            targetVertexKeyMapping.addMapping(key, id);
        }
        return targetVertexKeyMapping;
    }

    private LongVertexKeyMapping createTargetKeyMapping(
            LongVertexKeyMapping longKeyMapping, BoundedRangeMapper tmpToTargetMapping
    ) {
        LongVertexKeyMapping targetVertexKeyMapping = new LongVertexKeyMapping(dataStructureFactory, targetNumVertices);
        for (int id = 0; id < tmpToTargetMapping.getToRange(); ++id) {
            long key = longKeyMapping.idToLongKey(tmpToTargetMapping.getKeyForValue(id));
            targetVertexKeyMapping.addMapping(key, id);
        }
        return targetVertexKeyMapping;
    }

    private StringVertexKeyMapping createTargetKeyMapping(
            StringVertexKeyMapping objectKeyMapping, BoundedRangeMapper tmpToTargetMapping
    ) {
        StringVertexKeyMapping targetVertexKeyMapping = new StringVertexKeyMapping(dataStructureFactory, targetNumVertices);
        for (int id = 0; id < tmpToTargetMapping.getToRange(); ++id) {
            Object key = objectKeyMapping.idToKey(tmpToTargetMapping.getKeyForValue(id));
            targetVertexKeyMapping.addMapping(key, id);
        }
        return targetVertexKeyMapping;
    }

    /**
     * Remap all vertex ids in edge list from tmp ids to dense target ids.
     *
     * @param targetNodeIdx final edges list in tmp vertex ids.
     * @param tmpToTargetMapping mapping from tmp vertex ids (from 0 to tmpNumVertices) to target vertex ids
     *                          (from 0 to targetNumVertices, no holes).
     * @return Edge list with all vertex ids remapped to target vertex ids.
     */
    private IntArray remapVertexIdsInEdgeList(IntArray targetNodeIdx, BoundedRangeMapper tmpToTargetMapping) {
        // Each index is read and written by exactly one segment, so the in-place rewrite needs no
        // synchronization.
        Parallel.foreach(new ThreadPool.ForEachLong(targetNodeIdx.length()) {
            @Override
            public void doSegment(long from, long to) throws InterruptedException {
                for (long i = from; i < to; i += 1) {
                    int denseId = tmpToTargetMapping.getValueForKey(targetNodeIdx.get(i));
                    targetNodeIdx.set(i, denseId);
                }
            }
        });
        return targetNodeIdx;
    }

    /**
     * Installs the forward arrays and key mappings first, then builds the reverse edges from the
     * finished forward topology.
     */
    private GmGraph createTargetGraph(
            long[] finalBegin,
            IntArray newNodeIdx,
            VertexKeyMapping targetVertexKeyMapping,
            LongArray targetEdgeKeyMapping
    ) {
        GmGraph target = new GmGraph(dataStructureFactory);
        target.overrideGraphData(finalBegin, newNodeIdx);
        target.overrideVertexKeyMapping(targetVertexKeyMapping);
        // A null edge key mapping (identity edge keys in the source) leaves the target without an
        // explicit edge key mapping.
        if (targetEdgeKeyMapping != null) {
            target.createEdgeKeyMapping(targetEdgeKeyMapping);
        }
        target.overrideSemiSorted(true);
        target.makeReverseEdges();
        return target;
    }

    /**
     * Create vertex key mapping from ids of the original vertices and the newly added vertices.
     *
     * Side effect: When this method is called nodePropChanges and nodesLabelChanges will
     * be filled while we traverse the list of vertex changes
     *
     * @param tmpNumVertices number of original vertices plus added vertices
     * @return key mapping
     */
    @SuppressWarnings("unchecked")
    private VertexKeyMapping createVertexKeyMappingWithNewVertices(int tmpNumVertices) {
        // Both arrays span temporary ids, covering source vertices and added ones alike.
        nodePropChanges = new Map[tmpNumVertices];
        nodesLabelChanges = new Collection[tmpNumVertices];
        // The copy is sized for tmpNumVertices so that added vertex keys can be mapped without
        // growing.
        VertexKeyMapping tmpKeyMapping = source.getVertexKeyMapping().copyRange(dataStructureFactory, tmpNumVertices);
        // New vertices get ids right after the source ids, in the order their ADD actions appear.
        int currentVertexId = (int) source.numNodes();
        for (VertexChangeSetAction action : changeSet.getVertexChanges()) {
            if (action.getChangeType() == ChangeType.ADD) {
                nodePropChanges[currentVertexId] = action.getPropertyUpdates();
                nodesLabelChanges[currentVertexId] = action.getLabelChanges();
                tmpKeyMapping.addMapping(action.getVertexKey(), currentVertexId);
                ++currentVertexId;
            } else if (action.getChangeType() == ChangeType.MODIFY) {
                int vertexFromId = tmpKeyMapping.keyToIntId(action.getVertexKey());
                int vertexToId = tmpKeyMapping.keyToIntId(action.getVertexKey());

                nodesLabelChanges[vertexFromId] = action.getLabelChanges();
                nodePropChanges[vertexToId] = action.getPropertyUpdates();
            }
        }
        // Holds because countChangedVertices counted the same ADD actions that advanced
        // currentVertexId.
        assert currentVertexId == tmpNumVertices;
        return tmpKeyMapping;
    }

    /**
     * Builds one label set per target vertex: the source set (or an empty one) with that vertex's
     * label changes applied in order.
     */
    private GmSetProperty<String> createVertexLabel(BoundedRangeMapper tmpToTargetVertexMapping) {
        if (sourceVertexLabel == null) {
            return null;
        }
        StringVariableSetProperty targetVertexLabelTmp = (StringVariableSetProperty) JavaPropertyFactory.allocatePropertyForSize(dataStructureFactory,
                PropertyType.RO_STRING_SET,
                targetNumVertices);

        for (int targetIdx = 0; targetIdx < tmpToTargetVertexMapping.getToRange(); targetIdx++) {
            int tmpIdx = tmpToTargetVertexMapping.getKeyForValue(targetIdx);
            Collection<LabelChangeAction> nodeLabelChanges = nodesLabelChanges[tmpIdx];
            Set<String> o;
            // Only source vertices with a stored label entry start from their old labels; added
            // vertices and vertices beyond the source label range start empty.
            if (tmpIdx < source.numNodes() && tmpIdx < sourceVertexLabel.size()) {
                // The set is changed in place by mergeVertexLabel, so the source's set is copied
                // first.
                o = new ObjectLinkedOpenHashSet<>(sourceVertexLabel.GET(tmpIdx));
            } else {
                o = new ObjectLinkedOpenHashSet<>();
            }

            assert o != null;
            if (nodeLabelChanges != null) {
                for (LabelChangeAction labelChange : nodeLabelChanges) {
                    // Changes are applied in the order the change set lists them, so a REMOVE
                    // after an ADD of the same label leaves it absent.
                    mergeVertexLabel(labelChange, o);
                }
            }
            targetVertexLabelTmp.SET(targetIdx, o);
        }
        // The result of optimize() is what becomes the target label property, not the temporary
        // set property.
        return targetVertexLabelTmp.optimize();
    }

    /**
     * The assertions require that an ADD really inserts a new label and a REMOVE really deletes an
     * existing one; with assertions disabled a duplicate add or a missing remove is ignored.
     * Change types other than ADD and REMOVE throw.
     */
    private static void mergeVertexLabel(LabelChangeAction labelChange, Set<String> newVertexLabelSet) {
        boolean result;
        switch (labelChange.getChangeType()) {
            case ADD:
                result = newVertexLabelSet.add(labelChange.getLabel());
                assert result;
                break;
            case REMOVE:
                result = newVertexLabelSet.remove(labelChange.getLabel());
                assert result;
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * For each configured property and each target vertex, picks the value from the vertex's
     * changes, the source or the default, then parses it into the property type.
     */
    private PropertyMap updateVertexProperties(BoundedRangeMapper tmpToTargetVertexMapping) {
        PropertyMap targetVertexProps = allocateProperties(vertexPropsConfig,
                tmpToTargetVertexMapping.getToRange());
        for (GraphPropertyConfig propertyConfig : vertexPropsConfig) {
            String propertyName = propertyConfig.getName();
            GmProperty sourceProp = sourceVertexProps.get(propertyName);
            GmProperty targetProp = targetVertexProps.get(propertyName);
            assert sourceProp.getType() == targetProp.getType() :
                    sourceProp.getType() + " != " + targetProp.getType();
            assert tmpToTargetVertexMapping.getToRange() == targetProp.size();
            // One parser per property, since parsing depends on that property's config.
            PgxObjectParser objectParser = new PgxObjectParser(propertyConfig, graphConfig);
            for (int targetIdx = 0; targetIdx < tmpToTargetVertexMapping.getToRange(); targetIdx++) {
                // The temporary id indexes both nodePropChanges and the source property, because
                // source vertices keep their ids in the temporary space.
                int sourceIdx = tmpToTargetVertexMapping.getKeyForValue(targetIdx);
                Object propValue = getPropValue(
                        nodePropChanges[sourceIdx],
                        propertyConfig,
                        sourceProp,
                        sourceIdx,
                        (int) source.numNodes());
                // Values coming from a change set, the source or the default all pass through the
                // same parser before being stored.
                targetProp.SET(targetIdx, objectParser.parseWithoutException(propValue));
            }
        }

        return targetVertexProps;
    }

    /**
     * Precedence: a change for this property wins, then the source value for a source vertex, then
     * the default. Example: a source vertex whose change map has no entry for "age" keeps its old
     * value, while an added vertex without one gets the parsed default.
     */
    private Object getPropValue(Map<String, Object> propertyChange,
                                GraphPropertyConfig propertyConfig,
                                GmProperty sourceProp,
                                int sourceIdx,
                                int sourceNumNodes) {
        String propName = propertyConfig.getName();
        Object defaultValue = propertyConfig.getParsedDefaultValue();
        if (propertyChange != null && propertyChange.containsKey(propName)) {
            // this vertex changes the value of this property
            Object lookupValue = propertyChange.get(propName);
            // we will parse the object later, so we just convert the default value marker to the default value here
            if (lookupValue == ChangeSetAction.DEFAULT_VALUE_MARKER) {
                return defaultValue;
            } else {
                return lookupValue;
            }
        } else if (sourceIdx < sourceNumNodes) {
            // this vertex was already in the old graph,
            // so the value is not new, just take the old value
            if (sourceIdx < sourceProp.size()) {
                return sourceProp.GET(sourceIdx);
            } else {
                return defaultValue;
            }
        } else {
            // this vertex was not in the old graph, so we need to set the default value
            return defaultValue;
        }
    }

    /**
     * Sorts and classifies the edge changes against both the source graph and the temporary key
     * mapping, so edges may refer to added vertices.
     */
    private SortedEdgeChanges processEdgeChanges(VertexKeyMapping tmpVertexKeyMapping) {
        SortedEdgeChanges sortedEdgeChanges = new SortedEdgeChanges(source, tmpVertexKeyMapping);
        sortedEdgeChanges.process(changeSet.getEdgeChanges());
        return sortedEdgeChanges;
    }

    /**
     * Counts added, removed and updated edges per source vertex in temporary ids. Atomic
     * increments are needed because edges from the same vertex can fall into different parallel
     * segments.
     */
    private EdgeChangeOffsets calculateDeltaOffsetsForNodeIdx(final int tmpNumVertices, final SortedEdgeChanges sortedEdgeChanges) {
        final EdgeChangeOffsets edgeChangeOffsets = new EdgeChangeOffsets(tmpNumVertices);

        Parallel.foreach(new ThreadPool.ForEachInt(sortedEdgeChanges.getNumEdgesAdded()) {
            @Override
            @LoopName("countAddedEdges")
            public void doSegment(int from, int to) throws InterruptedException {
                for (int i = from; i < to; i++) {
                    UnsafeUtils.atomicFetchAndAdd(edgeChangeOffsets.getSumsAdded(),
                            sortedEdgeChanges.getAddedEdges().get(i).getFrom(),
                            1);
                }
            }
        });

        Parallel.foreach(new ThreadPool.ForEachInt(sortedEdgeChanges.getNumEdgesRemoved()) {
            @Override
            @LoopName("countRemovedEdges")
            public void doSegment(int from, int to) throws InterruptedException {
                for (int i = from; i < to; i++) {
                    UnsafeUtils.atomicFetchAndAdd(edgeChangeOffsets.getSumsRemoved(),
                            sortedEdgeChanges.getRemovedEdges().get(i).getFrom(),
                            1);
                }
            }
        });

        Parallel.foreach(new ThreadPool.ForEachInt(sortedEdgeChanges.getNumEdgesUpdated()) {
            @Override
            @LoopName("countUpdatedEdges")
            public void doSegment(int from, int to) throws InterruptedException {
                for (int i = from; i < to; i++) {
                    UnsafeUtils.atomicFetchAndAdd(edgeChangeOffsets.getSumsUpdated(),
                            sortedEdgeChanges.getUpdatedEdges().get(i).getFrom(),
                            1);
                }
            }
        });

        return edgeChangeOffsets;
    }

    /**
     * Turns the per-vertex counters into exclusive prefix sums in place and shifts each begin
     * offset by the net edges added before that vertex. Example: begin [0,2,3], one added vertex,
     * added counts [1,0,1], removed [0,1,0] give tmpBegin [0,3,3,4].
     */
    private long[] mergeDeltaOffsetsWithBegin(int tmpNumVertices, EdgeChangeOffsets edgeChangeOffsets) {
        // We allocate tmpNumVertices + 1 elements for the begin array to get a tmp begin array which
        // also covers the newly added vertex ids. Remember that new vertex ids could be greater than
        // numNodes() of the source graph and thus we need a bigger array than the source begin array.
        long[] tmpBegin = new long[tmpNumVertices + 1];

        LongArray begin = source.getBegin();
        // Copies at most numNodes + 1 entries; the rest of tmpBegin covers added vertices and is
        // filled below.
        ArrayUtils.arrayCopyParallel(begin, 0, new JavaLongArray(tmpBegin), 0, Math.min(tmpBegin.length, begin.length()));

        // If the source graph is empty, make sure the leading elements of tmpBegin are 0.
        if (source.numNodes() == 0) {
            // Zeroes the leading entries regardless of what the copy wrote when the source has no
            // vertices.
            Arrays.fill(tmpBegin, 0, tmpNumVertices, 0);
        }

        // The entries after the old numNodes() element are not covered by the copy above, so they
        // are filled with the value of the old last element.
        Arrays.fill(tmpBegin, (int) source.numNodes() + 1, tmpNumVertices + 1, tmpBegin[(int) source.numNodes()]);

        // Merge delta counters with tmp begin
        int sumAdded = 0;
        int sumRemoved = 0;
        int sumUpdated = 0;
        // The old sums are kept because each counter slot is overwritten with the sum of all
        // preceding vertices, which is where that vertex's changes start.
        for (int i = 0; i < tmpNumVertices; ++i) {
            int oldSumAdded = sumAdded;
            int oldSumRemoved = sumRemoved;
            int oldSumModified = sumUpdated;
            sumAdded += edgeChangeOffsets.getSumsAdded(i);
            edgeChangeOffsets.setSumsAdded(i, oldSumAdded);
            sumRemoved += edgeChangeOffsets.getSumsRemoved(i);
            edgeChangeOffsets.setSumsRemoved(i, oldSumRemoved);
            sumUpdated += edgeChangeOffsets.getSumsUpdated(i);
            edgeChangeOffsets.setSumsUpdated(i, oldSumModified);

            // shift the begin offset by all edges added/removed for the preceding vertices
            long resultingNumEdges = tmpBegin[i] + oldSumAdded - oldSumRemoved;

            // A negative value would mean more edges removed before this vertex than existed,
            // which the change processing is expected to prevent.
            assert resultingNumEdges >= 0;
            tmpBegin[i] = resultingNumEdges;
        }

        // The closing entry becomes the new total edge count.
        tmpBegin[tmpNumVertices] = tmpBegin[tmpNumVertices] + sumAdded - sumRemoved;
        // The totals stored at index tmpNumVertices close the offset arrays, so each vertex's
        // change range is read as [offset[i], offset[i+1]).
        edgeChangeOffsets.setSumsAdded(tmpNumVertices, sumAdded);
        edgeChangeOffsets.setSumsRemoved(tmpNumVertices, sumRemoved);
        edgeChangeOffsets.setSumsUpdated(tmpNumVertices, sumUpdated);
        return tmpBegin;
    }

    /**
     * Allocates exactly targetNumEdges destination slots; the iterator fills them with destination
     * ids in temporary numbering, using tmpBegin and the change offsets as write positions.
     */
    private IntArray mergeEdges(SortedEdgeChanges sortedEdgeChanges,
                                long[] tmpBegin,
                                EdgeChangeOffsets edgeChangeOffsets) {
        IntArray targetNodeIdx = dataStructureFactory.allocateIntArray(sortedEdgeChanges.getTargetNumEdges());
        EdgeTopologyIterator edgeTopologyIterator = new EdgeTopologyIterator(
                source,
                tmpBegin,
                edgeChangeOffsets,
                sortedEdgeChanges,
                targetNodeIdx
        );
        edgeTopologyIterator.process();
        return targetNodeIdx;
    }

    /**
     * Returns null for an identity edge key mapping, which createTargetGraph takes as a signal to
     * install no edge key mapping.
     */
    private LongArray createEdgeKeyMapping(SortedEdgeChanges sortedEdgeChanges, long[] tmpBegin, EdgeChangeOffsets edgeChangeOffsets) {
        if (source.isIdentityEdgeKeyMapping()) {
            return null;
        } else {
            LongArray newEdgeKeyMapping = dataStructureFactory.allocateLongArray(sortedEdgeChanges.getTargetNumEdges());
            EdgeKeyMappingIterator edgeKeyMappingIterator = new EdgeKeyMappingIterator(
                    source,
                    tmpBegin,
                    edgeChangeOffsets,
                    sortedEdgeChanges,
                    newEdgeKeyMapping
            );
            edgeKeyMappingIterator.process();
            return newEdgeKeyMapping;
        }
    }

    /**
     * Edge labels are only carried over when the source has them; otherwise the target edge label
     * stays null.
     */
    private GmStringProperty createEdgeLabel(SortedEdgeChanges sortedEdgeChanges, long[] tmpBegin, EdgeChangeOffsets edgeChangeOffsets) {
        GmStringProperty targetEdgeLabel = null;
        if (sourceEdgeLabel != null) {
            targetEdgeLabel = (GmStringProperty) JavaPropertyFactory.allocatePropertyForSize(dataStructureFactory,
                    PropertyType.STRING,
                    sortedEdgeChanges.getTargetNumEdges());
            EdgeLabelIterator edgeLabelIterator = new EdgeLabelIterator(
                    source,
                    tmpBegin,
                    edgeChangeOffsets,
                    sortedEdgeChanges,
                    targetEdgeLabel,
                    sourceEdgeLabel
            );
            edgeLabelIterator.process();
        }
        return targetEdgeLabel;
    }

    /**
     * Runs one iterator pass per configured edge property, copying or updating values edge by edge
     * with the property's parsed default available for new values.
     */
    private PropertyMap updateEdgeProperties(SortedEdgeChanges sortedEdgeChanges, long[] tmpBegin, EdgeChangeOffsets edgeChangeOffsets) {
        PropertyMap targetEdgeProps = allocateProperties(edgePropsConfig,
                sortedEdgeChanges.getTargetNumEdges());
        for (GraphPropertyConfig propertyConfig : edgePropsConfig) {
            String propName = propertyConfig.getName();
            GmProperty sourceProp = sourceEdgeProps.get(propName);
            GmProperty targetProp = targetEdgeProps.get(propName);
            assert sourceProp.getType() == targetProp.getType() :
                    sourceProp.getType() + " != " + targetProp.getType();
            Object defaultVal = propertyConfig.getParsedDefaultValue();
            EdgePropertyIterator edgePropertyIterator =
                    new EdgePropertyIterator(source,
                            tmpBegin,
                            edgeChangeOffsets,
                            sortedEdgeChanges,
                            sourceProp,
                            targetProp,
                            graphConfig,
                            propertyConfig,
                            defaultVal);
            edgePropertyIterator.process();
        }

        return targetEdgeProps;
    }

    /**
     * An edge endpoint is valid if its key is in the source or among the added vertices; keys of
     * removed vertices are still in the temporary mapping and pass this check.
     */
    private void assertValidEdgeChanges(VertexKeyMapping tmpVertexKeyMapping) {
        for (EdgeChangeSetAction action : changeSet.getEdgeChanges()) {
            if (tmpVertexKeyMapping.keyToIntId(action.getSourceKey()) == -1 ||
                    tmpVertexKeyMapping.keyToIntId(action.getDestKey()) == -1) {
                // The temporary mapping is released before throwing because the close in
                // updateGraph is never reached on this path.
                AutoCloseableHelper.closeAll(new MemoryResource[]{tmpVertexKeyMapping});
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage("INVALID_EDGE_SOURCE_OR_DESTINATION",
                                action.getEdgeKey(),
                                action.getSourceKey(),
                                action.getDestKey()));

            }
        }
    }

    /**
     * The temporary key mapping is already closed inside updateGraph or before the validation
     * error, so there is nothing left to release.
     */
    @Override
    public void close() {
        // nothing to close
    }

    @Override
    public UpdateMethod getUpdateMethod() {
        return UpdateMethod.SNAPSHOT;
    }

    /**
     * Returns 0 until updateGraph has computed the estimate.
     */
    @Override
    public long getSizeInBytes() {
        return size;
    }
}
