package oracle.pgx.runtime.delta.graphbuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.delta.changeset.ChangeSetAction;
import oracle.pgx.runtime.delta.changeset.EdgeChangeSetAction;
import oracle.pgx.runtime.delta.changeset.VertexChangeSetAction;

/**
 * Extract property types from changeset.
 *
 * Builds the internal data model of types used by a changeset.
 *
 */
public final class PropertyConfigExtractor {

    /**
     * Returned by getVertexIdType when the changeset has no vertex changes, so no key type could
     * be deduced.
     */
    private static final IdType DEFAULT_VERTEX_ID_TYPE = IdType.INTEGER;

    private final ChangeSet changeSet;
    /**
     * Stays null until the first vertex change is seen; the getter maps null to the default.
     */
    private IdType vertexIdType = null;
    private boolean hasEdgeLabels = false;

    private final Map<String, GraphPropertyConfig> vertexProperties = new HashMap<>();
    private final Map<String, GraphPropertyConfig> edgeProperties = new HashMap<>();

    private PropertyConfigExtractor(ChangeSet changeSet) {
        this.changeSet = changeSet;
    }

    /**
     * Extracts the type for each vertex and edge property if needed and if all occurrences of each member are of the
     * same type. Also deduces the type of all vertex keys if changeSet contains vertex changes.
     *
     * <b>Note:</b> This method is not thread-safe.
     *
     * @param changeSet The changeset this method operates on.
     * @return A builder with extracted property config and vertex key type.
     */
    public static PropertyConfigExtractor extractPropertyConfig(ChangeSet changeSet) {
        // A fresh extractor per call keeps the maps and flags from leaking between changesets; one
        // instance is still not safe to share across threads while extracting.
        PropertyConfigExtractor extractor = new PropertyConfigExtractor(changeSet);
        extractor.extractPropertyConfig();
        return extractor;
    }

    private void extractPropertyConfig() {
        // The vertex key type is deduced first, so an inconsistent key type fails before any
        // property config is built.
        extractVertexIdType();
        extractPropertyConfigFor(changeSet.getVertexChanges(), vertexProperties);
        extractPropertyConfigFor(changeSet.getEdgeChanges(), edgeProperties);
        checkForEdgeLabels();
    }

    private void checkForEdgeLabels() {
        Collection<EdgeChangeSetAction> edgeChanges = changeSet.getEdgeChanges();
        for (EdgeChangeSetAction edgeChange : edgeChanges) {
            // One labelled edge change is enough; the scan stops at the first.
            if (edgeChange.getLabelChangeAction() != null) {
                hasEdgeLabels = true;
                return;
            }
        }
    }

    private void extractVertexIdType() {
        Collection<VertexChangeSetAction> vertexChanges = changeSet.getVertexChanges();
        for (VertexChangeSetAction vertexChange : vertexChanges) {
            Object vertexKey = vertexChange.getVertexKey();
            // Every vertex change must carry a non-null key, otherwise getClass throws a
            // NullPointerException.
            Class<?> vertexKeyClass = vertexKey.getClass();
            IdType idType = IdType.getTypeFor(vertexKeyClass);
            if (vertexIdType == null) {
                vertexIdType = idType;
            } else {
                // Integer keys widen to long once a long key appears, e.g. keys 1, 2, 5000000000L
                // give LONG. Widening only goes from INTEGER to LONG, so a long key seen before an
                // integer key is checked against Long and rejected.
                if (vertexIdType == IdType.INTEGER && idType == IdType.LONG) {
                    vertexIdType = IdType.LONG;
                }
                // Any other mix, such as an integer key followed by a string key, is rejected
                // instead of widened.
                if (!vertexIdType.getTypeClass().isAssignableFrom(vertexKeyClass)) {
                    throw new IllegalArgumentException("Inconsistent vertex key type, expected " + vertexIdType.getTypeClass()
                            + " but got " + vertexKeyClass + " for vertex key " + vertexKey);
                }
            }
        }
    }

    private static void extractPropertyConfigFor(Collection<? extends ChangeSetAction<?, ?>> changes,
                                                 Map<String, GraphPropertyConfig> propConfigs) {
        for (ChangeSetAction<?, ?> change : changes) {
            // The first value seen for a property name fixes its type; later values for that name
            // must be assignable to it.
            for (Map.Entry<String, Object> propertyUpdate : change.getPropertyUpdates().entrySet()) {
                // Null values cannot be typed; with assertions off they end in a
                // NullPointerException on the next line.
                assert propertyUpdate.getValue() != null;
                String propertyName = propertyUpdate.getKey();
                Class<?> valueType = propertyUpdate.getValue().getClass();
                GraphPropertyConfig graphPropertyConfig = propConfigs.get(propertyName);
                if (graphPropertyConfig != null) {
                    assertSameType(valueType, graphPropertyConfig);
                    continue;
                }
                graphPropertyConfig = createPropertyConfig(propertyName, valueType);
                propConfigs.put(propertyName, graphPropertyConfig);
            }
        }
    }

    /**
     * Builds the config the same way a parsed config map would, holding only the name and the type
     * deduced from the value class.
     */
    private static GraphPropertyConfig createPropertyConfig(String propertyName, Class<?> valueType) {
        Map<String, Object> propertyConfigFields = new HashMap<>();
        PropertyType propertyType = PropertyType.getTypeFor(valueType);
        propertyConfigFields.put(GraphPropertyConfig.Field.NAME.toKey(), propertyName);
        propertyConfigFields.put(GraphPropertyConfig.Field.TYPE.toKey(), propertyType.toKey());
        return GraphPropertyConfig.parse(propertyConfigFields, true, null);
    }

    private static void assertSameType(Class<?> valueType, GraphPropertyConfig graphPropertyConfig) {
        // Values are not widened here as vertex keys are: an Integer after a Long for the same
        // property is rejected.
        if (!graphPropertyConfig.getType().getTypeClass().isAssignableFrom(valueType)) {
            throw new IllegalArgumentException("inconsistent changeset");
        }
    }

    /**
     * Method for getting a list of GraphPropertyConfig objects for vertex properties.
     * The order of the elements in the list is undefined.
     *
     * @return the list of GraphPropertyConfig objects for vertex properties
     */
    public List<GraphPropertyConfig> getVertexPropertyConfig() {
        // Returns a copy, so callers may change the list without touching the extractor's state.
        return new ArrayList<>(vertexProperties.values());
    }

    /**
     * Method for getting a list of GraphPropertyConfig objects for edge properties.
     * The order of the elements in the list is undefined.
     *
     * @return the list of GraphPropertyConfig objects for edge properties
     */
    public List<GraphPropertyConfig> getEdgePropertyConfig() {
        return new ArrayList<>(edgeProperties.values());
    }

    public IdType getVertexIdType() {
        if (vertexIdType == null) {
            return DEFAULT_VERTEX_ID_TYPE;
        }
        return vertexIdType;
    }

    public boolean hasEdgeLabels() {
        return hasEdgeLabels;
    }

}
