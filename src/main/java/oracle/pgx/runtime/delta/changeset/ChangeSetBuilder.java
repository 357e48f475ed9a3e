/*
 * Checks graph mutation requests against the graph plus the changes already recorded, and gathers
 * the accepted ones into one ChangeSet. create picks vertex and edge existence checks based on
 * whether the graph maps keys to ids by identity. The is*Existing helpers consult the pending
 * change set first and fall back to those checks only when no change is recorded for the key.
 * Mutators return the builder for chaining: adding something already present is ignored with a
 * debug log, while updating or removing something absent throws. build hands out the accumulated
 * set, and buildReverseChangeSet passes it with the graph and given property maps to
 * ChangeSetUtils.reverseChangeSet.
 */
package oracle.pgx.runtime.delta.changeset;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import oracle.pgx.common.types.ChangeType;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.property.PropertyMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeSetBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(ChangeSetBuilder.class);

    protected final GmGraph graph;
    private final ChangeSet changeSet;
    private final GraphConfig graphConfig;

    /**
     * Property names taken from the graph config; setting a vertex or edge property whose name is
     * not in the matching set is rejected.
     */
    private final Set<String> validVertexPropertyKeys;
    private final Set<String> validEdgePropertyKeys;
    /**
     * These two checks look only at the base graph; pending changes are consulted separately in
     * isVertexExisting and isEdgeExisting.
     */
    private final Predicate<Object> vertexKeyExistenceChecker;
    private final EdgeKeyPredicate edgeKeyExistenceChecker;

    private ChangeSetBuilder(GmGraph graph, GraphConfig graphConfig, Predicate<Object> vertexKeyExistenceChecker,
                             EdgeKeyPredicate edgeKeyExistenceChecker) {
        this.graph = graph;
        this.vertexKeyExistenceChecker = vertexKeyExistenceChecker;
        this.edgeKeyExistenceChecker = edgeKeyExistenceChecker;
        this.changeSet = new ChangeSet();
        this.graphConfig = graphConfig;
        this.validVertexPropertyKeys = getPropertyKeys(graphConfig.getVertexProps());
        this.validEdgePropertyKeys = getPropertyKeys(graphConfig.getEdgeProps());
    }

    private static Set<String> getPropertyKeys(Iterable<GraphPropertyConfig> graphPropertyConfigs) {
        Set<String> propKeys = new HashSet<>();
        for (GraphPropertyConfig prop : graphPropertyConfigs) {
            propKeys.add(prop.getName());
        }
        return propKeys;
    }

    public static ChangeSetBuilder create(GmGraph graph, GraphConfig config) {
        Predicate<Object> vertexKeyChecker;
        if (!graph.isIdentityVertexKeyMapping()) {
            // Without identity mapping, a key exists exactly when the graph can translate it to an
            // id, which it signals by returning something other than -1.
            vertexKeyChecker = (vertexKey) -> graph.vertexKeyToId(vertexKey) != -1;
        } else {
            // With identity mapping the key is the vertex id itself, so any int in [0, numNodes)
            // exists; with 5 nodes, keys 0 to 4 exist and 5 does not. A non-Integer key throws
            // instead of returning false.
            vertexKeyChecker = (vertexKey) -> {
                if (!(vertexKey instanceof Integer)) {
                    throw new IllegalArgumentException("vertex key needs to be an int");
                }
                int vertexId = (Integer) vertexKey;
                return vertexId >= 0 && vertexId < graph.numNodes();
            };
        }

        EdgeKeyPredicate edgeKeyChecker;
        if (!graph.isIdentityEdgeKeyMapping()) {
            edgeKeyChecker =
                    (edgeKey, srcId, dstId) -> (graph.edgeKeyToId(edgeKey, srcId, dstId) != -1L);
        } else {
            // With identity mapping the key is the edge index, so it must be in range and its
            // stored destination and source must equal the given ids; an index naming a real edge
            // between other vertices counts as absent.
            edgeKeyChecker = (edgeKey, srcId, dstId) -> {
                if (edgeKey < 0 || edgeKey >= graph.numEdges()) {
                    return false;
                }
                if (graph.nodeIdx(edgeKey) != dstId) {
                    return false;
                }
                if (graph.nodeIdxSrc(edgeKey) != srcId) {
                    return false;
                }
                return true;
            };
        }

        return new ChangeSetBuilder(graph, config, vertexKeyChecker, edgeKeyChecker);
    }

    /**
     * A recorded change decides: REMOVE means absent, any other recorded change means present, so
     * a vertex added earlier in this builder already counts as existing.
     */
    private boolean isVertexExisting(Object vertexKey) {
        VertexChangeSetAction vertexChanges = changeSet.getChangesForVertex(vertexKey);
        if (vertexChanges == null) {
            return vertexKeyExistenceChecker.test(vertexKey);
        }
        return vertexChanges.getChangeType() != ChangeType.REMOVE;

    }

    /**
     * As for vertices, a recorded change wins over the graph, but its endpoints must equal the
     * given keys or the edge is treated as malformed and an IllegalStateException is thrown.
     */
    private boolean isEdgeExisting(long edgeKey, Object sourceKey, Object destKey) {
        EdgeChangeSetAction edgeChanges = changeSet.getChangesForEdge(edgeKey);
        if (edgeChanges == null) {
            // An endpoint added by this change set is not in the graph, so neither is the edge.
            int srcId = graph.vertexKeyToId(sourceKey);
            int dstId = graph.vertexKeyToId(destKey);
            // The -1 checks short-circuit, so the edge checker is never called with an unresolved
            // endpoint id.
            return srcId != -1 && dstId != -1 && edgeKeyExistenceChecker.test(edgeKey, srcId, dstId);
        } else if (!Objects.equals(edgeChanges.getSourceKey(), sourceKey) ||
                   !Objects.equals(edgeChanges.getDestKey(), destKey)) {
            throw new IllegalStateException("malformed edge");
        } else {
            return edgeChanges.getChangeType() != ChangeType.REMOVE;
        }
    }

    private void requireVertexExisting(Object vertexKey) {
        if (!isVertexExisting(vertexKey)) {
            throw new IllegalArgumentException("No vertex: " + vertexKey);
        }
    }

    /**
     * Endpoints are checked before the edge, so a missing vertex is reported as "No vertex" rather
     * than as a missing edge.
     */
    private void requireEdgeExisting(long edgeKey, Object sourceKey, Object destKey) {
        requireVertexExisting(sourceKey);
        requireVertexExisting(destKey);
        if (!isEdgeExisting(edgeKey, sourceKey, destKey)) {
            throw new IllegalArgumentException("No edge: " + sourceKey + " -[" + edgeKey + "]-> " + destKey);
        }
    }

    /**
     * Adding a vertex that already exists, in the graph or through an earlier add in this builder,
     * leaves the change set unchanged, so repeated adds are harmless.
     */
    public final ChangeSetBuilder addVertex(Object vertexKey) {
        if (isVertexExisting(vertexKey)) {
            LOG.debug("Ignoring add vertex request: {}", vertexKey);
            return this;
        }
        changeSet.addVertex(vertexKey);
        return this;
    }

    public final ChangeSetBuilder setVertexPropertyValue(Object vertexKey, String key, Object value) {
        requireVertexExisting(vertexKey);
        if (!validVertexPropertyKeys.contains(key)) {
            throw new IllegalArgumentException("Graph doesn't have property " + key);
        }
        changeSet.setVertexPropertyValue(vertexKey, key, value);
        return this;
    }

    public final ChangeSetBuilder addVertexLabel(Object vertexKey, String label) {
        requireVertexExisting(vertexKey);
        if (!graphConfig.isVertexLabelsLoadingEnabled()) {
            throw new UnsupportedOperationException("Graph has no vertex labels configured");
        }
        changeSet.addVertexLabel(vertexKey, label);
        return this;
    }

    public final ChangeSetBuilder removeVertexLabel(Object vertexKey, String label) {
        requireVertexExisting(vertexKey);
        if (!graphConfig.isVertexLabelsLoadingEnabled()) {
            throw new UnsupportedOperationException("Graph has no vertex labels configured");
        }
        changeSet.removeVertexLabel(vertexKey, label);
        return this;
    }


    /**
     * The vertex removal is recorded before the edge removals below, which look up the vertex's id
     * in the base graph.
     */
    public final ChangeSetBuilder removeVertex(Object vertexKey) {
        requireVertexExisting(vertexKey);
        changeSet.removeVertex(vertexKey);

        int vertexId = graph.vertexKeyToId(vertexKey);

        // Records removal of every outgoing edge so none is left pointing from a removed vertex.
        // An edge already being removed is left as it is; a pending modification gives way to the
        // removal.
        for (long e = graph.begin(vertexId); e < graph.begin(vertexId + 1); e++) {
            int destId = graph.nodeIdx(e);
            Object destKey = graph.vertexIdToKey(destId);
            long edgeKey = graph.edgeId2LongKey(e);
            EdgeChangeSetAction edgeChangeSetAction = changeSet.getChangesForEdge(edgeKey);
            if (edgeChangeSetAction == null || edgeChangeSetAction.getChangeType() == ChangeType.MODIFY) {
                // The removal is merged into the accumulated set through a fresh set that holds
                // only this one edge removal.
                changeSet.apply(new ChangeSet().removeEdge(edgeKey, vertexKey, destKey));
            }
        }

        // Same for incoming edges, walked through the reverse index. Each reverse position is
        // mapped back to its forward edge index, whose key the changes and removals are keyed by.
        for (long e = graph.rBegin(vertexId); e < graph.rBegin(vertexId + 1); e++) {
            // For an incoming edge the reverse index yields its other endpoint, which is the
            // edge's source, hence its use as srcKey below.
            int destId = graph.rNodeIdx(e);
            Object srcKey = graph.vertexIdToKey(destId);
            long edgeKey = graph.edgeId2LongKey(graph.e_rev2idx(e));
            EdgeChangeSetAction edgeChangeSetAction = changeSet.getChangesForEdge(edgeKey);
            if (edgeChangeSetAction == null || edgeChangeSetAction.getChangeType() == ChangeType.MODIFY) {
                changeSet.apply(new ChangeSet().removeEdge(edgeKey, srcKey, vertexKey));
            }
        }

        return this;
    }

    /**
     * Both endpoints must exist, and that includes vertices added earlier in this builder, so a
     * new vertex and its edges can be staged in one change set.
     */
    public final ChangeSetBuilder addEdge(long edgeKey, Object sourceKey, Object destKey) {
        requireVertexExisting(sourceKey);
        requireVertexExisting(destKey);

        // This lookup can throw IllegalStateException if a change already recorded under this key
        // names different endpoints.
        if (isEdgeExisting(edgeKey, sourceKey, destKey)) {
            LOG.debug("Ignoring add edge request: {} -> {}", sourceKey, destKey);
            return this;
        }
        changeSet.addEdge(edgeKey, sourceKey, destKey);
        return this;
    }

    /**
     * The edge must exist with exactly these endpoints, and the property name must appear in the
     * edge properties of the config.
     */
    public final ChangeSetBuilder setEdgePropertyValue(long edgeKey, Object sourceKey, Object destKey, String key,
                                                       Object value) {
        requireEdgeExisting(edgeKey, sourceKey, destKey);
        if (!validEdgePropertyKeys.contains(key)) {
            throw new IllegalArgumentException("Graph doesn't have property " + key);
        }
        changeSet.setEdgePropertyValue(edgeKey, sourceKey, destKey, key, value);
        return this;
    }

    public final ChangeSetBuilder setEdgeLabel(long edgeKey, Object sourceKey, Object destKey, String label) {
        requireEdgeExisting(edgeKey, sourceKey, destKey);
        if (!graphConfig.isEdgeLabelLoadingEnabled()) {
            throw new UnsupportedOperationException("Graph has no edge label configured");
        }
        changeSet.setEdgeLabel(edgeKey, sourceKey, destKey, label);
        return this;
    }

    public final ChangeSetBuilder removeEdge(long edgeKey, Object sourceKey, Object destKey) {
        requireEdgeExisting(edgeKey, sourceKey, destKey);
        changeSet.removeEdge(edgeKey, sourceKey, destKey);
        return this;
    }

    /**
     * The builder's own set is returned, not a copy, so later calls on this builder still change
     * it.
     */
    public final ChangeSet build() {
        return changeSet;
    }

    /**
     * The reverse is computed against the graph as currently held, with the caller's property maps
     * supplying the present vertex and edge values.
     */
    public final ChangeSet buildReverseChangeSet(PropertyMap nodeProps, PropertyMap edgeProps) {
        GmGraphWithProperties graphWithProperties = new GmGraphWithProperties(graph, nodeProps, edgeProps);
        return ChangeSetUtils.reverseChangeSet(changeSet, graphWithProperties, graphConfig);
    }

    /**
     * A three-argument test, taking the long edge key and both int endpoint ids, which Predicate
     * cannot express.
     */
    private interface EdgeKeyPredicate {
        boolean test(long edgeKey, int srcId, int dstId);
    }

}
