package oracle.pgx.runtime.delta.update;

import java.util.List;

import oracle.pgx.common.types.IdType;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * <p>
 * Provides an (exclusive) access to a graph in order to create a new (updated) graph.
 * The exclusive access e.g. ensures that the source graph (of updated graph among others)
 * cannot be removed from memory while the updated graph is being created.
 * The exclusive access to the graph is stored in a <code>ChangeSetUpdate</code> object.
 * </p>
 *
 * <p>
 * There are 3 different methods to update graphs differentiated by construction method, or
 * called delta strategies:
 * </p>
 * <ol>
 * <li>in place change: This method can only be used when the <code>ChangeSet</code> consists of
 * only MODIFY actions, no adding or removing of vertices or edges. Note that edge labels and changed
 * endpoints are treated as any other property.
 * The advantages are visible with graphs optmized for writing, since changes can be merged directly
 * into the source graph itself (though thread safe). This saves any allocation and lets the
 * changeset to be merge into the source graph in place. This is the default method to apply updates,
 * given that no adding/removal of edges and vertices are present in the changeset.</li>
 * <li>snapshot update: The default update method for general updates. This builds a 100% copy
 * of a graph. This copy requires an additional memory space of roughly the space required for
 * the source graph plus the additional changes</li>
 * <li>copy update: This special case should only be used in cases where no changes at all have
 * to be applied. Thus, the new graph only contains a clone of the source graph (all properties
 * are copied as well). This update Method is to be used with care</li>
 * </ol>
 */
public class ChangeSetUpdateFactory {

    private final GraphConfig graphConfig;
    private boolean forcedSnapshot;

    /**
     * Creates a factory for the given graph config.
     *
     * @param graphConfig Graph config. If none exists (and you have the {@link ChangeSet},
     *                    you can extract the required types using the {@link PropertyConfigExtractor}.
     * @param forcedSnapshot flag indicating that no graph-modifying updates should occur,
     *                       even though the {@link ChangeSet} is modification only.
     */
    public ChangeSetUpdateFactory(GraphConfig graphConfig, boolean forcedSnapshot) {
        this.graphConfig = graphConfig;
        this.forcedSnapshot = forcedSnapshot;
    }

    /**
     * Creates a factory for the given graph config.
     *
     * @param graphConfig Graph config. If none exists (and you have the {@link ChangeSet},
     *                    you can extract the required types using the {@link PropertyConfigExtractor}.
     */
    public ChangeSetUpdateFactory(GraphConfig graphConfig) {
        this(graphConfig, false);
    }

    /**
     * @param force flag indicating that no graph-modifying updates should occur,
     *              even though the {@link ChangeSet} is modification only.
     */
    public void forceSnapshot(boolean force) {
        this.forcedSnapshot = force;
    }

    /**
     * build an appropriate {@link ChangeSetUpdate} object given {@code graph} and {@code changeSet}.
     */
    public ChangeSetUpdate buildChangeSetUpdate(GmGraphWithProperties graph, ChangeSet changeSet) {
        // Arrays of the updated graph come from the source graph's own factory.
        return buildChangeSetUpdate(graph, changeSet, graph.getGraph().getArrayFactory());
    }

    /**
     * build an appropriate {@link ChangeSetUpdate} object given {@code graph} and {@code changeSet}.
     * @param dsFactory the factory from which the arrays of the updated graph are to be allocated
     */
    public ChangeSetUpdate buildChangeSetUpdate(GmGraphWithProperties graph, ChangeSet changeSet, DataStructureFactory dsFactory) {
        // Public entry points never sanitize; only the static applyChangeSet path can ask for it.
        return buildChangeSetUpdate(graph, changeSet, dsFactory, false);
    }

    private ChangeSetUpdate buildChangeSetUpdate(GmGraphWithProperties graph, ChangeSet changeSet, DataStructureFactory dsFactory, boolean sanitizeChangeSet) {

        if (sanitizeChangeSet) {
            // Sanitizing runs before the change count is read, so a changeset that sanitizes down
            // to nothing takes the copy path.
            changeSet.sanitize(graph.getGraph());
        }

        // An empty changeset still yields a new graph, a full copy, never the source itself.
        if (changeSet.getTotalChanges() == 0) {
            return new CopyChangeSetUpdate(graph, dsFactory);

        // if one of the changesets is not modify only fallback to snapshot updates
        } else if (forcedSnapshot || !changeSet.isModifyOnly() ) {
            return new SnapshotChangeSetUpdate(dsFactory, graph, graphConfig, changeSet);
        } else {
            // Reached only for a non-empty, modify-only changeset when no snapshot is forced; this
            // path changes the source graph.
            return new InPlaceChangeSetUpdate(graph, graphConfig, changeSet);
        }
    }

    /**
     * Applies {@code changeSet} to {@code source} and returns a new updated version.
     * This method should not be used in production source code and is provided only for
     * including test cases. See {@link #applyChangeSet(DataStructureFactory, GmGraphWithProperties, GraphConfig, ChangeSet)}
     * instead.
     *
     * Uses the {@link GmGraph#getArrayFactory()} for allocating all arrays.
     *
     * @param source        the source graph
     * @param changeSet     the modify changes to apply
     * @return the updated graph
     */
    public static GmGraphWithProperties applyChangeSet(GmGraphWithProperties source, GraphConfig graphConfig, ChangeSet changeSet) {
        return applyChangeSet(source, graphConfig, changeSet, false);
    }

    /**
     * Applies {@code changeSet} to {@code source} and returns a new updated version.
     * This method should not be used in production source code and is provided only for
     * including test cases. See {@link #applyChangeSet(DataStructureFactory, GmGraphWithProperties, GraphConfig, ChangeSet)}
     * instead.
     *
     * Uses the {@link GmGraph#getArrayFactory()} for allocating all arrays.
     *
     * @param source        the source graph
     * @param changeSet     the modify changes to apply
     * @param forceSnapshotUpdate    Forces the creation of a new full snapshot, even though the changeset is modify only
     * @return the updated graph
     */
    public static GmGraphWithProperties applyChangeSet(GmGraphWithProperties source, GraphConfig graphConfig, ChangeSet changeSet, boolean forceSnapshotUpdate) {
        return applyChangeSet(source, graphConfig, changeSet, forceSnapshotUpdate, false);
    }

    /**
     * Applies {@code changeSet} to {@code source} and returns a new updated version.
     * This method should not be used in production source code and is provided only for
     * including test cases. See {@link #applyChangeSet(DataStructureFactory, GmGraphWithProperties, GraphConfig, ChangeSet)}
     * instead.
     *
     * Uses the {@link GmGraph#getArrayFactory()} for allocating all arrays.
     *
     * @param source        the source graph
     * @param changeSet     the modify changes to apply
     * @param forceSnapshotUpdate    Forces the creation of a new full snapshot, even though the changeset is modify only
     * @param sanitizeChangeSet If set to true, the changeset will be sanitized agains the base graph
     *                          ({@link ChangeSet#sanitize(GmGraph)}).
     * @return the updated graph
     */
    public static GmGraphWithProperties applyChangeSet(GmGraphWithProperties source, GraphConfig graphConfig, ChangeSet changeSet, boolean forceSnapshotUpdate, boolean sanitizeChangeSet) {
        return applyChangeSet(source.getGraph().getArrayFactory(), source, graphConfig, changeSet, forceSnapshotUpdate, sanitizeChangeSet);
    }

    /**
     * Applies {@code changeSet} to {@code source} and returns a new updated version.
     *
     * Uses {@code dataStructureFactory} for allocating all arrays.
     *
     * @param dataStructureFactory  the data structure factory to use for allocations
     * @param source                the source graph
     * @param changeSet             the modify changes to apply
     * @return the updated graph
     */
    public static GmGraphWithProperties applyChangeSet(DataStructureFactory dataStructureFactory, GmGraphWithProperties source, GraphConfig graphConfig, ChangeSet changeSet) {
        return applyChangeSet(dataStructureFactory, source, graphConfig, changeSet, false);
    }

    /**
     * Applies {@code changeSet} to {@code source} and returns a new updated version.
     *
     * Uses {@code dataStructureFactory} for allocating all arrays.
     *
     * @param dataStructureFactory   the data structure factory to use for allocations
     * @param source                 the source graph
     * @param changeSet              the modify changes to apply
     * @param forceSnapshotUpdate    Forces the creation of a new full snapshot, even though the changeset is modify only
     * @return the updated graph
     */
    public static GmGraphWithProperties applyChangeSet(DataStructureFactory dataStructureFactory, GmGraphWithProperties source, GraphConfig graphConfig, ChangeSet changeSet, boolean forceSnapshotUpdate) {
        return applyChangeSet(dataStructureFactory, source, graphConfig, changeSet, forceSnapshotUpdate, false);
    }

    public static GmGraphWithProperties applyChangeSet(DataStructureFactory dataStructureFactory, GmGraphWithProperties source, ChangeSet changeSet, List<GraphPropertyConfig> vertexPropConfigs, List<GraphPropertyConfig> edgePropConfigs, IdType vertexKeyType) {
        // Wraps the given property configs and key type so callers without a full graph config,
        // e.g. using PropertyConfigExtractor output, can apply a changeset; never forces a
        // snapshot or sanitizes.
        GraphConfig deltaGraphConfig = new DeltaGraphConfig(vertexPropConfigs, edgePropConfigs, vertexKeyType);
        return applyChangeSet(dataStructureFactory, source, deltaGraphConfig, changeSet, false, false);
    }

    /**
     * Applies {@code changeSet} to {@code source} and returns a new updated version.
     *
     * Uses {@code dataStructureFactory} for allocating all arrays.
     *
     * @param dataStructureFactory   the data structure factory to use for allocations
     * @param source                 the source graph
     * @param changeSet              the modify changes to apply
     * @param forcedSnapshot         Forces the creation of a new full snapshot, even though the changeset is modify only
     * @return                       the updated graph
     */
    public static GmGraphWithProperties applyChangeSet(DataStructureFactory dataStructureFactory, GmGraphWithProperties source, GraphConfig graphConfig, ChangeSet changeSet, boolean forcedSnapshot, boolean sanitizeChangeSet) {
        // A new factory per call, so the forced-snapshot setting does not carry over to other
        // calls.
        ChangeSetUpdateFactory factory = new ChangeSetUpdateFactory(graphConfig, forcedSnapshot);
        // the update is closed once the updated graph has been built
        try (ChangeSetUpdate update = factory.buildChangeSetUpdate(source, changeSet, dataStructureFactory, sanitizeChangeSet)) {
            // The graph is returned before try-with-resources closes the update, so the returned
            // graph must stay valid after close.
            return update.updateGraph();
        }
    }

}
